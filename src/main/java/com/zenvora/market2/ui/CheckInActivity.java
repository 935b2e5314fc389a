/*
 * Shows a check-in calendar for the current month, tells the logged-in user whether today is
 * already checked in, and lets them check in to earn gold. onCreate works out today's date with
 * init, builds the calendar grid inside the flipper and, when logged in, queues three requests
 * with tags 0, 1 and 3. onResponse handles each reply by its tag: 0 fills the streak text, 1 sets
 * is_checkin, and 3 refills mapdata for the calendar adapter. Tag 2 is the check-in itself, sent
 * from onClick; on success it queues another tag 3 request, so the grid refreshes and the success
 * dialog opens. is_login is set in onResume and decides what onClick does.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.CalendarAdapter;
import com.zenvora.market2.model.CalendarBean;
import com.zenvora.market2.model.CalendarBean.CalendarInfo;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @desc 签到页面
 * 
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class CheckInActivity  extends AsyncActivity implements  View.OnClickListener{
	private ViewFlipper flipper;
	// Static, so the offsets survive new instances of this activity; both are passed to
	// CalendarAdapter, and 0 means the current month or year.
	private static int jumpMonth = 0; // 月份偏移,默认为0（即显示当前月）
	private static int jumpYear = 0; // 年份偏移,默认为0(即当前年)
	private TextView year_txt;
	private TextView day_txt;
	private TextView extragold_txt;
	private TextView mygold_txt;
	private CalendarAdapter calendarAdapter = null;
	private GridView gridView = null;
	private LinearLayout checkin;
	private TextView already_checkin;
    // Shared with CalendarAdapter by reference; each entry holds one "checktime" from a tag 3
    // reply, and the list is cleared and refilled in place so the adapter keeps seeing it.
    private List<Map<String, Object>> mapdata = New.list();
	private String currentDate = "";
	private int year_c = 0; 
	private int month_c = 0;
	private int day_c = 0;
	private String week = "";
	private String checkin_day;
	private String checkin_month;
	// Days still needed for the 7-day streak bonus, computed from the tag 0 reply; goonday_j is
	// that count after a successful check-in today.
	private int goonday;
	private int goonday_j;
	private boolean is_checkin = false;
	private boolean is_login = false;
	// Set only after a successful check-in, so only the tag 3 reply that follows it opens the
	// success dialog; the tag 3 reply from onCreate does not.
	private boolean is_showdialog = false;
	private String checkin_status;
	private int addscore;
	private CalendarBean calendarBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.act_check_in);
	    setTitle("签到");
		setLeft(R.drawable.slt_ic_back);
		
        // Must run before the adapter is built and the header is filled, because both use year_c,
        // month_c, day_c and week.
        init();
		
		flipper = findViewById(R.id.flipper);
		year_txt = findViewById(R.id.tv_text01);
		day_txt = findViewById(R.id.tv_text02);
		extragold_txt = findViewById(R.id.tv_text03);
		mygold_txt = findViewById(R.id.tv_text04);
		already_checkin = findViewById(R.id.v_checkin);
		checkin = findViewById(R.id.linear_checkin);
		checkin.setOnClickListener(this);

		flipper.removeAllViews();
		calendarAdapter = new CalendarAdapter(this, getResources(), mapdata, jumpMonth,
				jumpYear, year_c, month_c, day_c);
		addGridView();
		gridView.setAdapter(calendarAdapter);
		flipper.addView(gridView,0);
		year_txt.setText(year_c + "年" + month_c + "月" + "  星期"
				+ week);
		day_txt.setText(day_c + "");
		if(User.getInstance().isLogin()){
			// Tags 0, 1 and 3 select the branches of onResponse; request() sends everything
			// queued, and the progress dialog opened below is hidden again in allRequestFinished.
			addRequest("http://api.gamestore.example/index.php?tp=andv4/checkin&op=extrastatus&uid="+User.getInstance().getUid(), 0);
			addRequest("http://api.gamestore.example/index.php?tp=andv4/checkin&op=ischeck&uid="+User.getInstance().getUid(), 1);
			addRequest("http://api.gamestore.example/index.php?tp=andv4/checkin&op=userdata&uid="+User.getInstance().getUid(), 3);
			request();
			DialogHelper.showPbarDialog(this);
		}
		if (is_checkin) {
			already_checkin.setText("已签到");
		}
	}
	
	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		DialogHelper.hidePbarDialog();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (User.getInstance().isLogin()) {
			is_login = true;
			// onClick reads is_login; setting it on every resume means that coming back logged in
			// from LoginActivity enables check-in.
			mygold_txt.setText("我的金币："
					+ User.getInstance().getScore());
		}
	}

	private void init() {
		// 获取当前日期
		Date date = new Date();
		// The "yyyy-M-d" pattern does not pad months and days with a zero, so each part from
		// split("-") is a plain number that parseInt reads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		currentDate = sdf.format(date); // 当期日期
		year_c = Integer.parseInt(currentDate.split("-")[0]);
		month_c = Integer.parseInt(currentDate.split("-")[1]);
		day_c = Integer.parseInt(currentDate.split("-")[2]);
		Calendar c = Calendar.getInstance();
		try {
			// Parsing the formatted string gives midnight today, and only the weekday is read from
			// it; if parsing failed, c would still hold the current time and so the same weekday.
			c.setTime(sdf.parse(currentDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; week starts empty, and exactly one
		// character is appended.
		if (c.get(Calendar.DAY_OF_WEEK) == 1) {
			week += "日";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 2) {
			week += "一";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 3) {
			week += "二";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 4) {
			week += "三";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 5) {
			week += "四";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 6) {
			week += "五";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 7) {
			week += "六";
		}
	}
	@Override
	public void onResponse(IAsync.ResponseData data) {
		    super.onResponse(data);
		    int tag=(Integer)data.getTag();
	    	switch (tag) {
			case 0:
				  calendarBean = New.parse(data.getContent(),CalendarBean.class);
				  if (calendarBean.isSuccess()) {
					// Each entry overwrites the previous one, so the last entry wins; for example
					// "seven" equal to "3" gives goonday 7 - 3 = 4.
					for (CalendarInfo s : calendarBean.getInfo()) {
					  checkin_day = s.getSeven();
					  checkin_month = s.getThirty();
					  goonday = (7 - Integer.parseInt(checkin_day));
					  extragold_txt.setText("本月再连续签到" + goonday + "天即可额外获得50金币哦");
					}
				   } else {
					 extragold_txt.setText("暂时无法获取本月连续签到天数");				
				   }
				break;
				
			case 1:
				    CalendarInfo selectInfo1 = New.parseInfo(data.getContent(),CalendarInfo.class);
				    if (selectInfo1!=null) {
				    checkin_status = selectInfo1.getInfo();
				    // "disabled" means today is already checked in and "enable" means it is not;
				    // any other value leaves is_checkin unchanged.
				    if ("disabled".equals(checkin_status)) {
					is_checkin = true;
					already_checkin.setText("已签到");
				    }else if("enable".equals(checkin_status)){
				    	is_checkin = false ;
				    }
				    }
			    break;
				
			case 2:
				try {
					CalendarInfo selectInfo = New.parseInfo(data.getContent(),CalendarInfo.class);
				  if (selectInfo!=null) {
				   String state = selectInfo.getState();
				   addscore = selectInfo.getAddscore();
				   if (state.equals("success")) {
					flipper.removeAllViews();
					addRequest("http://api.gamestore.example/index.php?tp=andv4/checkin&op=userdata&uid="+User.getInstance().getUid(), 3,false,false).request();
					flipper.addView(gridView,0);
					is_checkin = true;
					already_checkin.setText("已签到");
					// After checking in, one fewer day is needed, so goonday 4 shows 3; if that
					// reaches 0, or goonday was already 0, the text goes back to the full 7 days.
					goonday_j = goonday - 1;
					if (goonday_j == 0 ||goonday == 0) {
						extragold_txt
								.setText("本月再连续签到 7天即可额外获得50金币哦");
					} else {
						extragold_txt.setText("本月再连续签到" + goonday_j
								+ "天即可额外获得50金币哦");
					}

					is_showdialog = true;
					// The reward is added to the cached user score and stored back, so onResume
					// shows the new total later.
					int myscore = User.getInstance().getScore() + addscore;
					mygold_txt.setText("我的金币：" + myscore);
					User.getInstance().setScore(myscore);
				  } else{						
				   T.toast("出现未知错误");
				 }
				 } else{						
					 T.toast(selectInfo.getMsg());
				 }
				} catch (Exception e) {
					// Any exception raised while parsing or handling the reply ends in this
					// failure toast.
					T.toast("抱歉，签到失败，请在设置里面反馈");
				}
				break;
			case 3:
				calendarBean = New.parse(data.getContent(),CalendarBean.class);
				if(calendarBean.isSuccess()){
				    mapdata.clear();
				    for (CalendarInfo c : calendarBean.getInfo()) {
					Map<String ,Object> map =New.map();
					map.put("checktime", c.getChecktime());
					mapdata.add(map);
				    }
				    calendarAdapter.notifyDataSetChanged();
				    // Only true after a successful check-in, so this dialog follows the refresh
				    // that check-in triggered.
				    if (is_showdialog) {
				    		new DialogHelper(this,"签到成功", 
				    		             "获得签到金币："+ addscore + "\n系统已为您添加到账户");
				    }
				}
				break;
		}
	}
	// Builds the 7-column calendar grid, one column per weekday; columns are 46 wide, or 69 on a
	// 480x800 display.
	private void addGridView() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// 取得布局
		gridView = new GridView(this);
		
		gridView.setNumColumns(7);
		gridView.setColumnWidth(46);
		if (width == 480 && height == 800) {
			gridView.setColumnWidth(69);
		}
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setLayoutParams(params);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.linear_checkin:
			// A guest is sent to LoginActivity; a logged-in user sends the tag 2 check-in request
			// only while today is not yet checked in.
			if (!is_login) {
				startActivity(new Intent(this, LoginActivity.class));
				T.toast("登录后才能签到哦！");
			}else {
					if (!is_checkin) {
						addRequest("http://api.gamestore.example/index.php?tp=andv4/checkin&op=checkin&uid="+User.getInstance().getUid(), 2);
						request();
					} else {
						T.toast("今天已经签到哦！");
					}
			}

			break;
		}
	}
}
