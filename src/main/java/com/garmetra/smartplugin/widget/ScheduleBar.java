/*
 * Draws one weekday's power schedule as a horizontal bar and, when tapped, shows that day's on/off
 * periods in a dialog. Each layout pass reads the view's size, picks the weekday from the view's
 * own id and schedules initData 800 ms later. initData loads the day's per-minute values on a
 * worker thread, publishes them through the volatile fields and requests a redraw, which onDraw
 * picks up. onClick groups runs of equal minute values into time ranges and passes them to
 * showDialog, which fills the dialog once it is shown.
 */
package com.garmetra.smartplugin.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.layout.ScheduleListAdapter;
import com.garmetra.smartplugin.layout.ScheduleListData;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleBar extends View implements View.OnClickListener {

	/**
	 * Shared by the grid drawing and the bar drawing, so each draw step sets its own color and
	 * stroke width first.
	 */
	private Paint mPaint = new Paint();
	
	private Bitmap mDrawBitmap;
	
	private Bitmap mBackgournd;
	
    /**
     * Stays null until the bitmaps are created, so onDraw makes them and draws the grid only once.
     */
    private Canvas mDrawCanvas;
    
    private int mWidth;

    private int mHeight;
    
    /**
     * False while a load is running, so onDraw shows a plain off-colored bar until the values are
     * published.
     */
    private volatile boolean dataAlready = false;
    
    /**
     * Index into the schedule's seven day lists, where 0 is Sunday and 6 is Saturday; set in
     * onLayout.
     */
    private int mDay;
    
    private volatile boolean mScheduleSwitch;
    
    /**
     * Holds one entry per minute of the day (up to 1440), where 0 means off and any other value
     * means on.
     */
    private volatile ArrayList<Integer> mScheduleArray;
    
    /**
     * Kept as a field because the onShow callback reads the view that was inflated last.
     */
    private View DialogView;
    
    private PlugInformation mPlug;
    
    private Thread mThread;
    
    /**
     * Made with no Looper argument, so it posts to the thread that built the view.
     */
    private Handler mHandler = new Handler();
    
    private Runnable mRunning = new Runnable() {
		@Override
		public void run() {
			initData();
		}
	};
    
	public ScheduleBar(Context context) {
		super(context);
	}

	public ScheduleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each call starts a new thread. An early return still reaches the finally block, so the view
	 * is redrawn with whatever data was published before.
	 */
	public void initData(){
		
		mThread = new Thread(){
			@Override
			public void run() {
				dataAlready = false;
				try{
					mPlug = ConstantClass.getPlugInformation();
					
					if( mPlug == null ) return;
					
					ScheduleDataSet _schedule = mPlug.getScheduleData();
					
					if (_schedule == null)
						return;
					
					if( _schedule.getScheduleList() == null ) return;
					
					// Fewer than seven lists means the mDay index could be out of range, so the
					// old values are kept.
					if( _schedule.getScheduleList().size() < 7 ) return;
					
					mScheduleSwitch = _schedule.getOneDayOnOff(mDay);
					
					ArrayList<Integer> _daylist = _schedule.getScheduleList().get(mDay);
					// filled before it is shown, so a draw or tap never sees it half done
					ArrayList<Integer> _array = new ArrayList<Integer>();
					for( Integer _day : _daylist )
						_array.add(_day);
					mScheduleArray = _array;
					
				}catch(Exception e){
					
				}finally{
					// Set even after a failure, so onDraw stops showing the loading bar and draws
					// the last published list if there is one.
					dataAlready = true;
					postInvalidate();
				}
			}
			
		};
		mThread.start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// One quarter of the width spaces the five grid lines at 0, W/4, W/2, 3W/4 and W.
		int _partofW = mWidth / 4;
		
        if (mDrawCanvas == null) {
        	
       		try{
       			
       			mBackgournd = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
       			
				mDrawBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);

				mDrawCanvas = new Canvas(mDrawBitmap);

			}catch( OutOfMemoryError e){
   				// The draw is skipped; the canvas is still null, so the next onDraw tries to
   				// create the bitmaps again.
   				return;
   			}
			Canvas tmpCanvas = new Canvas(mBackgournd);

			mPaint.setColor(Color.parseColor("#b0b0b0"));
			mPaint.setStrokeWidth(1);

			for (int count = 0; count < 5; count++) {

				int _starX = count * _partofW;

				// The lines at the two edges move one pixel inward so they stay inside the bitmap.
				if (_starX == 0)
					_starX = 1;
				else if (_starX == mWidth)
					_starX--;

				tmpCanvas.drawLine(_starX, 0, _starX, mHeight, mPaint);
			}
		}
        
		if( dataAlready && mScheduleArray != null ){
			mPaint.setStrokeWidth(mHeight/5);
			
			// Minutes per pixel column. For example, a width of 360 gives 4, so column 100 shows
			// minute 400.
			float _rate = 1440f/mWidth;
			
			// initData replaces the list instead of changing it, so this lock only guards against
			// a swap from onClick.
			synchronized (mScheduleArray) {
				if( mScheduleArray.size() < 1 )
					return;
			
				// Columns 0 to W-2 each draw a one-pixel segment to the next column, so the
				// segments cover the full width.
				for( int count=0; count<mWidth-1; count++ ){
					
					int index = (int)(count * _rate);
					
					// Clamps to the last entry when the list has fewer than 1440 minutes.
					if( index > mScheduleArray.size() -1 )
						index = mScheduleArray.size() -1;
					
					int value = 0;
					try{
					value = mScheduleArray.get(index);
					}catch( ArrayIndexOutOfBoundsException e ){
						
					}
					
					if( value == 0 )
						mPaint.setColor(Color.parseColor("#939498"));
					else
						mPaint.setColor(Color.parseColor("#f6931e"));
					
					// The stroke is a fifth of the height and centered vertically. For example, a
					// height of 50 gives a 10 px bar at y = 25.
					mDrawCanvas.drawLine(count, mHeight/2, count+1, mHeight/2, mPaint);
				}
			}
			
			canvas.drawBitmap(mBackgournd, 0,0, null);
			canvas.drawBitmap(mDrawBitmap, 0,0, null);
		}else{
			
			// With no data yet, a single off-colored bar spans the whole width.
			mPaint.setStrokeWidth(mHeight/5);
			mPaint.setColor(Color.parseColor("#939498"));
			
			canvas.drawBitmap(mBackgournd, 0,0, null);
			canvas.drawLine(0, mHeight/2, mWidth, mHeight/2, mPaint);
		}
	}
	
	// One "off" entry for every minute of the day
	private ArrayList<Integer> nullSchedule(){
		ArrayList<Integer> _list = new ArrayList<Integer>();
		
		for( int count=0; count<1440; count++ )
			_list.add(0);
		
		return _list;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		mWidth	= getWidth();
		mHeight	= getHeight();
		
		// A View's findViewById matches its own id, so the bar's id selects the day. Any other id
		// falls through to Saturday.
		if( findViewById(R.id.sun_schedule_bar)!= null )
			mDay = 0;
		else if( findViewById(R.id.mon_schedule_bar)!= null ) 
			mDay = 1;
		else if( findViewById(R.id.tue_schedule_bar)!= null )
			mDay = 2;
		else if( findViewById(R.id.wed_schedule_bar)!= null )
			mDay = 3;
		else if( findViewById(R.id.thu_schedule_bar)!= null )
			mDay = 4;
		else if( findViewById(R.id.fri_schedule_bar)!= null )
			mDay = 5;
		else
			mDay = 6;
			
		// Every layout pass schedules another reload.
		mHandler.postDelayed(mRunning, 800);
		
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		// Before any data has loaded, or with an empty day, a tap shows an all-off day.
		if( mScheduleArray == null || mScheduleArray.isEmpty() ) mScheduleArray = nullSchedule(); 
			
		int _pre_value = 0 ;
		long _start_time = 0;
		long _end_time;
		long _long;
		
		_long = 0;
		// Minute 0 opens the first run, so counting starts at 1.
		_pre_value = mScheduleArray.get(0);
		_long++;
		
		SimpleDateFormat _simple = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
		
		ArrayList<ScheduleListData> _list = new ArrayList<ScheduleListData>();
		
		// When the day's schedule is off, the list stays empty and the dialog shows the disabled
		// message instead.
		if( mScheduleSwitch ){
			boolean _power;

			if (_pre_value == 0)
				_power = false;
			else
				_power = true;

			// Power starts from minute 0's value and then flips at each change, so the states
			// alternate between ranges.
			for( int count=1; count<mScheduleArray.size(); count++ ){
				
				int _current_value = mScheduleArray.get(count);
				
				// The last index always closes the current run, because no later change would
				// close it.
				if( _current_value == _pre_value && count != mScheduleArray.size()-1 ){
					_long++;
				}else{
					
					// Start and end are minutes from midnight. The end is exclusive, so the shown
					// end time is moved back one minute.
					_end_time = _start_time + _long;
					
					String _msg = ""; 
					boolean isLastone = false;
					int _s_h	= (int)(_start_time/60);
					int _s_m	= (int)(_start_time%60);
					int _e_h	= (int)(_end_time	/60);
					int _e_m	= (int)(_end_time	%60);
					
					// For example, a run covering minutes 0 to 479 ends at 480 (08:00), which is
					// shown as 07:59:59.
					if( _e_m == 0 ){
						_e_h--;
						_e_m = 59;
					} else if (_e_m == 59 && _e_h == 23) {
						
						// A run that ends at 23:59 includes the last minute unless that minute
						// differs from the one before it. In that case this run ends at 23:58:59,
						// and the last minute gets its own range with the flipped state.
						if (!mScheduleArray.get(mScheduleArray.size() - 1).equals(mScheduleArray
								.get(mScheduleArray.size() - 2))) {
							isLastone = true;
							_e_m--;					
						}
					}
					else 
						_e_m--;
										
					Calendar cal = Calendar.getInstance();
					
					cal.set(Calendar.HOUR_OF_DAY, _s_h);
					cal.set(Calendar.MINUTE, _s_m);
					cal.set(Calendar.SECOND, 0);
					Date _start_date = new Date(cal.getTimeInMillis());
					_msg = _msg + _simple.format(_start_date);
					_msg = _msg + " ~ ";
					cal.set(Calendar.HOUR_OF_DAY, _e_h);
					cal.set(Calendar.MINUTE, _e_m);
					cal.set(Calendar.SECOND, 59);
					Date _end_date = new Date(cal.getTimeInMillis());
					_msg = _msg + _simple.format(_end_date);
					
					_start_time = _end_time;
					_pre_value = _current_value;
					_long = 1;
					
					ScheduleListData _schedule_data = new ScheduleListData(_msg, _power);
					
					_list.add( _schedule_data );
					
					if( !_power )
						_power = true;
					else
						_power = false;
					
					if (isLastone) {
						ScheduleListData _schedule_data1 = new ScheduleListData(
								"23:59:00 ~ 23:59:59", _power);
						_list.add(_schedule_data1);
					}

				}
			}
		}
		
		showDialog(_list, mScheduleSwitch);
	}
	
	/**
	 * The status argument is not read. onShow checks mScheduleSwitch again when the dialog
	 * appears.
	 */
	private void showDialog(final ArrayList<ScheduleListData> _list, boolean status){
		
		final OwnDialog _dialog = new OwnDialog(	getContext(),
													R.style.MyDialog1,
													OwnDialog.dialog_type.alert);
		
		LayoutInflater factory = LayoutInflater.from(getContext());

		if( SmartPlugInActivity.isTablet(getContext()) )
			DialogView = factory.inflate( R.layout.own_dialog_schedule_list_table, null);
		else
			DialogView = factory.inflate( R.layout.own_dialog_schedule_list, null);
		
		// The dialog content is the screen width minus 50 px wide and 31.4% of the screen height
		// tall.
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(	SmartPlugInActivity.getWidth()-50,
																		(int)((double)SmartPlugInActivity.getHeight()*0.314));
			
		_dialog.setContentView(DialogView, parm);
		
		Window window = _dialog.getWindow();
		
		window.setWindowAnimations(R.style.dialogWindowAnim);
		
		WindowManager.LayoutParams wl = window.getAttributes();
		
		// A y of the full screen height pushes the window toward the bottom edge.
		wl.x = -50;
		wl.y = SmartPlugInActivity.getHeight();
		
		_dialog.onWindowAttributesChanged(wl);
		
		_dialog.setCanceledOnTouchOutside(true);
		
		_dialog.setCancelable(true);
		
		_dialog.setOnShowListener(new DialogInterface.OnShowListener(){

			@Override
			public void onShow(DialogInterface arg0) {
				
				// The views are looked up only once the dialog is showing, so they exist in the
				// attached content.
				ListView _schedule_list = (ListView)DialogView.findViewById(R.id.schedule_list);
				TextView _sch_info		= (TextView)DialogView.findViewById(R.id.schedule_error_msg);
				
				if( mScheduleSwitch ){
					
					_sch_info.setVisibility(View.GONE);
					_schedule_list.setVisibility(View.VISIBLE);
					
					_schedule_list.setAdapter(new ScheduleListAdapter(	getContext(),
																		0,
																		_list,
																		ScheduleListAdapter.style.style1));
				}else{
					_schedule_list.setVisibility(View.GONE);
					_sch_info.setVisibility(View.VISIBLE);
					
					_sch_info.setText(R.string.schedule_disable);
				}
				
				// Uses the same day indices as onLayout, with Saturday as the default.
				switch( mDay ){
				
				case	0:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.sunday_schedule));
					break;
				case 	1:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.monday_schedule));
					break;
				case	2:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.tuesday_schedule));
					break;
				case	3:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.wednesday_schedule));
					break;
				case	4:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.thursday_schedule));
					break;
				case	5:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.friday_schedule));
					break;
				default:
					((TextView)DialogView.findViewById(R.id.schedule_tittle)).setText(getResources().getString(R.string.saturday_schedule));
				}
				
			}
			
		});
		
		_dialog.show();
	}
}
