/*
 * Runs a lottery screen where a highlight steps around eight prize cells and stops on the cell the
 * server picks. onCreate queues three requests: the prize list, today's remaining draws and the
 * recent-winners list. onResponse sends each reply, by its tag number, to code that fills the
 * grid, sets the draw state or starts the winners ticker. Tapping the start image asks the server
 * for a result, and LuckyRun then runs a Timer that posts step messages to a main-thread Handler.
 * The Handler moves the highlight and shows the prize dialog, while the fields zhuan_code,
 * quan_code, is_lucky and is_startluck carry the spin state between those threads.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.zenvora.market2.R;
import com.zenvora.market2.model.GetGiftBean;
import com.zenvora.market2.model.LotteryBean;
import com.zenvora.market2.model.LuckyDrawBean;
import com.zenvora.market2.model.LuckyDrawBean.LuckyInfo;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LuckyDraw extends AsyncActivity implements OnClickListener {
	/**
	 * Cells linear01..linear08 in index order. The spin does not follow this order; it lights
	 * indices 0,1,2,4,7,6,5,3 and then repeats.
	 */
	private LinearLayout linearLayout[] =  new LinearLayout[8];// 背景
	private LuckyDrawBean luckyDrawBean;// 实体
	private LuckyDrawBean luckyDrawBean_y;// 走马实体
	/**
	 * Set from the draw count reported by the server. When false, a tap opens the paid-draw prompt
	 * instead of a free draw.
	 */
	private Boolean is_lucky = true;// 判断是否还可以抽奖
	/**
	 * Cleared when a draw request is sent and set back to true in the prize dialogs, so a second
	 * tap during a draw only shows a toast.
	 */
	private Boolean is_startluck = true;// 判断是否开始抽奖
	private ImageView start;
	private ImageView luckycount_img;
	private String luckycount_count;
	/**
	 * Spin position 1–8 that the next timer tick will post. Only the Handler advances it, through
	 * setAllBack.
	 */
	private int zhuan_code = 1;// 转动的方向灯
	/**
	 * Counts how many times a tick has seen position 1. The spin may only stop once this reaches
	 * 5.
	 */
	private int quan_code = 0;// 转动了几圈
	/**
	 * Static, so every instance of this screen shares the last position returned by the server.
	 */
	public static int luckycallback = 0;// 获取抽奖后服务器返回奖项位置
	private Timer timer;
	private TimerTask timeTask;
	/**
	 * Shared by the timer thread, the winners thread and response code, each of which assigns it
	 * just before sending.
	 */
	private Message msg;
	private Handler handler;
	private TextSwitcher text_name, text_score, text_time;
	/**
	 * Filled from the tag-5 reply; its size is used by WinnersTicker to wrap the index.
	 */
	private ArrayList<Map<String, Object>> luckymember;// 走马灯数据；
	private int i_member = 0;// 走马灯数据轮询下标
	private boolean is_run = true;// 标记走马灯线程是否执行
	private String phonenumber;
	private DialogHelper dh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_luckydraw);
		setTitle("抽奖");
		setLeft(R.drawable.slt_ic_back);
		luckymember = new ArrayList<Map<String, Object>>();
		linearLayout[0] = this.findViewById(R.id.linear01);
		linearLayout[1] = this.findViewById(R.id.linear02);
		linearLayout[2] = this.findViewById(R.id.linear03);
		linearLayout[3] = this.findViewById(R.id.linear04);
		linearLayout[4] = this.findViewById(R.id.linear05);
		linearLayout[5] = this.findViewById(R.id.linear06);
		linearLayout[6] = this.findViewById(R.id.linear07);
		linearLayout[7] = this.findViewById(R.id.linear08);
		start = this.findViewById(R.id.act_luckytrain_img05);
		luckycount_img = this.findViewById(R.id.act_luckytrain_count);
		start.setOnClickListener(this);
		// Tag 1 fetches the eight prizes shown in the grid.
		addRequest(
				"http://mobileapi.example/index.php?tp=andv4/lottery&op=lotpic",
				Tag.create(1));
		// Tag 2 fetches how many draws this user has left today.
		addRequest(
				"http://mobileapi.example/index.php?tp=andv4/lottery&op=todaytimes"
						+ "&uid=" + User.getInstance().getUid(),
				Tag.create(2));
		// Tag 5 fetches the recent-winners list for the ticker.
		addRequest(
				"http://mobileapi.example/index.php?tp=andv4/lottery&op=lotinfo",
				Tag.create(5));
		request();
		// The tag 3 and tag 5 response paths use handler, so it must be assigned before those
		// replies are handled.
		initHandler();
        initTextSwitcher();
	}
	/**
	 * 中奖用户信息
	 */
	   public void initTextSwitcher(){
	   
		     text_name=findViewById(R.id.name_txt);  
		     text_score=findViewById(R.id.score_txt);  
		     text_time=findViewById(R.id.minute_txt);  
		   
		   
		     // Each switcher needs a factory because TextSwitcher builds its two child views from
		     // it. Name and time use one colour, score another.
		     text_name.setFactory(new ViewFactory() {
				
				@Override
				public View makeView() {
					  TextView tv=new TextView(LuckyDraw.this);  
				        tv.setTextColor(Color.parseColor("#fbe0ba"));  
				        return tv; 
				}
			}); 
			text_score.setFactory(new ViewFactory() {
				
				@Override
				public View makeView() {
					 TextView tv=new TextView(LuckyDraw.this);  
				        tv.setTextColor(Color.parseColor("#fef455"));  
				        return tv; 

				}
			}); 
	
			text_time.setFactory(new ViewFactory() {
				
				@Override
				public View makeView() {
					  TextView tv=new TextView(LuckyDraw.this);  
				        tv.setTextColor(Color.parseColor("#fbe0ba"));  
				        return tv; 	}
			}); 
	   
		
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		TextView textView01, textView02, textView03, textView04,
				textView05, textView06, textView08;//8个礼物信息
		ImageView imageView01, imageView02, imageView03, imageView04,
				imageView05, imageView06, imageView07, imageView08;//8个礼物图片
		// Tags: 1 prizes, 2 draw count, 3 draw result, 4 phone submission, 5 winners.
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 1:
			luckyDrawBean = New.parse(data.getContent(), LuckyDrawBean.class);
			// The grid is filled only when exactly eight prizes arrive, and info indices 0–7 go to
			// image ids 01, 02, 03, 06, 09, 08, 07, 04. With any other count the grid stays
			// unchanged.
			if (luckyDrawBean != null && luckyDrawBean.isSuccess() && luckyDrawBean.getInfo().size() == 8) {
				imageView01 = findViewById(R.id.act_luckytrain_img01);
				ViewHelper.setViewValue(imageView01, luckyDrawBean.getInfo().get(0).getImg());
				textView01 = findViewById(R.id.act_luckytrain_txt01);
				textView01.setText(luckyDrawBean.getInfo().get(0).getName());
				imageView02 = findViewById(R.id.act_luckytrain_img02);
				ViewHelper.setViewValue(imageView02, luckyDrawBean.getInfo().get(1).getImg());
				textView02 = findViewById(R.id.act_luckytrain_txt02);
				textView02.setText(luckyDrawBean.getInfo().get(1).getName());
				imageView03 = findViewById(R.id.act_luckytrain_img03);
				ViewHelper.setViewValue(imageView03, luckyDrawBean.getInfo().get(2).getImg());
				textView03 = findViewById(R.id.act_luckytrain_txt03);
				textView03.setText(luckyDrawBean.getInfo().get(2).getName());
				imageView04 = findViewById(R.id.act_luckytrain_img06);
				ViewHelper.setViewValue(imageView04, luckyDrawBean.getInfo().get(3).getImg());
				textView04 = findViewById(R.id.act_luckytrain_txt06);
				textView04.setText(luckyDrawBean.getInfo().get(3).getName());
				imageView05 = findViewById(R.id.act_luckytrain_img09);
				ViewHelper.setViewValue(imageView05, luckyDrawBean.getInfo().get(4).getImg());
				textView05 = findViewById(R.id.act_luckytrain_txt09);
				textView05.setText(luckyDrawBean.getInfo().get(4).getName());
				imageView06 = findViewById(R.id.act_luckytrain_img08);
				ViewHelper.setViewValue(imageView06, luckyDrawBean.getInfo().get(5).getImg());
				textView06 = findViewById(R.id.act_luckytrain_txt08);
				textView06.setText(luckyDrawBean.getInfo().get(5).getName());
				// Entry 6 only has its image set here.
				imageView07 = findViewById(R.id.act_luckytrain_img07);
				ViewHelper.setViewValue(imageView07, luckyDrawBean.getInfo().get(6).getImg());

				imageView08 = findViewById(R.id.act_luckytrain_img04);
				ViewHelper.setViewValue(imageView08, luckyDrawBean.getInfo().get(7).getImg());
				textView08 = findViewById(R.id.act_luckytrain_txt04);
				textView08.setText(luckyDrawBean.getInfo().get(7).getName());
			}
			break;
		case 2:
			LuckyDrawBean luckyDrawBean2 = New.parse(data.getContent(),
					LuckyDrawBean.class);
			if (luckyDrawBean2 != null && luckyDrawBean2.isSuccess()) {
				// Only the first info entry is read. A value of "1" allows a free draw, and any
				// other value shows the zero badge.
				luckycount_count = luckyDrawBean2.getInfo().get(0).getTimes();
				if (luckycount_count.equals("1")) {
					is_lucky = true;
					luckycount_img.setBackgroundResource(R.drawable.one);
				} else {
					is_lucky = false;
					luckycount_img.setBackgroundResource(R.drawable.zero);
				}
			}
			break;
		case 3:
			LotteryBean lotteryBean = New.parse(data.getContent(),
					LotteryBean.class);
			if (lotteryBean != null && lotteryBean.isSuccess()) {
				String count = lotteryBean.getInfo().getTimes();
				String pidStr = lotteryBean.getInfo().getPid();
				// Worked example: a pid of "12" gives 12 - 10 + 1 = 3, so the wheel stops on
				// position 3. A pid that is not a number makes parseInt throw.
				int pidInt = Integer.parseInt(pidStr);
				luckycallback = pidInt - 10 + 1;
				// The spin starts before the count update is posted, and message 13 then refreshes
				// the badge while the wheel turns.
				LuckyRun(luckycallback);
				Bundle bundle = new Bundle();
				bundle.putString("count", count);
				msg = handler.obtainMessage();
				msg.setData(bundle);
				msg.what = 13;
				handler.sendMessage(msg);
			} else {
				// A failed draw reply disables further free draws.
				is_lucky = false;
			}
			break;
		case 4:
			// Closes the progress dialog opened when the phone number was submitted.
			DialogHelper.hidePbarDialog();
			GetGiftBean getGiftBean = New.parse(data.getContent(),
					GetGiftBean.class);
			if (getGiftBean != null && getGiftBean.isSuccess()) {
				T.toast("兑换成功");
			} else {
				T.toast("兑换失败");
			}
			break;
		case 5:
			luckyDrawBean_y = New.parse(data.getContent(), LuckyDrawBean.class);
			if (luckyDrawBean_y != null && luckyDrawBean_y.isSuccess()) {
				for (LuckyInfo luckyinfo : luckyDrawBean_y.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("username", luckyinfo.getUsername());
					map.put("action", luckyinfo.getAction());
					map.put("pubdate", luckyinfo.getPubdate());
					luckymember.add(map);
				}
				// The ticker thread starts only after the list is filled, since it divides by its
				// size.
				new Thread(new WinnersTicker()).start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// 转动没结束之前的判断
		if (timer == null) {
			if (is_lucky) {
				if (is_startluck) {
					is_startluck = false;
					// The code parameter comes from T.addKey applied to the uid. The reply arrives
					// as tag 3.
					addRequest(
							"https://mobileapi.example/index.php?tp=andv4/lottery&op=setprize"
									+ "&uid="
									+ User.getInstance().getUid()
									+ "&code="
									+ T.addKey(User.getInstance()
											.getUid()),
							Tag.create(3), false).request();
				} else {
					T.toast("正在抽奖中，大奖马上就来了哦~");
				}
			} else {
				// 提示
				final DialogHelper dh = new DialogHelper(LuckyDraw.this,R.style.Mydialog);
				dh.setView(R.layout.dialog_mustupdate);
				TextView tv_name=(TextView) dh.findViewById(R.id.tv_name);
				TextView tv_content=(TextView) dh.findViewById(R.id.tv_content);
				TextView v_tv01=(TextView) dh.findViewById(R.id.tv_text01);
				TextView v_tv02=(TextView) dh.findViewById(R.id.tv_text02);
				v_tv01.setText("取消");
				v_tv02.setText("确定");
				tv_name.setText("温馨提示");
				tv_content.setText("您今天的免费抽奖机会已经用完了，继续抽奖每次将消耗50金币哦！");
				dh.setViewValue(R.id.tv_text01, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dh.dismiss();
					}
				});
				dh.setViewValue(R.id.tv_text02, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirm sends the same setprize request as a free draw.
						addRequest("https://mobileapi.example/index.php?tp=andv4/lottery&op=setprize"+
							"&uid="
							+ User.getInstance().getUid()
							+ "&code="
							+ T.addKey(User.getInstance().getUid()),
							Tag.create(3), false).request();
						dh.dismiss();
					}
				});
				dh.show();
			}
		}
	}

	/**
	 * Steps the highlight every 200 ms until it has reached position 1 five times and then lands
	 * on point_id. Example with point_id 3: the first tick sees position 1 and makes the count 1.
	 * After four more laps the count is 5, and ticks continue through 1, 2, 3. On 3 the timer
	 * stops and message 10 is posted.
	 */
	private void LuckyRun(final int point_id) {
		timeTask = new TimerTask() {
			@Override
			public void run() {
				// Counting happens before the check, so the fifth arrival at position 1 already
				// counts as lap five.
				if (zhuan_code == 1) {
					quan_code++;
				}
				if (quan_code == 5) {
					msg = handler.obtainMessage();
					msg.what = zhuan_code;
					handler.sendMessage(msg);
					// zhuan_code only changes once the Handler has processed the previous step, so
					// this compares against the last position the main thread moved on to.
					if (zhuan_code == point_id) {
						synchronized (this) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
						}
						// Reset so the next draw starts at position 1 with no laps counted.
						zhuan_code = 1;
						quan_code = 0;
						// Odd positions 1, 3, 5, 7 map to messages 9–12, which are coin or
						// auto-claimed prizes. Even positions map to message 15, a physical prize
						// that carries the position in the bundle.
						if (point_id == 1) {
							msg = handler.obtainMessage();
							msg.what = 9;
							handler.sendMessage(msg);
						} else if (point_id == 3) {
							msg = handler.obtainMessage();
							msg.what = 10;
							handler.sendMessage(msg);
						} else if (point_id == 5) {
							msg = handler.obtainMessage();
							msg.what = 11;
							handler.sendMessage(msg);
						} else if (point_id == 7) {
							msg = handler.obtainMessage();
							msg.what = 12;
							handler.sendMessage(msg);
						} else if (point_id == 2 || point_id == 4
								|| point_id == 6 || point_id == 8) {
							Bundle bundle = new Bundle();
							bundle.putString("point_id", point_id + "");
							msg = handler.obtainMessage();
							msg.setData(bundle);
							msg.what = 15;
							handler.sendMessage(msg);
						}
					}
				} else {
					msg = handler.obtainMessage();
					msg.what = zhuan_code;
					handler.sendMessage(msg);
				}
			}

		};
		// The daemon timer does not keep the process alive. The first tick fires after 50 ms, then
		// one every 200 ms.
		timer = new Timer(true);
		timer.schedule(timeTask, 50, 200);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Messages 1–8 are spin steps, 9–12 and 15 are results, 13 updates the draw count and 14
		// is a ticker update.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Each step lights one cell and sets the next position, following the cycle
				// 1→2→3→4→5→6→7→8→1.
				case 1:
					setAllBack(0, 2);
					break;
				case 2:
					setAllBack(1, 3);
					break;
				case 3:
					setAllBack(2, 4);
					break;
				case 4:
					setAllBack(4, 5);
					break;
				case 5:
					setAllBack(7, 6);
					break;
				case 6:
					setAllBack(6, 7);
					break;
				case 7:
					setAllBack(5, 8);
					break;
				case 8:
					setAllBack(3, 1);
					break;
				case 9:
					// 5个金币
					LuckyKingDialog("5金币");
					break;
				case 10:
					// 100金币
					LuckyKingDialog("100金币");
					break;
				case 11:
					// 50金币
					LuckyKingDialog("50金币");
					break;
				case 12:
					// 自动领取奖品
					new DialogHelper(LuckyDraw.this, getResources().getString(R.string.luckymessage2), getResources().getString(R.string.luckycontent3));
					is_startluck = true;
					break;
				// Only "0" and "1" change state; any other count leaves is_lucky and the badge as
				// they are.
				case 13:
					// 判断抽奖是否还有次数
					String times = msg.getData().getString("count");
					if (times.equals("0")) {
						is_lucky = false;
						luckycount_img.setBackgroundResource(R.drawable.zero);
					} else if (times.equals("1")) {
						is_lucky = true;
						luckycount_img.setBackgroundResource(R.drawable.one);
					}
					break;
				// The animations are set again on each tick before the text changes, so each
				// switch slides in from below.
				case 14:
					Animation in=AnimationUtils.loadAnimation(LuckyDraw.this, R.anim.push_up_in);
					Animation out=AnimationUtils.loadAnimation(LuckyDraw.this, R.anim.push_up_out);
					text_name.setInAnimation(in);  
					text_name.setOutAnimation(out); 
					text_score.setInAnimation(in);  
					text_score.setOutAnimation(out);  
					text_time.setInAnimation(in);  
					text_time.setOutAnimation(out); 
					// Reads from the parsed winners bean at the index that WinnersTicker advances.
					LuckyInfo luckyInfo = luckyDrawBean_y.getInfo().get(i_member);
					text_name.setText(luckyInfo.getUsername());
					text_score.setText(luckyInfo.getAction());
					text_time.setText(luckyInfo.getPubdate());
					break;
				case 15:
					// 领取实物奖的领奖信息
					int prizeid = Integer.parseInt(msg.getData().getString("point_id"));
					// Position 2 maps to prize index 1, 4 to 3, 6 to 5 and 8 to 7.
					LuckyInfo luckyinfo = luckyDrawBean.getInfo().get(prizeid - 1);
					LuckyPrizeDialog(luckyinfo.getName());
					is_startluck = true;
					text_name.setText(User.getInstance().getName());
					text_score.setText("中奖"+luckyinfo.getName());
					text_time.setText("刚刚");
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Clears all eight cells before lighting one, so exactly one cell is highlighted after each
	 * step.
	 */
	public void setAllBack(int point, int zhuan) {
		SetBackground_All();
		linearLayout[point].setBackgroundResource(R.drawable.prize_check);
		zhuan_code = zhuan;
	}

	/**
	 * 恭喜获得奖项的提示窗口（金币）
	 */
	public void LuckyKingDialog(String king) {
		//提示
		new DialogHelper(LuckyDraw.this, getResources().getString(R.string.luckymessage), getResources().getString(R.string.luckycontent1)+king+getResources().getString(R.string.luckycontent2));
		// Re-enables the start button once the prize is shown.
		is_startluck = true;
		Animation in=AnimationUtils.loadAnimation(LuckyDraw.this, R.anim.push_up_in);
		Animation out=AnimationUtils.loadAnimation(LuckyDraw.this, R.anim.push_up_out);
		text_name.setInAnimation(in);  
		text_name.setOutAnimation(out); 
		text_score.setInAnimation(in);  
		text_score.setOutAnimation(out);  
		text_time.setInAnimation(in);  
		text_time.setOutAnimation(out); 
		// Puts the current user at the top of the winners strip as a fresh winner.
		text_name.setText(User.getInstance().getName());
		text_score.setText("中奖"+king);
		text_time.setText("刚刚");
	}

	/**
	 * 恭喜获得实物奖
	 */
	private void LuckyPrizeDialog(String prizename) {
		//填写领奖信息弹出框
		dh=new DialogHelper(this);
	    // Holds an editable phone field; the whole R.id.linear view acts as the submit button.
	    dh.setView(R.layout.item_dialog_luckydraw);
		dh.setCancel(true); 
		dh.setViewValue(R.id.linear,new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is checked with T.matchesPhone before sending. An invalid entry keeps
				// the dialog open.
				phonenumber=dh.getViewValue(R.id.et_phone);
				if(!T.matchesPhone(phonenumber)){
					T.toast("请输入正确手机号码");
				}else{
					// Tag 4 handles the reply, which hides the progress dialog opened below.
					addRequest("https://mobileapi.example/index.php?tp=andv4/lottery&op=insTel"+
							"&uid="
							+ User.getInstance().getUid()
							+ "&telphone="
							+ phonenumber,
							Tag.create(4)).request();
					DialogHelper.showPbarDialog(LuckyDraw.this);
					dh.dismiss();
				}
			} 
		});
		dh.setViewValue(R.id.txt_giftname,"恭喜你抽中了"+prizename+",请加手游伴侣官方QQ群：123456789，联系客服小林领奖");
		// Copies the group number shown in the message so the user can paste it.
		T.copyToClipboard("123456789");
		dh.show();
	}


	/**
	 * Resets every cell to the plain background.
	 */
	private void SetBackground_All() {
		linearLayout[0].setBackgroundResource(R.drawable.prize_background);
		linearLayout[1].setBackgroundResource(R.drawable.prize_background);
		linearLayout[2].setBackgroundResource(R.drawable.prize_background);
		linearLayout[3].setBackgroundResource(R.drawable.prize_background);
		linearLayout[4].setBackgroundResource(R.drawable.prize_background);
		linearLayout[5].setBackgroundResource(R.drawable.prize_background);
		linearLayout[6].setBackgroundResource(R.drawable.prize_background);
		linearLayout[7].setBackgroundResource(R.drawable.prize_background);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
		// Stops the ticker loop after its current sleep.
		is_run = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both background loops so neither keeps posting messages after the screen is
		// destroyed.
		is_run = false;
		if (timer != null) {
			timer.cancel();
		}
	}

	// 按下返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; held-key repeats are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			is_run = false;
		}
		// Returning false leaves the key event unconsumed.
		return false;
	}

	/**
	 * Every five seconds it posts message 14 and moves to the next winner, wrapping to 0 after the
	 * last.
	 */
	class WinnersTicker implements Runnable {

		@Override
		public void run() {
			// is_run is checked only between sleeps, so the loop can post one more message after
			// it is cleared.
			while (is_run) {
				try {
					Thread.sleep(5 * 1000);
					msg = handler.obtainMessage();
					msg.what = 14;
					handler.sendMessage(msg);
					// one write, so the handler never reads an index past the end
					i_member = (i_member + 1) % luckymember.size();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
