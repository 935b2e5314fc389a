/*
 * Shows a full-screen WebView that loads the "game_url" extra, with a fixed fallback address, and
 * puts a draggable floating button over it. onTouch moves the button within the display bounds
 * and, on release, stores its position as edge margins in static fields that onResume applies. A
 * touch that moves less than 6 px on both axes is left to onClick, which opens a popup offering a
 * like toggle and a close action. The static margins are shared by every instance of this
 * activity.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvora.market2.R;

/**
 * 
 * @ClassName: MiniGameActivity
 * @Description: 迷你游戏具体界面
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class MiniGameActivity extends Activity implements View.OnTouchListener,View.OnClickListener {

	private static final String TAG = "MiniGameActivity";
	/**
	 * Margins from the left, right, top and bottom screen edges, kept static so they outlive a
	 * single instance. Written on ACTION_UP, applied in onResume and reset in onDestroy.
	 */
	private static int x_left = 0;
	private static int x_right = 0;
	private static int y_top = 0;
	private static int y_bottom = 0;
	/**
	 * 按钮
	 */
	private ImageView iv_btn;
	/**
	 * 按钮拖动前的坐标 
	 */
	private int lastX;
	private int lastY;
	/**
	 * 屏幕宽高
	 */
	private int width;
	private int height;
	/**
	 * 是否按钮点赞
	 */
	private boolean isPraised = false;
	/**
	 * PopWindow点赞文字
	 */
	private TextView tv_praise;
	/**
	 * PopWindow关闭文字
	 */
	private TextView tv_back;
	/**
	 * 游戏地址
	 */
	private String game_url;
	
	private float downX;
	private float upX;
	private float downY;
	private float upY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置无标题
				requestWindowFeature(Window.FEATURE_NO_TITLE); 
				//设置全屏
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.act_mini_game_web);
		
		// Full display size in pixels, used as the drag bounds in onTouch and to decide the popup
		// placement.
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		
		game_url = this.getIntent().getStringExtra("game_url");

		initBtn();
		initWebView();
	}
	
	/**
	 * 初始化按钮
	 */
	private void initBtn(){
		iv_btn = findViewById(R.id.iv_btn);
		iv_btn.setOnTouchListener(this);
		iv_btn.setOnClickListener(this);
		// Called from onCreate before the first layout pass, when these sizes are normally still
		// 0.
		x_right = iv_btn.getWidth();
		y_bottom = iv_btn.getHeight();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv_btn
				.getLayoutParams();
		// Left and top are offsets from the edges, while right and bottom are distances from the
		// opposite edges, as computed on ACTION_UP.
		params.setMargins(x_left, y_top, x_right, y_bottom);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		x_left = 0;
		// Resets the shared position so the next instance starts at the top-left.
		x_right = iv_btn.getWidth();
		y_top = 0;
		y_bottom = iv_btn.getHeight();
	}
	
	
	/**
	 * 初始化WebView
	 */
	private void initWebView(){
		WebView webView = this.findViewById(R.id.web);
		//获取WebView的设置
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheMaxSize(1024*1024*10);//设置缓冲大小，10M
		//设置缓存路径
		String appCacheDir = this.getApplicationContext().getDir("cache",Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(true);
		//使用默认缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		
 
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//更新WebView内的链接
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				//增加Web应用可以使用的缓存空间大小
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});

		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		
		//使用软件渲染
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
 			//加载网页
			if(!TextUtils.isEmpty(game_url) && URLUtil.isNetworkUrl(game_url)){
				webView.loadUrl( game_url);
			}else{
				webView.loadUrl("http://www.minigame.example/");
			}
 
	}
	
	private void showPopupWindow(View v){
		//加载popwindow视图
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window, null);
		
		//点赞
		tv_praise = contentView.findViewById(R.id.tv_praise);
		if(isPraised){
			tv_praise.setText("已赞");
		}else{
			tv_praise.setText("点赞");
		}
		tv_praise.setOnClickListener(this);
		//关闭
		tv_back = contentView.findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		final PopupWindow popupWindow  = new PopupWindow(contentView, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
 			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch reach the popup's own views normally.
				return false;
 			}
		});
		//获取控件相对屏幕的坐标
		int[] location=new int[2];  
		v.getLocationOnScreen(location);  
		//设置PopWindow的背景
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_home_border_normal));
		// v.getBottom() is in parent coordinates. Example: height 1920 and a button 100 px tall
		// whose bottom is at 1850; since 1850 ≥ 1820, the popup opens one button height above the
		// button's screen position instead of below it.
		if(v.getBottom() >= height-v.getHeight()){
			//控件过于靠下，PopWindow则在控件上方弹出
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]-v.getHeight());
		}else{
			popupWindow.showAsDropDown(v);
		}
		
 		
	}
	
	 
	/**
	 * @Description :监听用户拖动按钮事件
	 * @param v
	 * @param event
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		 // Stays false, except for a drag released on ACTION_UP, so the click listener still fires
		 // on taps.
		 boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();
			
			downX = event.getRawX();
			downY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE: 
			 //计算手指移动了多少
	        int dx =(int) event.getRawX() - lastX;
	        int dy =(int) event.getRawY() - lastY;
			
	        int left = v.getLeft() + dx;
	        int top = v.getTop() + dy; 
	        int right = v.getRight() + dx;
	        //判断是否越界
	        if(right>width){
	            right = width;
	            left = right-v.getWidth();

	        }  
	        int bottom = v.getBottom() + dy;
	        if(bottom>height){
	            bottom = height;
	            top = bottom-v.getHeight();
	        }
	          
	        if(left <0){
	          left = 0;
	            right = left+v.getWidth();
	        }
	          
	        if(top<0){
	          top =0;
	            bottom = top+v.getHeight();
	        }
	          
	 
	          
	        // layout() moves the view without changing its layout params, which is why ACTION_UP
	        // saves the position as margins.
	        v.layout(left, top, right, bottom);
	          
	        //记录上次按下的坐标
	        lastX = (int) event.getRawX();
	        lastY = (int) event.getRawY();

			break;
		case MotionEvent.ACTION_UP:
			upX = event.getRawX();
			upY = event.getRawY();
			
			// Saves the final position as margins from the screen edges so onResume restores it.
			x_left = iv_btn.getLeft();
			x_right = width - iv_btn.getRight();
			y_top = iv_btn.getTop();
			y_bottom = height - iv_btn.getBottom();
			
			 // Moves under 6 px on both axes count as a tap. Example: down at (100,200) and up at
			 // (103,204) leaves result false, so onClick opens the popup. A larger move on either
			 // axis returns true, which consumes the release and suppresses the click.
			 if(Math.abs(downX-upX) < 6 && Math.abs(downY-upY) < 6){
	         }else{
	                if(Math.abs(downX-upX)>=6 && Math.abs(downY-upY)>=6 ){
	                     
	                }
	           result = true;
	         }
			
			break;
		}
		return result;
	}
 
	@Override
	public void onClick(View v) {
		// Handles the floating button and both popup text views, telling them apart by view id.
		switch (v.getId()) {
		case R.id.iv_btn: //返回悬浮按钮
			showPopupWindow(iv_btn);
			break;
		case R.id.tv_back: //关闭
			finish();
			break;
		case R.id.tv_praise: //点赞
			//第一次点
			if(!isPraised){
				isPraised = true;
				tv_praise.setText("已赞");
				Toast.makeText(this, "点赞", Toast.LENGTH_SHORT).show();
			}else{//第二次点
				isPraised = false;
				tv_praise.setText("点赞");
				Toast.makeText(this, "取消赞", Toast.LENGTH_SHORT).show();
 			}
			break;

		default:
			break;
		}
		
	}

}
