/*
 * Shows the plug list in two ListViews over one shared adapter: a plain list used in normal mode
 * and a drag list used in edit mode, switched by setNormalMode and setEditMode. The plug list,
 * adapter and view mode are static, so every HomePage and the static updatePlugList share them.
 * The list is reloaded from ConstantClass.getAllPlugsList when built, on each attach and in
 * updatePlugList. In normal mode a tap opens a schedule or information dialog through the adapter
 * and a long press shows the plug's name; in edit mode a tap opens the settings pages and a long
 * press offers to remove the plug.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnDialog;

import java.util.ArrayList;

public class HomePage extends LinearLayout {
	private boolean isFirstRun = true;
	/**
	 * Static, so it outlives any one page and is what getHomePagePlugList copies from.
	 */
	private static ArrayList<PlugInformation> mPlugList = new ArrayList<PlugInformation>();
	private DragListView mPlugListDragView;
	private ListView mPlugListView;
	private static int VIEWMODE;
	public static int VIEWMODE_NORMAL = 0,
			VIEWMODE_EDIT = 1;
	private static PlugListAdapter mAdapter;
	private View DialogView;
	/**
	 * Cleared on each attach and set just before an edit-mode tap moves to a settings page.
	 */
	public static boolean pageMoving;
	/**
	 * Position of the last tap in the normal list, used by checkDialog to reopen the matching
	 * dialog; -1 means no tap yet.
	 */
	static int ChoosedItem = -1;
	public HomePage(Context context) {
		super(context);
		init();
	}

	public HomePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		pageMoving = false;
		ArrayList<PlugInformation> _tmplist = ConstantClass.getAllPlugsList();
		if(_tmplist != null && _tmplist.size() > 0)
		{

			// The adapter is pointed at the new list inside the same block, so it never keeps
			// drawing the list just replaced.
			synchronized(mPlugList)
			{
				mPlugList = _tmplist;
				if(mAdapter!=null)
				{
					mAdapter.setList(mPlugList);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		doSearch();
	}

	@Override
	protected void onDetachedFromWindow() throws NullPointerException {
		super.onDetachedFromWindow();
	}

	private void init() {
		VIEWMODE = VIEWMODE_NORMAL;
		LayoutInflater.from(getContext()).inflate(R.layout.home_page, this,
				true);
		// Unlike attach and updatePlugList, an empty list is accepted here; only a null result
		// leaves the adapter uncreated.
		ArrayList<PlugInformation> _tmplist = ConstantClass.getAllPlugsList();
		if(_tmplist != null)
		{
			synchronized(mPlugList)
			{
				mPlugList = _tmplist;
				mAdapter = new PlugListAdapter(getContext(), 0, mPlugList);
			}
		}
		// Both list views are wired after the adapter is built, so they share the same adapter
		// instance.
		initPlugListView();
		initPlugListDragView();

		requestFocus();
	}

	// the first attach skips the search; later attaches start a new one
	private void doSearch()
	{
		if(isFirstRun)
		{
			isFirstRun = false;
			return;
		}
		// When no worker object exists the search is skipped without error.
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if (_work != null)
		{
			_work.doJob(new WorkInfomation(null,
					1,
					PlugWorkerObj.plug_work_item.home_do_search));
		}
	}
	private void initPlugListDragView() {
		mPlugListDragView = (DragListView) findViewById(R.id.plugs_list_drag);
		mPlugListDragView.setAdapter(mAdapter);
		mPlugListDragView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				// Plugs reporting version 100 ignore taps in this list.
				if (mPlugList.get(position).getVersion() != 100)
				{
					if (VIEWMODE != VIEWMODE_NORMAL && mPlugList.get(position).getConnectState() >= 0)
					{
						// The row is disabled while the tap is handled, so a second tap cannot
						// start another page move.
						view.setEnabled(false);
						ConstantClass
								.setFocusePlugMAC(mPlugList.get(position)
										.getMAC());
						ConstantClass.setPlugInformation(mPlugList
								.get(position));
						MainLayout_UIControll _control = MainLayout_UIControll
								.getClassObj();
						if (_control != null)
						{
							pageMoving = true;
							// A present status below -1 opens the alarm settings page with the
							// plug's name; for example -2 goes there, while -1 or 0 goes to the
							// plain settings page.
							if(mPlugList.get(position).getPresentStatus() < -1)
								_control.goOnePage(MainLayout.page_enum.settings_alarm,mPlugList.get(position).getName(),1);
							else
								_control.goOnePage(MainLayout.page_enum.settings);
						}
						view.setEnabled(true);
					}
				}
			}
		});

		mPlugListDragView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
					                               View view, final int position, long id) {
						view.setEnabled(false);
						// In edit mode a yes/no dialog asks to remove the plug; in any other mode
						// the row is enabled again at once.
						if (VIEWMODE == VIEWMODE_EDIT) {
							final OwnDialog _dialog = new OwnDialog(
									getContext(), R.style.MyDialog,
									OwnDialog.dialog_type.YesNo);

							LayoutInflater factory = LayoutInflater
									.from(getContext());
							if(SmartPlugInActivity.isTablet(getContext()))
							{
								DialogView = factory.inflate(
									R.layout.own_dialog_del_plug_table,
									null);
							}
							else
							{
								DialogView = factory.inflate(
									R.layout.own_dialog_del_plug,
									null);
							}
							_dialog.setCancelable(true);
							_dialog.setCanceledOnTouchOutside(true);
							_dialog.setContentView(DialogView);
							_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									view.setEnabled(true);
								}
							});
							// The yes and no buttons are wired when the dialog is shown, from the
							// view inflated for it.
							_dialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(final DialogInterface dialog) {
									Button _yes = (Button) DialogView
											.findViewById(R.id.yes);
									_yes.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The plug is removed from the store by its MAC before
											// it leaves the local list, because after
											// remove(position) that index points at a different
											// plug.
											ConstantClass
													.removeOnePlug(mPlugList
															.get(position)
															.getMAC());
											mPlugList.remove(position);
											mAdapter.notifyDataSetChanged();
											// Closing through cancel goes the same way as a back
											// press or outside touch, so the cancel listener
											// re-enables the row.
											dialog.cancel();
										}

									});

									Button _no = (Button) DialogView
											.findViewById(R.id.no);
									_no.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.cancel();
										}
									});
								}
							});
							_dialog.show();
						} else
							view.setEnabled(true);
						// Returning true consumes the long press, so no click is delivered after
						// it.
						return true;
					}
				});
	}

	private void initPlugListView() {
		mPlugListView = (ListView) findViewById(R.id.plugs_list);
		mPlugListView.setAdapter(mAdapter);
		mPlugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				view.setEnabled(false);
				PlugInformation _plug = mPlugList.get(position);
				// Stored before the null check, so checkDialog may later read a position whose
				// plug was null.
				ChoosedItem = position;
				if (_plug == null)
				{
					view.setEnabled(true);
				}
				else
				{
					// Dialogs open only in normal mode, with connect state 0 or more and present
					// status -1 or more.
					if (VIEWMODE == VIEWMODE_NORMAL && _plug.getConnectState() >= 0
							&& _plug.getPresentStatus() >= -1)
					{
						// Version decides the dialog: 40 shows a waiting dialog and asks the
						// worker for control rules; 60 shows the plug information dialog.
						if(_plug.getVersion() < 50)
						{
							mAdapter.showScheduleWaittingDialog(_plug);
							PlugWorkerObj.getClassObj().
									doJob(new WorkInfomation(_plug,
											1,
											PlugWorkerObj.plug_work_item.home_get_control_rules));
						}
						else if (_plug.getConnectState() >= 0)
						{
							mAdapter.showInformationOfPlugDialog(_plug);
						}
					}
					// Re-enabled right after the dialog is requested rather than when it closes.
					view.setEnabled(true);
				}
			}
		});

		mPlugListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			                               final int position, long id) {
				view.setEnabled(false);
				// In normal mode a long press shows a small dialog holding only the plug name: its
				// OK button and message are hidden in onShow.
				if (VIEWMODE == VIEWMODE_NORMAL) {
					final OwnDialog _dialog = new OwnDialog(
							getContext(), R.style.MyDialog2,
							OwnDialog.dialog_type.YesNo);

					LayoutInflater factory = LayoutInflater
							.from(getContext());
					final String _name = mPlugList.get(position).getName();
					if(SmartPlugInActivity.isTablet(getContext()))
					{
						DialogView = factory.inflate(
							R.layout.own_dialog_alert_table,
							null);
					}
					else
					{
						DialogView = factory.inflate(
								R.layout.own_dialog_alert,
								null);
					}
					_dialog.setCancelable(true);
					_dialog.setCanceledOnTouchOutside(true);
					_dialog.setContentView(DialogView);

					_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							view.setEnabled(true);
						}
					});

					// Any touch on the dialog content cancels it; returning false still lets the
					// touch reach other handlers.
					DialogView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							_dialog.cancel();
							return false;
						}
					});
					_dialog.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(final DialogInterface dialog) {
							TextView _alert_tittle = (TextView) DialogView
									.findViewById(R.id.alert_tittle);
							TextView _alert_msg = (TextView) DialogView
									.findViewById(R.id.alert_msg);
							DialogView.findViewById(R.id.ok).setVisibility(View.GONE);
							_alert_tittle.setText(_name);
							_alert_msg.setVisibility(View.GONE);
						}
					});
					_dialog.show();
				} else
					view.setEnabled(true);
				return true;
			}
		});
	}

	public void setNormalMode() {
		VIEWMODE = VIEWMODE_NORMAL;
		mPlugListView.setVisibility(View.VISIBLE);
		// The drag list's drawing cache is turned off as it is hidden.
		mPlugListDragView.setDrawingCacheEnabled(false);
		mPlugListDragView.setVisibility(View.GONE);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setEditMode() {
		VIEWMODE = VIEWMODE_EDIT;
		mPlugListView.setVisibility(View.GONE);
		mPlugListDragView.setVisibility(View.VISIBLE);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void closeDrag() {
		mPlugListDragView.stopDrag();
	}

	public void upPlugList() {
		if (mAdapter != null) {

			mAdapter.notifyDataSetChanged();
		}
	}

	public static int getViewMode() {
		return VIEWMODE;
	}

	/**
	 * Nothing changes when the store is null or empty, so the last loaded list stays on screen.
	 */
	public static void updatePlugList() {

		ArrayList<PlugInformation> _tmpList = ConstantClass
				.getAllPlugsList();
		if (_tmpList == null || _tmpList.size() < 1)
			return;
		synchronized(mPlugList)
		{
			mPlugList = _tmpList;
			mAdapter.setList(mPlugList);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void closeWaitingDialog() {
		mAdapter.closeWaitingDialog();
	}

	public void showScheduleList() {
		mAdapter.showScheduleList();
	}

	public void showScheduleListFailed() {
		mAdapter.showScheduleListFailed();
	}

	/**
	 * Returns a new list holding the same PlugInformation objects: callers may add or remove
	 * entries without touching the page's list, but changes to a plug are shared.
	 */
	public static ArrayList<PlugInformation> getHomePagePlugList()
	{
		if (mPlugList == null) {
			return null;
		} else {
			ArrayList<PlugInformation> _list = new ArrayList<PlugInformation>();
			for (int count = 0; count < mPlugList.size(); count++) {
				_list.add(mPlugList.get(count));
			}
			return _list;
		}
	}

	public void showInTimeMeterInfo()
	{
		mAdapter.showMeterInfo();
	}

	/**
	 * Redoes the normal-mode tap for ChoosedItem while the adapter reports an open dialog and the
	 * index is still inside the list, so that dialog is rebuilt from the plug's current data.
	 */
	public void checkDialog()
	{
		if(HomePage.mAdapter != null)
		{
			if(PlugListAdapter.isDialogOpen() && mPlugList != null
					&& ChoosedItem >= 0)
			{

				if(mPlugList.size() > ChoosedItem)
				{
					PlugInformation _plug = mPlugList.get(ChoosedItem);
					if(_plug.getVersion() < 50)
					{
						HomePage.mAdapter.showScheduleWaittingDialog(_plug);
						PlugWorkerObj.getClassObj().
								doJob(new WorkInfomation(_plug,
										1,
										PlugWorkerObj.plug_work_item.home_get_control_rules));
					}
					else
					{
						HomePage.mAdapter.showInformationOfPlugDialog(_plug);
					}
				}
			}
		}
	}

	/**
	 * These forwarders do nothing when no adapter was created, while closeWaitingDialog and the
	 * other forwarders above call it directly.
	 */
	public void updateUsage()
	{
		if(mAdapter != null)
			mAdapter.updateUsage();
	}
	public void closeAlarmDialog()
	{
		if(mAdapter != null)
			mAdapter.closeAlarmDialog();
	}
	public void postNextMeterWork()
	{
		if(mAdapter != null)
			mAdapter.postNextMeterWork();
	}
	public void checkTime()
	{
		if(mAdapter != null)
			mAdapter.checkTime();
	}
	public void updateTime(String mac)
	{
		if(mAdapter != null)
			mAdapter.updateTime(mac);
	}
}
