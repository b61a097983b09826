/*
 * Shows the plugs found by a search job as a list, lets the user pull the list down to search
 * again, and adds a chosen plug after checking its password. init inflates the layout, puts a
 * zero-height header above the list, wires the buttons and row clicks, and starts the first
 * search; updatePlugList later swaps in the list held by ConstantClass and resets the header. The
 * ScrollOverListView callbacks grow and shrink the header through mHeaderIncremental, and timer
 * tasks animate it back by posting to mMSGHandler, which applies every view change. The password
 * check runs on a background thread and reports back through the same handler.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.ConnectResultData;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AddPlugPage extends LinearLayout implements
		ScrollOverListView.OnScrollOverListener, Handler.Callback {

	private static final String ACTIVITY_TAG = "AddPlugPage.";
	/**
	 * Shared by every instance; formats the "last update" label shown under the pull-down header.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
	/**
	 * Header height in pixels at which a release starts a refresh. It is not final: the header's
	 * global layout listener overwrites it with the measured height, and because it is static the
	 * new value applies to every instance.
	 */
	static private int DEFAULT_HEADER_VIEW_HEIGHT = 120;
	/**
	 * The finger must move at least this many raw pixels from the down point before onMotionMove
	 * starts shrinking the header.
	 */
	private static final int START_PULL_DEVIATION = 50;
	/**
	 * Pixels the timer tasks remove from the header on each 10 ms tick; for example, going from
	 * 200 down to 120 takes 8 ticks.
	 */
	private static final int AUTO_INCREMENTAL = 10;

	// header state
	private static final int HEADER_VIEW_STATE_IDLE = 0;
	/**
	 * checkHeaderViewState only enters NOT_OVER_HEIGHT from OVER_HEIGHT, so a header that never
	 * reached the threshold stays IDLE.
	 */
	private static final int HEADER_VIEW_STATE_NOT_OVER_HEIGHT = 1;
	private static final int HEADER_VIEW_STATE_OVER_HEIGHT = 2;
	
	/**
	 * These codes and the MSG_ constants further down (2 to 9) are all distinct, because one
	 * handler switches on all of them.
	 */
	private static final int MSG_DID_LOAD_DATA = 6;
	private static final int MSG_ON_REFRESH = 7;
	private static final int MSG_DID_REFRESH = 8;
	private static final int MSG_SET_HEADER_HEIGHT = 9;
	
	private OwnDialog mInputPWDialog;
	private OwnDialog mLoaddingDialog;

	private ArrayList<PlugInformation> mList;
	private ScrollOverListView mListView;
	private PlugFoundListAdapter mPlugFoundListAdapter;

	private View mHeaderLoadingView;
	private LinearLayout.LayoutParams mHeaderViewParams;

	private ImageView mPlugItemTickView;
	private int mResult;
	private Thread mPostThread;
	private Thread mThread;
	private OwnWaittingDialog mWaittingdialog;
	private final int MSG_SHOW_LOAD = 2;
	private final int MSG_SHOW_PW_ERROR = 3;
	private final int MSG_CLOSE_LOAD = 4;
	private final int MSG_SHOW_ITEM_TICK = 5;
	private TextView mHeaderViewDateView;

	/**
	 * Built when the view is constructed, so messages run on that thread's looper; this is how the
	 * timer and worker threads reach the views.
	 */
	private Handler mMSGHandler = new Handler(this);
	private TextView mHeaderTextView;
	/**
	 * Current header height in pixels. It is volatile because the timer tasks change it on their
	 * own thread; setHeaderHeight writes it back whenever it applies a height.
	 */
	private volatile int mHeaderIncremental;
	private View mHeaderView;
	private boolean mIsRefreshing;
	private float mMotionDownLastY;
	private boolean mIsPullUpDone;
	private int mHeaderViewState = HEADER_VIEW_STATE_IDLE;
	private boolean init;
	/**
	 * Set on a touch down and cleared on release; the timer tasks check it so a new touch stops a
	 * running header animation.
	 */
	private volatile boolean mIsDown;

	public AddPlugPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddPlugPage(Context context) {
		super(context);
		init();
	}

	/**
	 * Queues an add_do_search job on the shared PlugWorkerObj and returns at once; the list shown
	 * here changes only when updatePlugList is called.
	 */
	private void doSearch() {

		PlugWorkerObj.getClassObj().doJob(
				new WorkInfomation(null, 1,
						PlugWorkerObj.plug_work_item.add_do_search));
	}

	private void init() {
		mList = new ArrayList<PlugInformation>();
		// Tablets get a separate layout; both layouts must provide the ids looked up below.
		if (SmartPlugInActivity.isTablet(getContext())) {
			LayoutInflater.from(getContext()).inflate(R.layout.add_plug_page_table, this, true);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.add_plug_page, this, true);
		}
		
		
		//add Refresh View.
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.pulldown_header, null);
		ViewTreeObserver vto = mHeaderView.getViewTreeObserver();
		// The header heights are only known after layout, so the threshold is measured here.
		// Passes where the header is still zero-sized are skipped; the first real pass sets the
		// threshold to the sum of the three children plus 15 (text 40, spinner 30, date 20 gives
		// 105), then removes the listener so this happens only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if(mHeaderView.getWidth()==0 || mHeaderView.getHeight()==0)
					return ;
				
				int headerHeightTotal = (mHeaderTextView.getHeight()+ mHeaderLoadingView.getHeight()+mHeaderViewDateView.getHeight());
				DEFAULT_HEADER_VIEW_HEIGHT = headerHeightTotal+15;	
				ViewTreeObserver obs = mHeaderView.getViewTreeObserver();
		    	obs.removeGlobalOnLayoutListener(this);
		    	
			}
		});
		
		LinearLayout _plug_linearlayout = (LinearLayout) findViewById(R.id.plug_linearlayout);	
		// The header starts at height 0, so it is hidden until a pull gives it height; index 0
		// puts it above the list.
		mHeaderViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		_plug_linearlayout.addView(mHeaderView, 0, mHeaderViewParams);
		
		
		
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pulldown_header_text);
		mHeaderLoadingView = mHeaderView.findViewById(R.id.pulldown_header_loading);
		mHeaderViewDateView = (TextView) mHeaderView.findViewById(R.id.pulldown_header_date);
		String _tmp =  getResources().getString(R.string.list_last_update);
		mHeaderViewDateView.setText(_tmp+" "+dateFormat.format(new Date(System.currentTimeMillis())));
	

		
			mListView = (ScrollOverListView) findViewById(R.id.add_plug_found_list);
	    	Button _add_new_one_button = (Button) findViewById(R.id.add_new_one_button);
			_add_new_one_button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					view.setEnabled(false);
					// Clears the focused plug MAC before asking the worker to connect to a new
					// plug's hotspot. The waiting dialog shown next stays up until one of the
					// closeWaittingDialog methods is called.
					ConstantClass.setFocusePlugMAC(null);
					
					
					showWaittingDialog();
					PlugWorkerObj.getClassObj().doJob(
							new WorkInfomation(null, 1,
									PlugWorkerObj.plug_work_item.add_new_conn_plug_hotspot));
					view.setEnabled(true);
					
					
					
					}
	
			});

			// Gives the list its placeholder row before the adapter is created.
			initPlugList();
			mPlugFoundListAdapter = new PlugFoundListAdapter(getContext(), mList);
			mListView.setOnScrollOverListener(this);
			mListView.setCacheColorHint(0);
			mListView.setAdapter(mPlugFoundListAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
					// The row is disabled against double taps, and every early return turns it
					// back on. Placeholder rows (null name) and plugs whose tick mark is already
					// visible are ignored. Firmware that checkIsPnV3 flags only gets an alert.
					// Otherwise the password dialog takes over, and its cancel listener turns the
					// row back on.
					view.setEnabled(false);
					if(position<0 || position >= mList.size()){
						view.setEnabled(true);
						return ;
					}
					if (mList.get(position).getName() == null) {
						view.setEnabled(true);
						return;
					}
					
					
					mPlugItemTickView = (ImageView) view
							.findViewById(R.id.plug_already_add);
					if (mPlugItemTickView.getVisibility() != INVISIBLE) {
						view.setEnabled(true);
						return;
					}
					
					PlugInformation plug = mList.get(position);
					if(ConstantClass.checkIsPnV3(plug)){
						OwnAlertDialog dialog = new OwnAlertDialog(getContext(), getContext().getString(R.string.fw_not_supported));
						dialog.setTittle(plug.getName());
						dialog.show();
						view.setEnabled(true);
						
					}else{
						showInputPasswordDialog(view, position);
					}
					
				}
			});

			findViewById(R.id.help_button).setOnClickListener(new OnClickListener() {
						
				@Override
				public void onClick(View v) {
					MainLayout_UIControll _controll = MainLayout_UIControll.getInstance(null);
					if(_controll!=null) _controll.goOnePage(MainLayout.page_enum.add_plug_help);					
				}
			});
			
			
			
			// Runs the first search as soon as the page is built.
			doSearch();
			
			requestFocus();
		

	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Builds a new dialog on each call. Its contents are wired in onShow, after the content view
	 * exists. The lock on mList only covers building the dialog; the button handlers run later,
	 * outside it.
	 */
	private void showInputPasswordDialog(final View view, final  int position) {
		if (this.mList == null) return;
		synchronized (this.mList) {

			mInputPWDialog = new OwnDialog(getContext(), R.style.MyDialog,
					OwnDialog.dialog_type.password_input);
			final View DialogView = LayoutInflater.from(getContext()).inflate(
					R.layout.own_dialog_input_wifi_pw, null);
			mInputPWDialog.setCancelable(true);
			mInputPWDialog.setCanceledOnTouchOutside(true);
			mInputPWDialog.setContentView(DialogView);

			mInputPWDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {	
					view.setEnabled(true);					
				}
			});
			mInputPWDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							((TextView) DialogView.findViewById(R.id.tittle))
									.setText(R.string.settings_notify_password);
							((TextView) DialogView
									.findViewById(R.id.tittle_explain))
									.setText(R.string.settings_password_tittle_explain);
							DialogView.findViewById(R.id.wifi_password).setVisibility(View.GONE);
							DialogView.findViewById(R.id.plug_password).setVisibility(View.VISIBLE);	
							DialogView.findViewById(R.id.plug_password).requestFocus();

							Button _ok = (Button) DialogView.findViewById(R.id.ok);
							_ok.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {	
									// The position is checked again when OK is pressed, because
									// updatePlugList may have replaced mList while the dialog was
									// open; the plug used is whichever one is at that position
									// now.
									if(mList.size()<=position) return ;
									final PlugInformation info =  mList.get(position);
									String _pass = ((EditText)DialogView.findViewById(R.id.plug_password)).getText().toString();
									DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.INVISIBLE);
									// An empty entry shows the no-password error inline and sends
									// nothing.
									if(_pass==null){
										((TextView)DialogView.findViewById(R.id.plug_settings_password_error)).setText(R.string.add_plug_no_password);
										DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
									}else if(_pass.length()<1){
										((TextView)DialogView.findViewById(R.id.plug_settings_password_error)).setText(R.string.add_plug_no_password);
										DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
									}else{
										
										// The typed password is stored on the plug before the
										// request so that postSetupCGI can send it.
										info.setPassword(_pass);
										showLoaddingDialog();
										// Requests get_system_info from the plug with the new
										// password. MSG_CLOSE_LOAD is queued before the result is
										// checked, so the loading dialog closes in both cases. A
										// result of 0 marks the plug as added, registers the
										// returned plug, redraws the list so its tick shows, and
										// cancels the password dialog, which also turns the row
										// back on through onCancel. Any other result shows the
										// wrong-password alert. Without a controller, the loading
										// dialog closes with a busy message.
										mPostThread = new Thread(){
											@Override
											public void run() {
												
												MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
												mResult = -1;
												if(_controll!=null){
													ConnectResultData _resultData = _controll.postSetupCGI(info, ConstantClass.cgi_cmd.cgi_item.get_system_info);
													mResult = _resultData.getConnectResult();
													sendMessageQue(MSG_CLOSE_LOAD);
													if(mResult==0){
														
														info.setAlreadyAdd();
														
														ConstantClass.addOnePlug(_resultData.getPlugInformation());
														sendMessageQue(MSG_SHOW_ITEM_TICK);	
														mInputPWDialog.cancel();
														
													}else{
														sendMessageQue(MSG_SHOW_PW_ERROR, getResources().getString(R.string.add_plug_password_worng));	
													}
															
												}else{
													sendMessageQue(MSG_CLOSE_LOAD, getResources().getString(R.string.add_plug_plug_busy));	
												}
												
												
											}};
											
											mPostThread.start();
									}
									
								}
									
							});
							
							Button _cancel = (Button) DialogView.findViewById(R.id.cancel);
							_cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mInputPWDialog.cancel();
								}
							});
							
							final ImageButton settings_show_pw_button = (ImageButton) DialogView.findViewById(R.id.settings_show_pw_button);
							settings_show_pw_button.setOnClickListener(new OnClickListener() {
								// Each dialog gets its own listener, so the toggle starts hidden
								// every time the dialog opens.
								private boolean isShowPW = false;
								@Override
								public void onClick(View v) {
									isShowPW = !isShowPW;
									EditText _pwview = (EditText) DialogView.findViewById(R.id.plug_password);
									if(isShowPW){
										settings_show_pw_button.setImageResource(R.drawable.on);
										_pwview.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
									}else{
										settings_show_pw_button.setImageResource(R.drawable.off);
										_pwview.setTransformationMethod(PasswordTransformationMethod.getInstance());
									}
									// Moves the cursor back to the end of the text after the
									// display mode changes.
									String _value = _pwview.getText().toString();
									if(_value!=null) _pwview.setSelection(_value.length());									
								}
							});

		                }
					}
					);

			mInputPWDialog.show();

		}
	}

	
	/**
	 * Each call creates a new dialog and replaces the old reference; only the newest one can be
	 * closed through closeWaittingDialog.
	 */
	private void showWaittingDialog() {
	
		this.mWaittingdialog = new OwnWaittingDialog(getContext());		
		this.mWaittingdialog.show();

		
	}


	
	/**
	 * Appends a placeholder row when the list holds zero or one entries, so a list with one real
	 * plug also gets one. The placeholder has a null name, an empty MAC, status -1 and the generic
	 * icon; the row click handler skips it because of the null name.
	 */
	private void initPlugList(){
		synchronized (this.mList) {     
		if (this.mList.size() <= 1) {
			PlugInformation _plug = new PlugInformation();
			_plug.setName(null);
			_plug.setMac("");
			_plug.setPresentStatus(-1);
			_plug.setIcon(getResources().getDrawable(
					R.drawable.plug_icon_general));

			this.mList.add(_plug);
		}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (this.mThread != null && !this.mThread.isInterrupted()) {
			this.mThread.interrupt();
		}
		super.onDetachedFromWindow();
	}
	/**
	 * Not cancelable by the user; it is closed only through closeLoaddingDialog, which the
	 * MSG_CLOSE_LOAD message calls.
	 */
	private void showLoaddingDialog() {
		

		mLoaddingDialog = new OwnDialog(getContext(), R.style.MyDialog2,
				OwnDialog.dialog_type.password_input);
		View DialogView = LayoutInflater.from(getContext()).inflate(
				R.layout.own_dialog_waitting, null);
		mLoaddingDialog.setCancelable(false);
		mLoaddingDialog.setCanceledOnTouchOutside(false);
		mLoaddingDialog.setContentView(DialogView);
		mLoaddingDialog.show();

	}
	/**
	 * Takes over the list returned by ConstantClass, so initPlugList adds any placeholder to that
	 * same list object. The header is reset to idle and collapsed even when the list is null; the
	 * adapter and date label are updated only when both the list and the adapter exist.
	 */
	public void updatePlugList() {
		mList = ConstantClass.getSearchPlugList();

		mIsRefreshing = false;
		this.mHeaderViewState = HEADER_VIEW_STATE_IDLE;
		this.mHeaderLoadingView.setVisibility(View.GONE);
		this.mHeaderTextView.setText(R.string.list_pull_down);
		setHeaderHeight(0);

		if ((mList != null) && (mPlugFoundListAdapter != null)) {
			if (mList.size() < 1) {
				initPlugList();
			}
			mPlugFoundListAdapter.setList(mList);
			mPlugFoundListAdapter.notifyDataSetChanged();
			
			String _tmp =  getResources().getString(R.string.list_last_update);
			mHeaderViewDateView.setText(_tmp+" "+dateFormat.format(new Date(System.currentTimeMillis())));
			mListView.setEnabled(true);
		}
	}


	private void showAlertDialog(final String txt) {
		new OwnAlertDialog(getContext(), txt).show();
	}

	protected void closeLoaddingDialog() {
		if (mLoaddingDialog != null) {
			mLoaddingDialog.cancel();
		}
		mLoaddingDialog = null;
	}

	@Override
	public boolean onListViewTopAndPullDown(int delta) {
		// Grows the header by half the drag, rounded up (a delta of -7 adds 4), and only while no
		// refresh is running and the list has rows.
		if ((!mIsRefreshing) && (this.mListView.getCount() != 0)) {
			int absDelta = Math.abs(delta);
			int increment = (int) Math.ceil(absDelta / 2.0);
			mHeaderIncremental += increment;

			if (mHeaderIncremental >= 0) {
				setHeaderHeight(mHeaderIncremental);
				checkHeaderViewState();
			}
			return (true);
		} else {
			return (false);
		}
	}

	@Override
	public boolean onMotionDown(MotionEvent ev) {
		mIsDown = true;
		mIsPullUpDone = false;
		// Records the raw Y of the touch down; onMotionMove measures the 50-pixel start distance
		// from this point.
		mMotionDownLastY = ev.getRawY();
		return (false);
	}

	@Override
	public boolean onMotionMove(MotionEvent ev, int delta) {
		// When the header is visible and the finger moves up, the header shrinks by half the
		// movement; for example, a height of 30 and a delta of -20 give 20. Reaching 0 resets the
		// header to idle and sets mIsPullUpDone, so later moves in the same touch skip this
		// branch.
		if (!mIsPullUpDone && (((int) Math.abs(ev.getRawY() - mMotionDownLastY)) >= START_PULL_DEVIATION)) {
			int absDelta = Math.abs(delta);
			int increment = (int) Math.ceil(absDelta / 2.0);
			if ((mHeaderViewParams.height > 0) && (delta < 0)) {
				mHeaderIncremental -= increment;
				if (mHeaderIncremental > 0) {
					setHeaderHeight(mHeaderIncremental);
					checkHeaderViewState();
				} else {
					mHeaderViewState = HEADER_VIEW_STATE_IDLE;
					mHeaderIncremental = 0;
					setHeaderHeight(mHeaderIncremental);
					mIsPullUpDone = true;
				}
				return (true);
			}
			return (false);
		}
		return (true);
	}

	@Override
	public boolean onMotionUp(MotionEvent ev) {
		mIsDown = false;
		// On release, a visible header below the threshold collapses to 0. At or above the
		// threshold it settles back to the threshold and starts a refresh. Either way a daemon
		// timer ticks every 10 ms from now, and its task cancels itself when done.
		if (mHeaderViewParams.height > 0) {
			int offset = mHeaderIncremental - DEFAULT_HEADER_VIEW_HEIGHT;
			Timer timer = new Timer(true);
			if (offset < 0) {
				timer.scheduleAtFixedRate(new HideHeaderViewTask(), 0, 10);
			} else {
				timer.scheduleAtFixedRate(new ShowHeaderViewTask(), 0, 10);
			}
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Keeps mHeaderIncremental and the layout height in step. It touches views, so the timer tasks
	 * reach it only through MSG_SET_HEADER_HEIGHT on the handler.
	 */
	private void setHeaderHeight(int height) {
		mHeaderIncremental = height;
		mHeaderViewParams.height = height;
		mHeaderView.setLayoutParams(mHeaderViewParams);
		
		
		LinearLayout _linearLayout = (LinearLayout) findViewById(R.id.plug_linearlayout);
		_linearLayout.updateViewLayout(mHeaderView, mHeaderViewParams);
		
		
	}
	

	private void checkHeaderViewState() {
		// The label changes only when the state changes, not on every drag step.
		if (mHeaderViewParams.height >= DEFAULT_HEADER_VIEW_HEIGHT) {
			if (this.mHeaderViewState != HEADER_VIEW_STATE_OVER_HEIGHT) {
				this.mHeaderViewState = HEADER_VIEW_STATE_OVER_HEIGHT;
				this.mHeaderTextView.setText(R.string.list_pull_down);
			}
		} else {
			if ((this.mHeaderViewState != HEADER_VIEW_STATE_NOT_OVER_HEIGHT) &&
					(this.mHeaderViewState != HEADER_VIEW_STATE_IDLE)) {
				this.mHeaderViewState = HEADER_VIEW_STATE_NOT_OVER_HEIGHT;
				this.mHeaderTextView.setText(R.string.updating);
			}
		}
	}
	
	public void onRefresh() {
		doSearch();
	}

	/**
	 * Pending messages with the same code are removed first, so rapid updates collapse into one;
	 * for example, several height ticks queued before the handler runs apply only the latest
	 * height.
	 */
	private void sendMessageQue(int KEY){
		mMSGHandler.removeMessages(KEY);
		Message sent = mMSGHandler.obtainMessage(KEY);		
		mMSGHandler.sendMessage(sent);
	}
	private void sendMessageQue(int KEY , String text){
		mMSGHandler.removeMessages(KEY);
		Message sent = mMSGHandler.obtainMessage(KEY,text);		
		mMSGHandler.sendMessage(sent);
	}

	class HideHeaderViewTask extends TimerTask {
		@Override
		public void run() {
			// Each tick removes 10 pixels until the height reaches 0 or below, then sets it to 0
			// and stops; for example, 95 takes 10 ticks (85, 75, ... 5, then 0).
			if (mIsDown) {
				cancel();
			} else {
				mHeaderIncremental -= AUTO_INCREMENTAL;
				if (mHeaderIncremental > 0) {
					mMSGHandler.removeMessages(MSG_SET_HEADER_HEIGHT);
					Message sent = mMSGHandler.obtainMessage(MSG_SET_HEADER_HEIGHT);	
					mMSGHandler.sendMessage(sent);
				} else {
					mHeaderIncremental = 0;
					mMSGHandler.removeMessages(MSG_SET_HEADER_HEIGHT);
					Message sent = mMSGHandler.obtainMessage(MSG_SET_HEADER_HEIGHT);	
					mMSGHandler.sendMessage(sent);
					cancel();
				}
			}
		}
	}

	class ShowHeaderViewTask extends TimerTask {
		@Override
		public void run() {
			// Each tick shrinks the header toward the threshold; for example, with 150 and a
			// threshold of 120 it posts 140, then 130, then sets 120. mIsRefreshing is set before
			// MSG_ON_REFRESH is posted, so the refresh is sent only once and
			// onListViewTopAndPullDown stops growing the header meanwhile.
			if (mIsDown) {
				cancel();
			} else {
				mHeaderIncremental -= AUTO_INCREMENTAL;
				if (mHeaderIncremental > DEFAULT_HEADER_VIEW_HEIGHT) {
					sendMessageQue(MSG_SET_HEADER_HEIGHT);
				} else {
					mHeaderIncremental = DEFAULT_HEADER_VIEW_HEIGHT;
					sendMessageQue(MSG_SET_HEADER_HEIGHT);
					if (!mIsRefreshing) {
						mIsRefreshing = true;
						sendMessageQue(MSG_ON_REFRESH);
					}
					cancel();
				}
			}
		}
	}

	public void closeWaittingDialog() {
		if ((mWaittingdialog != null)&&(mWaittingdialog.isShowing())) {
			mWaittingdialog.cancel();
		}

	}
	
	/**
	 * true opens the add_new_plug page; false shows a hotspot-not-found alert. The waiting dialog
	 * is closed first either way.
	 */
	public void closeWaittingDialog(Boolean success) {
		if ((mWaittingdialog != null)&&(mWaittingdialog.isShowing())) {
			mWaittingdialog.cancel();
		}
		if(success){
			MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
			if(_controll!=null ) _controll.goOnePage(MainLayout.page_enum.add_new_plug);
		}else{
			showAlertDialog(getContext().getResources().getString(R.string.other_plug_hotspot_not_found));
		}

	}

	/**
	 * Runs on the handler's looper, so every view change made by the worker and timer threads
	 * happens here.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		
		case MSG_DID_REFRESH:
		{
			mIsRefreshing = false;
			mHeaderViewState = HEADER_VIEW_STATE_IDLE;

			mHeaderLoadingView.setVisibility(View.GONE);
			mHeaderTextView.setText(R.string.list_pull_down);

			setHeaderHeight(0);
		}break;

		// Shows the spinner and the "updating" text, then starts a new search; the header stays
		// open until updatePlugList resets it.
		case MSG_ON_REFRESH:
		{
			mHeaderLoadingView.setVisibility(View.VISIBLE);
			mHeaderTextView.setText(R.string.updating);
			onRefresh();

		}break;

		case MSG_DID_LOAD_DATA:
		{
			mHeaderViewParams.height = 0;
			mHeaderLoadingView.setVisibility(View.GONE);
			mHeaderTextView.setText(R.string.updating);

			mHeaderViewDateView = (TextView) mHeaderView.findViewById(R.id.pulldown_header_date);
			mHeaderViewDateView.setVisibility(VISIBLE);
			String _tmp =  getResources().getString(R.string.list_last_update);
			mHeaderViewDateView.setText(_tmp+" "+dateFormat.format(new Date(System.currentTimeMillis())));				
		}break;

		case MSG_SET_HEADER_HEIGHT:
		{
			setHeaderHeight(mHeaderIncremental);
		}break;
		case MSG_SHOW_LOAD: {
			showLoaddingDialog();
		}
			break;
		case MSG_SHOW_PW_ERROR:
			showAlertDialog((String) msg.obj);
			break;
		case MSG_SHOW_ITEM_TICK: {
			mPlugFoundListAdapter.notifyDataSetChanged();
		}
			break;
		// A message may carry alert text, such as the busy message from the password thread, which
		// is shown after the loading dialog closes.
		case MSG_CLOSE_LOAD: {
			closeLoaddingDialog();
			if (msg.obj != null)
				showAlertDialog((String) msg.obj);
		}
			break;
		}
		return false;
	}
}
