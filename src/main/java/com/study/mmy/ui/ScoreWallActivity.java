package com.study.mmy.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.study.mmy.ui.view.MyHorizontalScrollView;
import com.study.mmy.ui.view.PullToRefreshView;
import com.study.mmy.ui.view.ScrollLayout;

public class ScoreWallActivity extends Activity implements ScrollLayout.ZDYOnScreenChangeListener,
		View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
	public static final int LOAD_DATA_NORMAL = 0;
	public static final int LOAD_DATA_HEADFRESH = 1;
	
	public static final int CHANGE_DEEP_TASK = 2;
	public static final int CHANGE_MY_SCORE = 3;
	public static final int REDUCE_DEEP_TASK = 4;
	
	public static final String SCORE_ACTION = "cn.android.change.score";
	public static final String TASK_ACTION = "cn.android.get.task";
	public static final String GET_SCORE_SUCCESS_ACTION = "cn.android.get_score_success";
	public static final String GET_SCORE_ERROR_ACTION = "cn.android.get_score_error";
	
	/**
	 * These static fields are shared by every instance of this activity.
	 */
	public static int CURRENT_INDEX = 0;
	public static boolean isHeadFresh = false;
	
	private Context context = null;
	private Handler myHandler = null;
	private BroadcastReceiver receiver = null;
	private PullToRefreshView pullToRefreshView = null;
	private MyHorizontalScrollView action_bar = null;
	private ScrollLayout scrollLayout = null;
	private TextView tv_deep_task = null,tv_deep_task_num = null , tv_scorewall_score = null;
	private ImageView iv_scorewall_back = null;
	
	/**
	 * Ends the pull-to-refresh header state once a load completes.
	 */
	private onLoadFinishListener listener = new onLoadFinishListener() {
		
		@Override
		public void onLoadingFinish() {
			pullToRefreshView.onHeaderRefreshComplete();
		}
		
	};
	
	public static interface  onLoadFinishListener{
		public abstract void onLoadingFinish();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;
		// The handler is created on the UI thread, so its messages run there and may touch views.
		myHandler = new MyHandler();
		initView();
		initUtil();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		context = this;
	}
	@Override
	public void finish() {
		// The receiver is unregistered here on finish rather than in onDestroy. Nothing happens if
		// no receiver was registered.
		super.finish();
		clear();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 初始化
	 */
	private void initView(){
		
	}
	
	private void clear(){
		if(receiver != null){
			context.unregisterReceiver(receiver);
		}
	}
	/**
	 * 初始化Util
	 */
	private void initUtil(){
		
	}
	
	/**
	 * 创建可滑动ScorllLayout
	 */
	private void initScorllLayout(){
		
	}
	
	/**
	 * 初始化顶部控件及其内容
	 */
	private void initTopViewAndValue(){
		
	}
	
	/**
	 * 获取积分
	 */
	private void getScore(){
		
	}
	
	/**
	 * 监听
	 */
	private void initListener(){
		scrollLayout.setOnScreenChangeListener(this);

		scrollLayout.setOnTouchListener(this);
		
		tv_deep_task.setOnClickListener(this);
		iv_scorewall_back.setOnClickListener(this);
		tv_scorewall_score.setOnLongClickListener(this);
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return false;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	
	/**
	 * The matching tab is highlighted first, then loading for the new screen is queued. arg1
	 * carries the screen index, and the load runs after this callback returns.
	 */
	@Override
	public void OnScreenChange(int curScreen, int orientation, Boolean isOk,
			int direction) {
		select(curScreen);
		action_bar.select(curScreen, false);
		Message msg = Message.obtain();
		msg.what = LOAD_DATA_NORMAL;	
		msg.arg1 = curScreen;		
		myHandler.sendMessage(msg);
		
	}
	
	private void select(int which) {
		
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(Message msg,boolean isHeadFreshData){
		
	}

	private class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_NORMAL:
				loadData(msg,false);
				break;
			case LOAD_DATA_HEADFRESH:
				loadData(msg,true);
				break;
			// msg.obj must be a String. A null payload, or a label that is not bound yet, leaves
			// the label unchanged.
			case CHANGE_DEEP_TASK:
				String deepTask = (String)msg.obj;
				if(deepTask != null && tv_deep_task_num != null){
					tv_deep_task_num.setText(deepTask);
				}
				break;
			// The count is read back from the label, so the label must hold a plain integer here
			// or parsing throws NumberFormatException. The result never goes below 0; for example,
			// "1" becomes "0" and "0" stays "0".
			case REDUCE_DEEP_TASK:
				String now_deep_num = tv_deep_task_num.getText().toString();
				if(now_deep_num != null && now_deep_num.trim().length() > 0){
					int now_deep_num_integer = Integer.valueOf(now_deep_num);
					if(--now_deep_num_integer < 0){
						now_deep_num_integer = 0;
					}
					tv_deep_task_num.setText(String.valueOf(now_deep_num_integer));
				}
				break;
			default: 
				break;
			}
			
		}
		
		
	}
	
	/**
	 * 分数修改广播接收器
	 */
	private class DataChangeReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
		}
		
	}
}
