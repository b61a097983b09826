/*
 * Renders one day's schedule rules as list rows and wires each row's controls to match the
 * schedule page's current list mode. Each row caches its inflated view in a per-position
 * ScheduleView holder in mViewList, which also tracks whether that row's delete-confirm panel is
 * slid out; touches on settings or delete first close any open panel. A toggle, delete or merge
 * copies the plug's schedule set, edits this day in the copy, stores the copy back on the plug and
 * passes a job to PlugWorkerObj while a waiting dialog is shown. Enabling a rule that touches or
 * overlaps other enabled rules goes through a merge dialog instead of being sent directly.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.ScheduleInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lists one day's schedule rules. In edit mode each row has settings and delete controls;
 * otherwise it has an on/off toggle.
 */
public class ScheduleSettingListAdapter extends ArrayAdapter<ScheduleInformation>{
	/**
	 * The same list the superclass was given, read directly by getCount, getItem and getView.
	 */
	private ArrayList<ScheduleInformation> mData;
	/**
	 * One holder per row position; getView fills it in, and the panel state stored here drives
	 * isAnyViewFocus and closeConfirmDeleteView.
	 */
	private ArrayList<ScheduleView> mViewList = new ArrayList<ScheduleSettingListAdapter.ScheduleView>();
	private Context mC;
	private LayoutInflater mInflater;
	/**
	 * Width and left of the confirm panel, measured once after layout; they stay -1 until then,
	 * and the scroll methods compare the settings panel's left edge against them to skip a slide
	 * that is already done.
	 */
	private int mSettingsViewWidth = -1;
	private int mSettingsViewX = -1;
	/**
	 * Rows are drawn white only when this and the rule's own enable flag are both true; set
	 * through ScheduleEnable and ScheduleDisable.
	 */
	private boolean isMainSwithEnable;
	private OwnWaittingDialog mWaittingDialog;
	/**
	 * Vertical bounds of the confirm panel, recorded just before a row's panel is slid open and
	 * returned by FocusViewTop and FocusViewBottom.
	 */
	private float FocuseTop;
	private float FocuseBottom;
	/**
	 * Row position of the last rule whose removal was requested, set on the removal thread.
	 */
	private int mDeleteScheduleIdex;
    /**
     * Content view of the merge dialog, looked up again inside its show listener to fill the text
     * and buttons.
     */
    private View mDialogView;
	/**
	 * Below 1, the toggle is greyed and only shows an alert instead of changing the rule.
	 */
	private int mPlugVersion;
	/**
	 * Day whose rules are listed; passed to every schedule set call and to the detail page.
	 */
	private int mDay;
	
	/**
	 * The list is passed to the superclass and kept in mData, so both refer to the same rules.
	 */
	public ScheduleSettingListAdapter(Context context, int textViewResourceId,
            ArrayList<ScheduleInformation> objects,int version,int day) {
        super(context, textViewResourceId, objects);
        mC = context;
        mData = objects;
        mInflater = (LayoutInflater) mC.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mPlugVersion = version;
        
        mDay = day;
	}
	
