/*
 * A LinearLayout page that shows one schedule row per weekday and greys out each day whose
 * schedule switch is off, using a cover view and a faded label. On construction it inflates a
 * tablet or phone layout, copies the per-day on/off flags from the shared plug information, styles
 * each row, and wires both the row and its detail area to open the schedule setting page for that
 * day's index. If the worker is still fetching schedule info at construction time, a waiting
 * dialog is shown and a Runnable on the Handler cancels it after seven seconds. doUpdateSchedule
 * asks the worker for control rules behind the same dialog, and updateScheduleList closes it,
 * re-reads the flags and refreshes the covers and schedule bars.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnUpdatingDialog;
import com.garmetra.smartplugin.widget.ScheduleBar;

public class PlugSchedulePage extends LinearLayout {
	/**
	 * Day indexes passed to goOnePage, running from Sunday as 0 to Saturday as 6.
	 */
	public static final int SUN = 0;
	public static final int MON = 1;
	public static final int TUE = 2;
	public static final int WED = 3;
	public static final int THU = 4;
	public static final int FRI = 5;
	public static final int SAT = 6;
	/**
	 * Per-day flags cached by initData. They default to false, so every row starts covered when no
	 * schedule data is available.
	 */
	private boolean mONOFF_SUN = false;
	private boolean mONOFF_MON = false;
	private boolean mONOFF_TUE = false;
	private boolean mONOFF_WED = false;
	private boolean mONOFF_THU = false;
	private boolean mONOFF_FRI = false;
	private boolean mONOFF_SAT = false;
	/**
	 * One dialog field is shared by the init wait and doUpdateSchedule; a new dialog object
	 * replaces it each time one is opened.
	 */
	private OwnUpdatingDialog mWaittingDialog;
	/**
	 * Created before init() runs, because init may post the delayed close; new Handler() binds to
	 * the looper of the constructing thread, so the close runs there.
	 */
	private Handler mHandler;
	/**
	 * True while the init-time wait is pending; closeInitWaittingRun acts only while it is set,
	 * and the cancel listener clears it.
	 */
	public boolean initWaitting;
	
	public PlugSchedulePage(Context context) {
		super(context);
		mHandler  = new Handler();
		this.init();
	}
	
	public PlugSchedulePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler  = new Handler();
		this.init();
	}
	
	/**
	 * Shows the waiting dialog only when the worker reports a schedule fetch in progress. Layout
	 * setup follows in every case, including when the worker is null.
	 */
	private void init(){
		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		if(work!=null){
			boolean isGetting = work.isGettingScheduleInfo();
			if(isGetting){
				initWaitting = true;
				// If a dialog is already showing, only the seven-second timer is restarted, so no
				// second dialog is stacked on top.
				if(mWaittingDialog!=null && mWaittingDialog.isShowing()){
					
					// Removing before posting leaves exactly one pending close instead of two
					// racing ones.
					mHandler.removeCallbacks(closeInitWaittingRun);
					mHandler.postDelayed(closeInitWaittingRun, 7*1000);
					
					return;
				}
				mWaittingDialog = new OwnUpdatingDialog(getContext());
				// onCancel fires for a back press and also for cancel() from closeWaitingDialog or
				// closeInitWaittingRun; clearing the flag and the callback stops a stale timer
				// from firing later.
				mWaittingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						initWaitting = false;
						mHandler.removeCallbacks(closeInitWaittingRun);
					}
				});
				mWaittingDialog.show();
				// 7*1000 = 7000 ms before the dialog is force-closed if no update arrives.
				mHandler.postDelayed(closeInitWaittingRun, 7*1000);
			}			
		}
		
		initLayout();
	}
	
	/**
	 * Inflates into this view (attach true), then initData must run before the day methods because
	 * they read the cached flags.
	 */
	private void initLayout(){
		
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.schedule_main_form_table, this, true);
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.schedule_main_form, this, true);
		}		
		
		initData();
		Monday();
		Tuesday();
		Wednesday();
		Thursday();
		Friday();
		Saturday();
		Sunday();		
	}
	
	/**
	 * If the plug info or its schedule is null, the flags keep their previous values, which is
	 * false on first use.
	 */
	private void initData(){
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug!=null){
			ScheduleDataSet _schedule = _plug.getScheduleData();
			if(_schedule!=null){
				mONOFF_SUN = _schedule.getSunDayOnOff();
				mONOFF_MON = _schedule.getMonDayOnOff();
				mONOFF_TUE = _schedule.getTuesDayOnOff();
				mONOFF_WED = _schedule.getWednesDayOnOff();
				mONOFF_THU = _schedule.getThursDayOnOff();		
				mONOFF_FRI = _schedule.getFriDayOnOff();
				mONOFF_SAT = _schedule.getSaturDayOnOff();
			}			
		}		
	}
	
	/**
	 * Colours the Sunday row from its flag, then makes both the row and the sun_detail area open
	 * the schedule setting page with index SUN. Each other day method follows the same pattern
	 * with its own ids and index.
	 */
	private void Sunday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.sunday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_SUN, findViewById(R.id.sun_off_cover), findViewById(R.id.sun_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view is disabled for the duration of goOnePage and re-enabled after it
				// returns; if no controller exists, the click does nothing.
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, SUN);
				}		
				v.setEnabled(true);
			}
		});
		
		 LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.sun_detail);
		 _sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, SUN);
				}		
				v.setEnabled(true);					
			}
		 });
   }
    
    /**
     * Same pattern for Saturday: the sat ids, the mONOFF_SAT flag, and index SAT on both
     * listeners.
     */
    private void Saturday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.satday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_SAT, findViewById(R.id.sat_off_cover), findViewById(R.id.sat_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, SAT);
				}				
				v.setEnabled(true);
			}
		});
		
		// The variable name is shared across the day methods, but here it holds the Saturday
		// detail view.
		LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.sat_detail);
		_sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, SAT);
				}		
				v.setEnabled(true);					
			}
		});
    }
    
    /**
     * Same pattern for Friday: the fri ids, mONOFF_FRI, and index FRI.
     */
    private void Friday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.friday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_FRI, findViewById(R.id.fri_off_cover), findViewById(R.id.fri_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, FRI);
				}	
				v.setEnabled(true);
			}
		});		
		
		LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.fri_detail);
		_sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, FRI);
				}		
				v.setEnabled(true);					
			}
		});
    }
    
    /**
     * Same pattern for Wednesday: the wed ids, mONOFF_WED, and index WED.
     */
    private void Wednesday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.wedday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_WED, findViewById(R.id.wed_off_cover), findViewById(R.id.wed_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, WED);
				}		
				v.setEnabled(true);
			}
		});	
		
		LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.wed_detail);
		_sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, WED);
				}	
				v.setEnabled(true);					
			}
		});
    }
    
    /**
     * Same pattern for Thursday: the thu ids, mONOFF_THU, and index THU.
     */
    private void Thursday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.thuday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_THU, findViewById(R.id.thu_off_cover), findViewById(R.id.thu_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, THU);
				}	
				v.setEnabled(true);
			}
		});	
		
		LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.thu_detail);
		_sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, THU);
				}	
				v.setEnabled(true);					
			}
		});
    }
    
    /**
     * Same pattern for Tuesday: the tue ids, mONOFF_TUE, and index TUE.
     */
    private void Tuesday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.tueday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_TUE, findViewById(R.id.tue_off_cover), findViewById(R.id.tue_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, TUE);
				}
				v.setEnabled(true);
			}
		});	
		
		LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.tue_detail);
		_sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, TUE);
				}
				v.setEnabled(true);					
			}
		});
    }
    
    /**
     * Same pattern for Monday: the mon ids, mONOFF_MON, and index MON.
     */
    private void Monday(){
    	LinearLayout _layout = (LinearLayout)findViewById(R.id.monday);
		_layout.setEnabled(true);
		checkScheduleSwitch(mONOFF_MON, findViewById(R.id.mon_off_cover), findViewById(R.id.mon_txt));
		_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, MON);
				}
				v.setEnabled(true);
			}
		});
		
		LinearLayout _sun_detail = (LinearLayout)findViewById(R.id.mon_detail);
		_sun_detail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if(_controll!=null){
					_controll.goOnePage(MainLayout.page_enum.schedule_settting, MON);
				}		
				v.setEnabled(true);			
			}
		});		
    }
    
    /**
     * Hides or shows the cover and sets the label's alpha while keeping its RGB. txt_view must be
     * a TextView, or the casts throw. Because the alpha byte is cleared first, repeated calls set
     * the alpha instead of accumulating changes.
     */
    private void checkScheduleSwitch(boolean sch_switch, View coverview, View txt_view){
		if(sch_switch){
			coverview.setVisibility(View.GONE);
			int _color = ((TextView)txt_view).getCurrentTextColor();
			// Masking clears the alpha byte, e.g. 0x80336699 becomes 0x00336699.
			_color = _color & 0x00FFFFFF;
			// Subtracting 0x01000000 from 0x00336699 wraps in two's complement to 0xFF336699,
			// giving a fully opaque label.
			_color -= 0x01000000;
			((TextView)txt_view).setTextColor(_color);
		}else{
			coverview.setVisibility(View.VISIBLE);
			int _color = ((TextView)txt_view).getCurrentTextColor();
			_color = _color & 0x00FFFFFF;
			// Adding 0x77000000 gives 0x77336699, a semi-transparent label that matches the
			// visible cover.
			_color += 0x77000000;
			((TextView)txt_view).setTextColor(_color);
		}
	}
    
    
    /**
     * Does nothing if a dialog is already showing. A dialog opened here gets no cancel listener,
     * so initWaitting is left untouched.
     */
    private void showWaittingDialog(){
		if(mWaittingDialog!=null && mWaittingDialog.isShowing()){
			return;
		}
		mWaittingDialog = new OwnUpdatingDialog(getContext());
		mWaittingDialog.show();
	}
	
	/**
	 * cancel() rather than dismiss(), so the init dialog's cancel listener also runs and clears
	 * the pending timer.
	 */
	public void closeWaitingDialog(){
		if(mWaittingDialog!=null && mWaittingDialog.isShowing()){
			mWaittingDialog.cancel();
		}
	}
    
    /**
     * Called when new schedule data is available: closes any waiting dialog, refreshes the cached
     * flags, reapplies each day's cover and label colour, then has every schedule bar reload its
     * data.
     */
    public void updateScheduleList(){
    	closeWaitingDialog();
		// Must run before the checkScheduleSwitch calls, or the covers would reflect the old
		// flags.
		initData();
	    checkScheduleSwitch(mONOFF_MON, findViewById(R.id.mon_off_cover), findViewById(R.id.mon_txt));
	    checkScheduleSwitch(mONOFF_TUE, findViewById(R.id.tue_off_cover), findViewById(R.id.tue_txt));
	    checkScheduleSwitch(mONOFF_WED, findViewById(R.id.wed_off_cover), findViewById(R.id.wed_txt));
	    checkScheduleSwitch(mONOFF_THU, findViewById(R.id.thu_off_cover), findViewById(R.id.thu_txt));
	    checkScheduleSwitch(mONOFF_FRI, findViewById(R.id.fri_off_cover), findViewById(R.id.fri_txt));
	    checkScheduleSwitch(mONOFF_SAT, findViewById(R.id.sat_off_cover), findViewById(R.id.sat_txt));
	    checkScheduleSwitch(mONOFF_SUN, findViewById(R.id.sun_off_cover), findViewById(R.id.sun_txt));
	    // Each bar is looked up by id and refreshed only when found; _the_schedule_bar holds the
	    // Tuesday bar.
	    ScheduleBar _sun_schedule_bar = (ScheduleBar)findViewById(R.id.sun_schedule_bar);
    	ScheduleBar _mon_schedule_bar = (ScheduleBar)findViewById(R.id.mon_schedule_bar);
    	ScheduleBar _thu_schedule_bar = (ScheduleBar)findViewById(R.id.thu_schedule_bar);
    	ScheduleBar _wed_schedule_bar = (ScheduleBar)findViewById(R.id.wed_schedule_bar);
    	ScheduleBar _the_schedule_bar = (ScheduleBar)findViewById(R.id.tue_schedule_bar);
    	ScheduleBar _fri_schedule_bar = (ScheduleBar)findViewById(R.id.fri_schedule_bar);
    	ScheduleBar _sat_schedule_bar = (ScheduleBar)findViewById(R.id.sat_schedule_bar);
    	if(_sun_schedule_bar != null){
    		_sun_schedule_bar.initData();
    	}
    	if(_mon_schedule_bar != null){
    		_mon_schedule_bar.initData();
    	}
    	if(_thu_schedule_bar != null){
    		_thu_schedule_bar.initData();
    	}
    	if(_wed_schedule_bar != null){
    		_wed_schedule_bar.initData();
    	}
    	if(_the_schedule_bar != null){
    		_the_schedule_bar.initData();
    	}
    	if(_fri_schedule_bar != null){
    		_fri_schedule_bar.initData();
    	}
    	if(_sat_schedule_bar != null){
    		_sat_schedule_bar.initData();
    	}	    
    }
    
    /**
     * Shows the waiting dialog and queues a get_control_rules job for the current plug; nothing
     * happens if the worker is null. No timeout is posted on this path, so the dialog stays until
     * updateScheduleList or closeWaitingDialog runs.
     */
    public void doUpdateSchedule(){
    	PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if(_work != null){
			showWaittingDialog();
			_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 1, PlugWorkerObj.plug_work_item.get_control_rules));
		}
    }
    
    
    /**
     * Delayed close for the init-time wait, posted by init and removed by the init dialog's cancel
     * listener.
     */
    private Runnable closeInitWaittingRun = new Runnable() {
		
		@Override
		public void run() {
			// Checking the flag means that once the wait has been cancelled, the timer leaves the
			// current dialog alone.
			if(initWaitting){
				initWaitting = false;
				if(mWaittingDialog!=null && mWaittingDialog.isShowing()){
					mWaittingDialog.cancel();
				}		
			}
			
		}
	};
}
