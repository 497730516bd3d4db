/*
 * Shows a score wall: one swipeable page per tab in the title group, each page a list of tasks
 * fetched from the ad server, plus the user's score above them. Network calls run on background
 * threads; task lists return to the UI thread through the handler's post, and the score returns as
 * a broadcast caught by this activity's own receiver. MyHandler messages start page loads (plain
 * or pull-to-refresh) and set or decrement the deep-task count. The static CURRENT_INDEX and
 * isHeadFresh hold the shown page and whether a pull refresh is running.
 */
package com.study.mmy.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import com.study.mmy.R;
import com.study.mmy.ui.view.MyHorizontalScrollView;
import com.study.mmy.ui.view.PullToRefreshView;
import com.study.mmy.ui.view.ScrollLayout;

public class ScoreWallActivity extends Activity implements ScrollLayout.OnScreenChangeListener,
		View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Message codes for MyHandler; the two LOAD_DATA codes carry the page index in arg1, and
	 * CHANGE_DEEP_TASK carries the count as a String in obj.
	 */
	public static final int LOAD_DATA_NORMAL = 0;
	public static final int LOAD_DATA_HEADFRESH = 1;
	
	public static final int CHANGE_DEEP_TASK = 2;
	public static final int CHANGE_MY_SCORE = 3;
	public static final int REDUCE_DEEP_TASK = 4;
	
	/**
	 * Actions the DataChangeReceiver listens for; getScore itself sends the two GET_SCORE ones.
	 */
	public static final String SCORE_ACTION = "cn.android.change.score";
	public static final String TASK_ACTION = "cn.android.get.task";
	public static final String GET_SCORE_SUCCESS_ACTION = "cn.android.get_score_success";
	public static final String GET_SCORE_ERROR_ACTION = "cn.android.get_score_error";
	
	/** A task's keys in the ad server's answer, in the order of a row's views. */
	private static final String[] TASK_KEYS = {"title", "introduce", "score"};
	
	/**
	 * Set only by select, and read when the first load and each pull refresh choose the page to
	 * fetch.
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
	 * Ends the pull-to-refresh header; loadData calls it on the UI thread only for refresh loads.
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
		
		// Assigned before initView because initScrollLayout builds the ScrollLayout with it.
		context = this;
		myHandler = new MyHandler();
		// initView must come first: the load that initUtil starts reads CURRENT_INDEX, which
		// initView sets, and fills a page of scrollLayout, which initView builds.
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
		super.finish();
		// Unregisters the receiver registered in initUtil.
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
		setContentView(R.layout.mobile7_ge_scorewall);
		pullToRefreshView = findViewById(R.id.pull_view);
		action_bar = findViewById(R.id.sv_actionbar);
		tv_deep_task = findViewById(R.id.tv_scorewall_deep_runnable);
		tv_deep_task_num = findViewById(R.id.tv_deep_task_num);
		tv_scorewall_score = findViewById(R.id.tv_scorewall_score);
		iv_scorewall_back = findViewById(R.id.iv_scorewall_back);
		initScrollLayout();
		initTopViewAndValue();
		initListener();
	}
	
	private void clear(){
		// The null check lets clear run more than once, since unregistering a receiver that is no
		// longer registered throws IllegalArgumentException.
		if(receiver != null){
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	/**
	 * 初始化Util
	 */
	private void initUtil(){
		receiver = new DataChangeReceiver();
		IntentFilter filter = new IntentFilter(SCORE_ACTION);
		filter.addAction(TASK_ACTION);
		filter.addAction(GET_SCORE_SUCCESS_ACTION);
		filter.addAction(GET_SCORE_ERROR_ACTION);
		registerReceiver(receiver, filter);
		getScore();
		// First load, for page 0, which select(0) in initView stored in CURRENT_INDEX.
		Message.obtain(myHandler, LOAD_DATA_NORMAL, CURRENT_INDEX, 0).sendToTarget();
	}
	
	/**
	 * 创建可滑动ScrollLayout
	 */
	private void initScrollLayout(){
		scrollLayout = new ScrollLayout(context);
		// One page per tab, so tab i and page i share an index; loadData casts each page to
		// ListView.
		int pages = ((ViewGroup) findViewById(R.id.la_title_group)).getChildCount();
		for(int i = 0; i < pages; i++){
			scrollLayout.addView(getLayoutInflater().inflate(R.layout.mobile7_ge_layout_content, scrollLayout, false));
		}
		pullToRefreshView.addView(scrollLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * 初始化顶部控件及其内容
	 */
	private void initTopViewAndValue(){
		select(0);
		action_bar.select(0, false);
	}
	
	/**
	 * 获取积分
	 */
	private void getScore(){
		// Any failure, whether network or a body that is not an integer, leaves the error intent
		// to be broadcast; a body of " 120\n" trims and parses to 120.
		final String address = getString(R.string.ge_server) + "score";
		new Thread(){
			@Override
			public void run() {
				Intent intent = new Intent(GET_SCORE_ERROR_ACTION);
				try {
					int score = Integer.parseInt(request(address).trim());
					intent = new Intent(GET_SCORE_SUCCESS_ACTION).putExtra("score", score);
				} catch (Exception e) {
				}
				context.sendBroadcast(intent);
			}
		}.start();
	}
	
	/**
	 * Asks the ad server at address and returns the body of its answer.
	 */
	private static String request(String address) throws IOException{
		// Each timeout is 5000 ms; the "\A" delimiter makes the whole body one token, and an empty
		// body gives "". Disconnect runs on success and on failure.
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			conn.disconnect();
		}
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
		
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// Reloads the shown page with the refresh flag so that the header closes once that
				// load ends.
				isHeadFresh = true;
				Message.obtain(myHandler, LOAD_DATA_HEADFRESH, CURRENT_INDEX, 0).sendToTarget();
			}
			
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returning false leaves the touch to the view's own handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v == iv_scorewall_back){
			finish();
		}else if(v == tv_deep_task){
			// Page 1 is the deep-task page whose task count fills tv_deep_task_num.
			scrollLayout.snapToScreen(1);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		getScore();
		// Returning true consumes the long click so no click follows it.
		return true;
	}
	
	
	@Override
	public void OnScreenChange(int curScreen, int orientation, Boolean isOk,
			int direction) {
		// Keeps the tab highlight and the action bar on the new page, then fetches that page again
		// each time it is shown.
		select(curScreen);
		action_bar.select(curScreen, false);
		Message msg = Message.obtain();
		msg.what = LOAD_DATA_NORMAL;	
		msg.arg1 = curScreen;		
		myHandler.sendMessage(msg);
		
	}
	
	/**
	 * Marks only the tab at which as selected and records it as the current page.
	 */
	private void select(int which) {
		CURRENT_INDEX = which;
		ViewGroup tabs = findViewById(R.id.la_title_group);
		for(int i = 0; i < tabs.getChildCount(); i++){
			tabs.getChildAt(i).setSelected(i == which);
		}
	}
	
	/**
	 * 加载数据: page msg.arg1's tasks, asked of the ad server off the UI thread and shown on it, or a toast.
	 */
	private void loadData(Message msg,final boolean isHeadFreshData){
		// Page 2, for example, asks for ge_server + "tasks?type=2".
		final int page = msg.arg1;
		final String address = getString(R.string.ge_server) + "tasks?type=" + page;
		new Thread(){
			@Override
			public void run() {
				List<Map<String, String>> tasks = new ArrayList<Map<String, String>>();
				try {
					// Expects a JSON array of objects that each hold title, introduce and score;
					// one bad element throws, and the whole page becomes null rather than a
					// partial list.
					JSONArray array = new JSONArray(request(address));
					for(int i = 0; i < array.length(); i++){
						JSONObject task = array.getJSONObject(i);
						Map<String, String> row = new HashMap<String, String>();
						for(String key : TASK_KEYS){
							row.put(key, task.getString(key));
						}
						tasks.add(row);
					}
				} catch (Exception e) {
					tasks = null;
				}
				final List<Map<String, String>> result = tasks;
				// The handler was made on the UI thread in onCreate, so this Runnable may touch
				// views.
				myHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(result == null){
							// Page 0 shows the ad error, and any other page the deep-task error.
							Toast.makeText(context, page == 0 ? R.string.ge_ad_load_error : R.string.ge_deep_load_error,
									Toast.LENGTH_SHORT).show();
						}else{
							((ListView) scrollLayout.getChildAt(page)).setAdapter(new SimpleAdapter(context, result,
									R.layout.mobile7_ge_app_item, TASK_KEYS,
									new int[]{R.id.tv_ge_title, R.id.tv_ge_introduce, R.id.tv_ge_score}));
							// The size of page 1's list becomes the deep-task count: three tasks
							// show "3".
							if(page == 1){
								Message.obtain(myHandler, CHANGE_DEEP_TASK, String.valueOf(result.size())).sendToTarget();
							}
						}
						// Runs whether or not the load failed, so a failed refresh still closes
						// the header.
						if(isHeadFreshData){
							isHeadFresh = false;
							listener.onLoadingFinish();
						}
					}
					
				});
			}
		}.start();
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
			case CHANGE_DEEP_TASK:
				String deepTask = (String)msg.obj;
				// A null count or a missing view leaves the text unchanged.
				if(deepTask != null && tv_deep_task_num != null){
					tv_deep_task_num.setText(deepTask);
				}
				break;
			case REDUCE_DEEP_TASK:
				// Decrements the shown count but never below zero: "2" becomes "1", and "0" stays
				// "0"; empty text is skipped.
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
	private class DataChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Runs on the UI thread, so it updates views directly; a success intent without a
			// score extra shows 0, and SCORE_ACTION only starts a new fetch.
			String action = intent.getAction();
			if(SCORE_ACTION.equals(action)){
				getScore();
			}else if(GET_SCORE_SUCCESS_ACTION.equals(action)){
				tv_scorewall_score.setText(String.valueOf(intent.getIntExtra("score", 0)));
			}else if(GET_SCORE_ERROR_ACTION.equals(action)){
				Toast.makeText(context, R.string.ge_ad_load_error, Toast.LENGTH_SHORT).show();
			}else if(TASK_ACTION.equals(action)){
				myHandler.sendEmptyMessage(REDUCE_DEEP_TASK);
			}
		}
		
	}
}