	/**
	 * Resets the holders to one view-less, closed holder per rule, so the next getView inflates
	 * fresh rows; for example three rules give three holders with null views.
	 */
	public void clearViewList(){
		mViewList.clear();
		
		if(mData != null){
			for(int index=0;index<mData.size();index++){
				mViewList.add(new ScheduleView(null, false));
			}
		}
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public ScheduleInformation getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = null;
		ScheduleView _schViewObj = null;
		
		// The cached view for this position is reused instead of convertView; positions past the
		// holder list always get a fresh inflation.
		if(position<mViewList.size()){
			try{
				_schViewObj = mViewList.get(position);
			}catch(IndexOutOfBoundsException execption){}
			
			itemView = _schViewObj.getView();
			
			if(itemView == null){
				if(SmartPlugInActivity.isTablet(mC))
					itemView = mInflater.inflate(R.layout.schedule_setting_list_content_table, null);
				else
					itemView = mInflater.inflate(R.layout.schedule_setting_list_content, null);
			}
		}else{
			if(SmartPlugInActivity.isTablet(mC))
				itemView = mInflater.inflate(R.layout.schedule_setting_list_content_table, null);
			else
				itemView = mInflater.inflate(R.layout.schedule_setting_list_content, null);
		}
		
		final ScheduleInformation info = mData.get(position);
		
		final long _start_time = info.getStartTime();
		final long _end_time = info.getEndTime();
		// The rule's own index, used to find the same rule inside the copied schedule set when
		// toggling.
		final int _position = info.getIndex();
		final boolean _enable = info.getRuleEnable();
		final View _settings = itemView.findViewById(R.id.schedule_settings);
		final View _delete_confirm = itemView.findViewById(R.id.confirm_delete_schedule);
		ImageButton _schedule_onoff = (ImageButton)itemView.findViewById(R.id.schedule_onoff);
		final ImageButton _schedule_delete = (ImageButton)itemView.findViewById(R.id.delete_schedule);
		TextView _schedule_start = (TextView)itemView.findViewById(R.id.schedule_start);
		TextView _schedule_end = (TextView)itemView.findViewById(R.id.schedule_end);
		
		// Edit mode shows the settings area and delete controls and hides the toggle; any other
		// mode does the reverse and disables the row itself.
		if(PlugScheduleSettingPage.getListMode() == PlugScheduleSettingPage.EDIT){
			itemView.setEnabled(true);
			_delete_confirm.setVisibility(View.VISIBLE);
			_schedule_delete.setVisibility(View.VISIBLE);
			_schedule_delete.setEnabled(true);
			_settings.setVisibility(View.VISIBLE);
			_schedule_onoff.setVisibility(View.GONE);
			_schedule_onoff.setEnabled(false);
		}else{
			itemView.setEnabled(false);
			_settings.setVisibility(View.GONE);
			_delete_confirm.setVisibility(View.GONE);
			_schedule_delete.setVisibility(View.GONE);
			_schedule_delete.setEnabled(false);
			_schedule_onoff.setVisibility(View.VISIBLE);
			_schedule_onoff.setEnabled(true);
		}
		
		String _startS = mC.getString(R.string.start_time) + " ";
		String _endS = mC.getString(R.string.end_time) + " ";
		
		SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
		_schedule_start.setText(_startS+_simple.format(new Date(_start_time)));
		
		// an end time of midnight is shown as the end of the day
		Calendar _enddate = Calendar.getInstance();
		_enddate.setTimeInMillis(_end_time);
		// Example: an end of 00:00 is shown as "24:00", while an end of 17:30 is shown as "17:30".
		if( _enddate.get(Calendar.HOUR_OF_DAY) == 0 && _enddate.get(Calendar.MINUTE) == 0 )
			_schedule_end.setText(_endS+"24:00");
		else
			_schedule_end.setText(_endS+_simple.format(new Date(_end_time)));
		
		if(PlugScheduleSettingPage.getListMode() == PlugScheduleSettingPage.EDIT){
			// Only ACTION_DOWN is consumed; if any row's delete panel is open the touch just
			// closes it, otherwise it opens the detail page for this rule in edit mode.
			_settings.setOnTouchListener(new View.OnTouchListener(){
	
				@Override
				public boolean onTouch(View buttonview, MotionEvent event) {
					boolean result;
					
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						if(isAnyViewFocus()>=0)
							closeConfirmDeleteView();
						else{
							// The view stays disabled only for the duration of the synchronous
							// page switch.
							buttonview.setEnabled(false);
							MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
		
							if(_controll != null){
								closeConfirmDeleteView();
								_controll.goOnePage(MainLayout.page_enum.schedule_settting_detail, info, PlugScheduleSettingPage.EDIT, mDay);
							}
							buttonview.setEnabled(true);
						}
						
						result = true;
					}else
						result = false;
					
					return result;
					
				}
				
			});
			
			// The listener removes itself on the first layout with a non-zero size, so the
			// measured width and left are taken once.
			ViewTreeObserver vto = _delete_confirm.getViewTreeObserver();
			vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
	
				@Override
				public void onGlobalLayout() {
					if( _delete_confirm.getWidth() != 0 && _delete_confirm.getHeight() != 0 ){
						mSettingsViewWidth = _delete_confirm.getWidth();
						mSettingsViewX = _delete_confirm.getLeft();
						
						ViewTreeObserver obs = _delete_confirm.getViewTreeObserver();
						obs.removeGlobalOnLayoutListener( this );
					}
				}
				
			});
			
			// On ACTION_UP any open panel is closed first; this row's panel is then toggled only
			// if it was not the one just closed, so tapping the open row's delete button only
			// closes it. Returning false lets the touch continue to normal handling.
			_schedule_delete.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View buttonview, MotionEvent event) {
					
					if(event.getAction() == MotionEvent.ACTION_UP){
						int openView = isAnyViewFocus();
						
						if(openView>=0)
							closeConfirmDeleteView();
	
						if(openView != position){
							ScheduleView obj;
							try {
								obj = mViewList.get(position);
								
								boolean isScrollRight = obj.isDeleteConfirmShowing();
								
								// Bounds are recorded only when the panel is about to open, not
								// when it closes.
								if(!isScrollRight) {
									FocuseBottom = _delete_confirm.getBottom();
		    	            		FocuseTop = _delete_confirm.getTop() ;
								}
								
								obj.doScrollAnimation();
							} catch (IndexOutOfBoundsException e) {
							} catch (NullPointerException e ) {
							}
						}
					}
					
					return false;
				}
			});
			
			_delete_confirm.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View buttonview) {
					buttonview.setEnabled(false);
					showWaittingDialog();
					
					// Removal runs on a new thread while the waiting dialog stays up.
					new Thread(){
						@Override
						public void run() {
							mDeleteScheduleIdex = position;
							sendRemoveOneRule(info);
						}
					}.start();
					
					buttonview.setEnabled(true);
				}
				
			});
		} else {
		
			// The image reflects the rule's stored enable flag.
			if(_enable )
				_schedule_onoff.setImageResource(R.drawable.on);
			else
				_schedule_onoff.setImageResource(R.drawable.off);
	
			_schedule_onoff.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View _view) {
					_view.setEnabled(false);
					PlugInformation _plug = ConstantClass.getPlugInformation();
					if(_plug != null) {
						// Edits go into a copy of the plug's schedule set; the plug sees them only
						// once setScheduleData is called.
						ScheduleDataSet _sch = _plug.getScheduleData().copy();
						
						if(_sch != null) {
							ScheduleInformation _update_info = _sch.getOneRule(mDay).get(_position);
							
							boolean _power = !_update_info.getRuleEnable();
							
							// Turning a rule off is sent right away; turning it on is sent here
							// only when no other enabled rule touches or overlaps it, otherwise
							// isOverlappingRule shows the merge dialog and this branch sends
							// nothing.
							if(!_power) {
								_update_info.setRuleEnable(_power);
								_sch.coverOneOfRules(mDay,_update_info);
								_sch.mergeRuleToList(mDay);
								// Every path here that sends a schedule job first calls
								// setModifyDay(mDay, 0) and mergeRuleToList(mDay) on the set.
								_sch.setModifyDay(mDay, 0);
								_plug.setScheduleData(_sch);
								PlugWorkerObj _work = PlugWorkerObj.getClassObj();
								if(_work != null) {
									showWaittingDialog();
									PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_plug, 1,PlugWorkerObj.plug_work_item.setup_schedule_detail));
								}
							}else{
								if( !isOverlappingRule(_plug,_sch,_update_info,_position) ){
									_update_info.setRuleEnable(_power);
									_sch.coverOneOfRules(mDay,_update_info);
									_sch.mergeRuleToList(mDay);
									_sch.setModifyDay(mDay, 0);
									_plug.setScheduleData(_sch);
									PlugWorkerObj _work = PlugWorkerObj.getClassObj();
									if(_work != null) {
										showWaittingDialog();
										PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_plug, 1,PlugWorkerObj.plug_work_item.setup_schedule_detail));
									}
								}
							}
						}
					}
					_view.setEnabled(true);
				}
				
			});
		}
		
		// Runs after the mode-specific wiring, so for version below 1 it replaces the toggle's
		// image and click listener in either mode.
		if(mPlugVersion<1) {
			_schedule_onoff.setImageResource(R.drawable.on_grayblue);
			_schedule_onoff.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					view.setEnabled(false);
					new OwnAlertDialog(getContext(),getContext().getString(R.string.doesnt_support_rule_swith)).show();
					view.setEnabled(true);
				}
				
			});
		}
		
		// A row is white with black text only when its rule and the main switch are both enabled;
		// otherwise it is grey #d5d5d5 with gray text.
		if(_enable && isMainSwithEnable){
			itemView.setBackgroundColor(Color.WHITE);
			_settings.setBackgroundColor(Color.WHITE);
			_schedule_start.setTextColor(Color.BLACK);
			_schedule_end.setTextColor(Color.BLACK);
		}else{
			itemView.setBackgroundColor(Color.parseColor("#d5d5d5"));
			_settings.setBackgroundColor(Color.parseColor("#d5d5d5"));
			_schedule_start.setTextColor(mC.getResources().getColor(R.color.my_gray));
			_schedule_end.setTextColor(mC.getResources().getColor(R.color.my_gray));
		}
		
		// Stores the view back into the holder list; if the position is past its end, set throws
		// and the holder is appended instead, e.g. an empty list at position 0 gains its first
		// holder.
		try{
			if(_schViewObj != null){
				if(itemView != null)
					_schViewObj.setView(itemView);
				
				mViewList.set(position, _schViewObj);
			}else
				mViewList.set(position, new ScheduleView(itemView, false));
		}catch(IndexOutOfBoundsException eexception){
			mViewList.add(new ScheduleView(itemView, false));
		}
		
		return itemView;
	}
	
	/**
	 * Slides back every row whose panel is open and returns true if at least one was.
	 */
	public boolean closeConfirmDeleteView(){
		boolean result;
		
		if(mViewList == null)
			result = false;
		else{
			int count;
			result = false;
			
			for(count=0;count<mViewList.size();count++){
				ScheduleView schduleview = mViewList.get(count);
				if(schduleview.isDeleteConfirmShowing()){
					schduleview.doScrollAnimation();
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A new dialog is created and shown only when none is showing, so repeated calls do not stack
	 * dialogs.
	 */
	private void showWaittingDialog(){
		
		if( mWaittingDialog == null || !mWaittingDialog.isShowing() ) {
			mWaittingDialog = new OwnWaittingDialog(getContext());
            
            mWaittingDialog.show();
		}
		
	}
	
	public void closeWaitingDialog() {
		
		if( mWaittingDialog != null && mWaittingDialog.isShowing() )
			mWaittingDialog.cancel();
        
	}
	
	/**
	 * Compares the given rule with every other rule of the day in the passed set, skipping its own
	 * index, as minutes since midnight with a 00:00 end counted as 1440. Enabled rules that touch
	 * or overlap it go to the delete list and widen a merged span; the rest are kept. Example:
	 * given 09:00–10:00 and an enabled 10:00–12:00, new start 540 is at most 600 and new end 600
	 * equals start 600, so they match and merge to 09:00–12:00.
	 */
	private boolean isOverlappingRule(final PlugInformation plug,final ScheduleDataSet scheduleData,ScheduleInformation info,int position) {
		boolean result;
		
		if(scheduleData == null)
			result = false;
		else {
			ArrayList<ScheduleInformation> _list = scheduleData.getOneRule(mDay);
			
			if(_list == null)
				result = false;
			else {
				ArrayList<ScheduleInformation> _new_list = new ArrayList<ScheduleInformation>();
				ArrayList<ScheduleInformation> _del_list = new ArrayList<ScheduleInformation>();
				
				Calendar _c = Calendar.getInstance();
				
				_c.setTimeInMillis(info.getStartTime());
	    		int _startHours = _c.get(Calendar.HOUR_OF_DAY); 
	    		int _startMins = _c.get(Calendar.MINUTE);
	    		
	    		_c.setTimeInMillis(info.getEndTime());
	    		int _endHours = _c.get(Calendar.HOUR_OF_DAY); 
	    		int _endMins = _c.get(Calendar.MINUTE);
	    		
	    		// Placeholder times are overwritten on each match; the given rule itself is in
	    		// neither list and is replaced by this merged rule.
	    		final ScheduleInformation _new_info = new ScheduleInformation(0L,0L,true);
	    		
	    		boolean showDialog = false;
	    		
	    		for(int index=0;index<_list.size();index++) {
	    			if(position == index)
	    				continue;
	    			
					ScheduleInformation _info = _list.get(index);
					
					_c.setTimeInMillis(_info.getStartTime());
		    		int _startH = _c.get(Calendar.HOUR_OF_DAY); 
		    		int _startM = _c.get(Calendar.MINUTE);
		    		
		    		_c.setTimeInMillis(_info.getEndTime());
		    		int _endH = _c.get(Calendar.HOUR_OF_DAY); 
		    		int _endM = _c.get(Calendar.MINUTE);
		    		
		    		int _start_time = _startH * 60 + _startM;
		    		int _end_time = _endH * 60 + _endM;
		    		
		    		if( _end_time == 0 ) {
		    			_end_time = 24 * 60;
		    		}
		    		
		    		// Recomputed on each pass because the span grows after every match, so later
		    		// rules are compared against the merged span.
		    		int _new_start_time = _startHours * 60 + _startMins;
		    		int _new_end_time = _endHours * 60 + _endMins;
		    		if( _new_end_time == 0 ) {
		    			_new_end_time = 24 * 60;
		    		}
		    		
		    		// enabled rules touching or overlapping the given rule are merged into one
		    		if(((_new_start_time <= _start_time && (( _new_end_time < _end_time &&  _new_end_time > _start_time ) || _new_end_time == _end_time || _new_end_time == _start_time)) 
		    			|| (_new_start_time > _start_time && _new_start_time < _end_time && (_new_end_time >= _end_time || (_new_end_time < _end_time && _new_end_time > _start_time)))
		    			|| (( _new_start_time == _end_time || _new_start_time <= _start_time ) && 
		    			_new_end_time > _end_time)) && _info.getRuleEnable() ) {
		    		
		    			_del_list.add(_info);
		    			
		    			int _new_s_h,_new_s_m,_new_e_h,_new_e_m;
		    			
			    		if(_startHours > _startH) {
			    			_new_s_h = _startH;
			    			_new_s_m = _startM;
			    			
			    		} else if(_startHours == _startH) {
			    			_new_s_h = _startHours;
			    			_new_s_m = (_startM < _startMins) ? _startM:_startMins;
			    			
			    		} else {
			    			_new_s_h = _startHours;
			    			_new_s_m = _startMins;
			    		}
			    		
			    		// If either end is 00:00 the merged end becomes 24:00 (1440 minutes), the
			    		// latest possible end.
			    		if( (_endHours == 0 && _endMins == 0) || (_endH == 0 && _endM == 0) ) {
			    			_new_e_h = 24;
			    			_new_e_m = 0;
			    		}else if(_endHours < _endH) { 
			    			_new_e_h = _endH;
			    			_new_e_m = _endM;
			    		} else if(_endHours == _endH) {
			    			_new_e_h = _endHours;
			    			_new_e_m = (_endM > _endMins) ? _endM:_endMins;
			    		} else {
			    			_new_e_h = _endHours;
			    			_new_e_m = _endMins;
			    		}
			    			
			    		_new_info.setStartTime(getLongTypeOfTime(_new_s_h,_new_s_m));
			    		_new_info.setEndTime(getLongTypeOfTime(_new_e_h,_new_e_m));
			    		// the merged span keeps the earliest start and latest end of all matches
			    		_startHours = _new_s_h;
			    		_startMins = _new_s_m;
			    		_endHours = _new_e_h;
			    		_endMins = _new_e_m;
			    		showDialog = true;
		    		}else
		    			_new_list.add(_info);
	    		}
	    		
	    		if(!showDialog)
	    			result = false;
	    		else {
	    			// The merged rule takes the opposite of the given rule's current flag,
	    			// matching the toggle that led here.
	    			boolean _power = !info.getRuleEnable();
	    			_new_info.setRuleEnable(_power);
	    			
	    			_new_list.add(_new_info);
	    			
	        		// The plug is not updated here; it changes only if the user confirms in the
	        		// dialog.
	        		showMergeDialog(_del_list,_new_list,plug,scheduleData);
	        		result =  true;
	    		}
	    		
			}
		}
		
		return result;
	}
	
	/**
	 * Shows nothing when the delete list is empty. The text lists each absorbed rule as "HH:mm to
	 * HH:mm", comma separated; OK replaces the day's rules with new_list and sends the job, while
	 * cancel closes the dialog and leaves the plug's schedule as it was.
	 */
	private void showMergeDialog(final ArrayList<ScheduleInformation> delList,final ArrayList<ScheduleInformation> new_list,final PlugInformation plug,final ScheduleDataSet scheduleData) {
    	
    	if(delList != null && delList.size()>=1) {
			final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog,OwnDialog.dialog_type.alert);
	        
	        LayoutInflater factory = LayoutInflater.from(getContext());
	        
	        if(SmartPlugInActivity.isTablet(getContext()))
	        	mDialogView = factory.inflate(R.layout.own_dialog_schedule_merge_table, null);
	        else
	        	mDialogView = factory.inflate(R.layout.own_dialog_schedule_merge, null);
	        
	        LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        _dialog.setContentView(mDialogView,parm);
	        _dialog.setCancelable(true);
	        _dialog.setCanceledOnTouchOutside(false);
	        
	        DialogInterface.OnShowListener _show = new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(final DialogInterface dialogInterface) {
    				Calendar _c = Calendar.getInstance();
    				SimpleDateFormat _simple = new SimpleDateFormat("HH:mm");
    				String _value = mC.getResources().getString(R.string.overlap_information) + "\n";
    				
					for(int index=0;index<delList.size();index++) {
						ScheduleInformation _data = delList.get(index);
						
						if(index != 0)
	    					_value = _value + " , ";
	    			
						_c.setTimeInMillis(_data.getStartTime());
	    			
	    				_value = _value + _simple.format(new  Date(_c.getTimeInMillis()));
	    				_value = _value + " to ";
	    				_c.setTimeInMillis(_data.getEndTime());
	    				// Unlike the row, an absorbed rule ending at midnight is printed here as
	    				// 00:00.
	    				_value = _value + _simple.format(new  Date(_c.getTimeInMillis()));
					}
					
					TextView _value_text = (TextView)mDialogView.findViewById(R.id.merge_around);
					_value_text.setText(_value);
	        		
					mDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							
							showWaittingDialog();
							scheduleData.setModifyDay(mDay, 0);
							scheduleData.clearOneRules(mDay);
							for(int index=0;index<new_list.size();index++)
								scheduleData.addOneInRules(mDay, new_list.get(index));
							scheduleData.mergeRuleToList(mDay);
							plug.setScheduleData(scheduleData);
							PlugWorkerObj.getClassObj().doJob(new WorkInfomation(plug, 1,PlugWorkerObj.plug_work_item.setup_schedule_detail));
							dialogInterface.cancel();
						}
						
					});
					
	        		mDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View view) {
							
							dialogInterface.cancel();
							
						}
	        			
	        		});
				}
			};
			
			_dialog.setOnShowListener(_show);
			
	        _dialog.show();
    	}
    	
    }
	
	/**
	 * Builds today's date with the given hour and minute, keeping the current seconds and
	 * milliseconds; with the default lenient Calendar, hour 24 rolls over to 00:00 of the next
	 * day.
	 */
	private long getLongTypeOfTime(int hour,int min) {
		Calendar _c = Calendar.getInstance();
		_c.set(Calendar.HOUR_OF_DAY, hour);
		_c.set(Calendar.MINUTE, min);
		
		return _c.getTimeInMillis();
	}
	
	public void ScheduleDisable() {
		isMainSwithEnable = false;
	}
	
	public void ScheduleEnable() {
		isMainSwithEnable = true;
	}
	
	/**
	 * Runs on the removal thread; when no plug or schedule set is available it only closes the
	 * waiting dialog.
	 */
	private void sendRemoveOneRule(ScheduleInformation scheduleInformation) {
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null)
			closeWaitingDialog();
		else {
			ScheduleDataSet _sch = _plug.getScheduleData().copy();
			if(_sch == null)
				closeWaitingDialog();
			else {
				
				_sch.removeOneOfRules(mDay, scheduleInformation);
				
				_sch.setModifyDay(mDay, 0);
				_sch.mergeRuleToList(mDay);
				_plug.setScheduleData(_sch);
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if(_work != null)
					_work.doJob(new WorkInfomation(_plug, 1,PlugWorkerObj.plug_work_item.delete_one_schedule));
			}
		}
	}
	
	public float FocusViewBottom() {
		return FocuseBottom;
	}
	
	public float FocusViewTop() {
		return FocuseTop;
	}
	
	/**
	 * Returns the index of the first row whose delete panel is open, or -1 if none is.
	 */
	public int isAnyViewFocus() {
		int result;
		
		if(mViewList != null) {
			int count;
			
			result = -1;
			
			for(count=0;count<mViewList.size();count++) {
				if(mViewList.get(count).isDeleteConfirmShowing()) {
					result = count;
					break;
				}
			}
		}else
			result = -1;	
		
		return result;
	}
	
	/**
	 * Per-row holder: the row's view, whether its confirm panel is slid out, and bounds that only
	 * the six-argument constructor sets.
	 */
	private class ScheduleView{
		private View mView;
		private boolean isDeleteConfirmShowing;
		
		public int Top;
		public int Bottom;
		public int Left;
		public int Right;
		
		public ScheduleView(View view,boolean show){
			mView = view;
			isDeleteConfirmShowing = show;
		}
		
		public ScheduleView(View view,boolean show,int top,int bottom,int left,int right) {
			mView = view;
			isDeleteConfirmShowing = show;
			Top = top;
			Bottom = bottom;
			Left = left;
			Right = right;
		}
		
		public boolean isDeleteConfirmShowing(){
			return isDeleteConfirmShowing;
		}
		
		public void setDeleteConfirmShowing(boolean showing){
			isDeleteConfirmShowing = showing;
		}
		
		public View getView(){
			return mView;
		}
		
		public void setView(View view){
			mView = view;
		}
		
		/**
		 * Toggles on the stored flag and flips it as soon as the slide is started; does nothing
		 * while the view is null.
		 */
		private void doAnimation(){
			if(mView != null){
				View _settings = mView.findViewById(R.id.schedule_settings);
				View _delete = mView.findViewById(R.id.confirm_delete_schedule);
				
				if(isDeleteConfirmShowing){
					scrollToLeft(_settings, _delete);
					this.isDeleteConfirmShowing = false;
				}else{
					scrollToRight(_settings, _delete);
					this.isDeleteConfirmShowing = true;
				}
			}
		}
		
		private int tryTimes;
		private boolean doAnimation;
		public Handler mHandler = new Handler();
		/**
		 * The handler is bound to the thread that built this holder, so the slide runs there.
		 */
		public void doScrollAnimation() {
			tryTimes = 0;
			mHandler.post(mRun);
		}
		
		// retries while a previous animation is still running
		private Runnable mRun = new Runnable() {

			@Override
			public void run() {
				
				// While a previous slide is still marked running, retries every 300 ms; after six
				// retries (about 1.8 s) it gives up without sliding.
				if(tryTimes <= 5) {
					if( doAnimation ) {
						mHandler.postDelayed(this, 300);
						tryTimes ++;
					}else
						ScheduleView.this.doAnimation();
				}
				
			}
		};
		
		/**
		 * Skipped when the settings panel already sits at mSettingsViewX + mSettingsViewWidth - 1.
		 * The slide moves it right by width - 1 over 200 ms, then lays it out at the new place so
		 * it stays there after clearAnimation; e.g. left 0 and width 300 give 299 to 599.
		 */
		private void scrollToRight(final View hiddenview,final View showView){
			final int left = hiddenview.getLeft();
			
			if(hiddenview.getLeft() != mSettingsViewX + mSettingsViewWidth -1){
				doAnimation = true;
				TranslateAnimation _anim = new TranslateAnimation(0,hiddenview.getWidth()-1,0,0);
				_anim.setDuration(200);
				_anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// If the panel's left has already changed when the slide starts, it is
						// laid out at the end position at once.
						if(hiddenview.getLeft() != left){
							final int top = hiddenview.getTop();
							final int width = hiddenview.getWidth();
							final int height = hiddenview.getHeight();
							
							hiddenview.clearAnimation();
							hiddenview.layout(left+width-1, top , left + width *2 -1, top + height);
							
							hiddenview.setEnabled(false);
							showView.setEnabled(true);
							mView.invalidate();
						
							doAnimation = false;
						}
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						final int top = hiddenview.getTop();
						final int width = hiddenview.getWidth();
						final int height = hiddenview.getHeight();
						
						hiddenview.clearAnimation();
						hiddenview.layout(left+width-1, top , left + width *2 -1, top + height);
						
						hiddenview.setEnabled(false);
						showView.setEnabled(true);
						mView.invalidate();
						
						doAnimation = false;
					}
					
				});
				
				hiddenview.startAnimation(_anim);
			}
			
		}
		
		/**
		 * Reverse of scrollToRight: skipped when the settings panel is already at mSettingsViewX;
		 * at the end it is laid out from left - width + 1 to left + 1, e.g. left 299 and width 300
		 * give 0 to 300.
		 */
		private void scrollToLeft(final View showView,final View hiddenview){
			final int left = showView.getLeft();
			
			if(left != mSettingsViewX){
				doAnimation = true;
				
				TranslateAnimation _anim = new TranslateAnimation(0,-showView.getWidth()+1,0,0);
				_anim.setDuration(200);
				_anim.setAnimationListener(new Animation.AnimationListener(){
		
					@Override
					public void onAnimationEnd(Animation animation) {
						final int top = showView.getTop();
						final int width = showView.getWidth();
						final int height = showView.getHeight();
		
						showView.clearAnimation();
						showView.layout(left - width + 1, top , left + 1, top + height);
						
						hiddenview.setEnabled(false);
						showView.setEnabled(true);
						mView.invalidate();
						
						doAnimation = false;
					}
		
					@Override
					public void onAnimationRepeat(Animation animation) {}
		
					@Override
					public void onAnimationStart(Animation animation) {
						// If the panel's left has already changed when the slide starts, it is
						// placed at the end position at once and marked done.
						if(showView.getLeft() != left){							
							final int top = showView.getTop();
							final int width = showView.getWidth();
							final int height = showView.getHeight();
							
							showView.clearAnimation();
							showView.layout(left - width + 1, top , left + 1, top + height);
							
							hiddenview.setEnabled(false);
							showView.setEnabled(true);
							mView.invalidate();
							
							doAnimation = false;
						}
					}
					
				});
						
				showView.startAnimation(_anim);
			}
		}
	}
}
