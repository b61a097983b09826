/*
 * Shows and edits one weekday's on/off time rules for a smart plug as a list page with a
 * slide-down menu. initData builds the shared static list of ScheduleInformation from the plug
 * data held in ConstantClass, either by turning a per-minute list of 0/1 values into start/end
 * ranges or by copying the stored rules, and then sorts it by start time. initLayout then inflates
 * the views, picks the adapter variant and wires up the buttons. The day switch, the refresh menu
 * item and the add/edit buttons hand work to PlugWorkerObj or MainLayout_UIControll. Callers come
 * back through updateSchedulePower, updateScheduleList and closeWaitingDialog to refresh the page
 * and close the waiting dialog. The static ListMode (NORMAL, EDIT or ADD) is shared by every
 * instance and can be read or set from outside through getListMode and setListMode.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class PlugScheduleSettingPage extends LinearLayout {

    /**
     * Values for ListMode. EDIT hides the add button in updateView and makes a list tap close an
     * open delete confirmation; ADD is set before the detail page is opened for a new rule.
     */
    public static final int NORMAL = 0;
    public static final int EDIT = 1;
    public static final int ADD = 2;
    private ListView mScheduleListView;
    /**
     * Static, so every page instance shares one list. initData clears and refills this same object
     * rather than replacing it, so the adapter built in initLayout keeps pointing at the current
     * contents.
     */
    private static ArrayList<ScheduleInformation> mList = new ArrayList<>();
    private ScheduleSettingListAdapter mAdapter;
    /**
     * True only while the menu sits at its shown position. The slide-down animation sets it when
     * it ends; the slide-up, the outside-tap close and every onLayout clear it.
     */
    private boolean isMenuShowing;
    /**
     * Inflated separately from the page layout. It is kept just above the top edge while hidden
     * and is moved with layout() calls.
     */
    private View mMenuView;
    /**
     * Static like ListMode; init resets both, so constructing any page puts every page back in
     * NORMAL mode.
     */
    private static int EditItem;
    private static int ListMode;
    /**
     * Where the last list touch went down, recorded by the list's touch listener.
     */
    private float DOWNX;
    private float DOWNY;
    /**
     * Day index used for the title in initNormalList (0 is Sunday) and as the index into the
     * per-day schedule lists, rules and on/off flags.
     */
    private int mDay = 0;
    /**
     * 0 when the plug reports a version below 1, otherwise 1. It selects the adapter variant in
     * initLayout, so initData must set it first.
     */
    private int mPlugVersion = 0;
    private OwnWaittingDialog mWaittingDialog;
    /**
     * Whether this day's schedule is switched on. It is loaded in initData, flipped locally by the
     * switch, and re-read from ConstantClass in updateSchedulePower.
     */
    private boolean mONOFF = false;

    public PlugScheduleSettingPage(Context context, int day) {
        super(context);
        mDay = day;
        init();
    }

    public PlugScheduleSettingPage(Context context, AttributeSet attrs, int day) {
        super(context, attrs);
        mDay = day;
        init();
    }

    public static void setListMode(int mode) {
        ListMode = mode;
    }

    private void init() {
        // initData must run before initLayout, because the adapter choice and the switch image
        // read mPlugVersion and mONOFF.
        ListMode = NORMAL;
        EditItem = 0;
        initData();
        initLayout();
    }

    @Override
    // 選單顯示時, 在選單外放開就收起選單並攔截此事件
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float _x = 0;
        float _y = 0;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            _x = event.getX();
            _y = event.getY();
            if (isMenuShowing) {
                // While shown, the menu's top is 0, so this box spans from the menu's left edge
                // rightward and from y 0 to the menu height. An ACTION_UP inside it falls through
                // to super, so the menu buttons receive it.
                if ((_x >= mMenuView.getLeft() && _y <= mMenuView.getHeight() &&
                        _y >= mMenuView.getTop())) {
                } else {
                    // Slide the menu up by its own height over 300 ms. A TranslateAnimation only
                    // moves the drawing, so the listener moves the real layout once the animation
                    // ends.
                    TranslateAnimation _anim = new TranslateAnimation(0, 0, 0, -mMenuView.getHeight());
                    _anim.setDuration(300);
                    _anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            int l, t, r, b;

                            r = PlugScheduleSettingPage.this.getWidth();
                            t = -PlugScheduleSettingPage.this.mMenuView.getHeight();
                            l = r - PlugScheduleSettingPage.this.mMenuView.getWidth();
                            b = t + PlugScheduleSettingPage.this.mMenuView.getHeight();

                            // clearAnimation comes before layout, so the finished translation is
                            // not applied on top of the new position. The menu then rests just
                            // above the top edge, the same place onLayout puts it.
                            PlugScheduleSettingPage.this.mMenuView.clearAnimation();
                            PlugScheduleSettingPage.this.mMenuView.layout(l, t, r, b);
                            PlugScheduleSettingPage.this.isMenuShowing = false;

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mMenuView.startAnimation(_anim);
                    // Returning true takes the event away from the children, so the tap that
                    // closed the menu does not also reach a list row.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    private void initLayout() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        // Tablets get their own page and menu layouts. Both sets must define every id looked up
        // below.
        if (SmartPlugInActivity.isTablet(getContext())) {
            LayoutInflater.from(getContext()).inflate(R.layout.schedule_setting_table, this, true);
            // Inflated without a parent and added by hand, so it can be aligned to the top right
            // of schedule_setting_layout and then repositioned with layout().
            mMenuView = factory.inflate(R.layout.schedule_setting_menu_table, null);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.schedule_setting, this, true);
            mMenuView = factory.inflate(R.layout.schedule_setting_menu, null);
        }

        RelativeLayout schedule_setting_layout = (RelativeLayout) findViewById(R.id.schedule_setting_layout);
        RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        parm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        schedule_setting_layout.addView(mMenuView, parm);

        // The adapter variant follows mPlugVersion, which initData has already set: 0 for plugs
        // below version 1, 1 otherwise.
        if (mPlugVersion < 1) {
            mAdapter = new ScheduleSettingListAdapter(getContext(), 0, mList, 0, mDay);
        } else {
            mAdapter = new ScheduleSettingListAdapter(getContext(), 0, mList, 1, mDay);
        }

        initNormalList();
        findViewById(R.id.add_schedule).setOnClickListener(AddScheduleListener);
        mMenuView.findViewById(R.id.edit_schedule).setOnClickListener(EditScheduleListener);
        mMenuView.findViewById(R.id.refresh_schedule).setOnClickListener(RefreshScheduleListener);
    }

    private void initData() {
        // Works on the plug held in ConstantClass. A missing plug or a missing schedule leaves
        // mList, mONOFF and mPlugVersion as they were.
        PlugInformation _plug = ConstantClass.getPlugInformation();

        if (_plug != null) {
            ScheduleDataSet _schedule = _plug.getScheduleData();

            if (_schedule != null) {
                mONOFF = _schedule.getOneDayOnOff(mDay);

                // Three cases. A version below 1, or version 1 with no stored rules for this day,
                // rebuilds the rules from the 0/1 list. Any other case copies the stored rules.
                if (_plug.getVersion() < 1) {
                    mPlugVersion = 0;
                    //第一版的韌體, 透過字串轉成列表
                    ArrayList<ArrayList<Integer>> _schedulelist = _schedule.getScheduleList();
                    // A missing or too-short list of days returns before mList is cleared, so
                    // mList keeps what it held and is not re-sorted.
                    if (_schedulelist == null || _schedulelist.size() <= mDay) {
                        return;
                    }

                    // Both the display list and the day's stored rules are emptied first, so the
                    // rebuilt ranges are not added twice.
                    mList.clear();
                    _schedule.clearOneRules(mDay);
                    ArrayList<Integer> _daylist = _schedulelist.get(mDay);
                    int _start = -1;
                    int _end = -1;
                    int power = 0;
                    int count = 0;

                    // Each index is treated as a minute of the day (index / 60 is the hour, index
                    // % 60 the minute), and power holds the previous value, starting at 0. A
                    // change to 1 opens a range, and a change back to 0 closes it at that index.
                    // For example, 1 at indexes 480 to 539 and 0 at 540 gives a rule from 8:00 to
                    // 9:00.
                    for (int index = 0; index < _daylist.size(); index++) {
                        int _value = _daylist.get(index);
                        if (power != _value) {
                            power = _value;
                            //開
                            if (_value == 1) {
                                _start = index;
                                _end = index;
                            } else {
                                //關
                                _end = index;
                                // The end here is the first off minute, not the last on minute;
                                // count numbers the rules in the order they are found.
                                ScheduleInformation _info = new ScheduleInformation(getLongTypeOfTime(_start / 60, _start % 60), getLongTypeOfTime(_end / 60, _end % 60), true);
                                _info.setIndex(count);
                                _schedule.addOneInRules(mDay, _info);
                                mList.add(_info);
                                count++;
                                _start = -1;
                                _end = -1;
                            }

                        } else {
                            //為1 表示時間還有延續
                            if (_value == 1) {
                                _end = index;
                            } else {
                                //為0 表示沒有時間延續 , 或者是時間在玩了
                                _start = -1;
                                _end = -1;
                            }
                        }
                    }
                    // A range still open when the list ends is closed here, and its end is the
                    // last on index. When that index is the list's final entry, the end wraps to
                    // 0, so 1 from 1380 to 1439 in a 1440-entry list gives 23:00 to 0:00.
                    if (_start != -1 && _end != -1) {
                        if (_end == _daylist.size() - 1)
                            _end = 0;
                        ScheduleInformation _info = new ScheduleInformation(getLongTypeOfTime(_start / 60, _start % 60), getLongTypeOfTime(_end / 60, _end % 60), true);
                        _info.setIndex(count);
                        _schedule.addOneInRules(mDay, _info);
                        mList.add(_info);
                    }
                    // Stores the rebuilt rules back through ConstantClass, so later reads of the
                    // plug see them.
                    _plug.setScheduleData(_schedule);
                    ConstantClass.setPlugInformation(_plug);
                } else if (_plug.getVersion() == 1 && _schedule.getOneRule(mDay).size() == 0) {
                    mPlugVersion = 1;
                    //規則為空, 透過字串轉成列表
                    ArrayList<ArrayList<Integer>> _schedulelist = _schedule.getScheduleList();
                    if (_schedulelist == null || _schedulelist.size() <= mDay) {
                        return;
                    }

                    mList.clear();
                    _schedule.clearOneRules(mDay);
                    ArrayList<Integer> _daylist = _schedulelist.get(mDay);
                    int _start = -1;
                    int _end = -1;
                    int power = 0;
                    int count = 0;

                    for (int index = 0; index < _daylist.size(); index++) {
                        int _value = _daylist.get(index);
                        if (power != _value) {
                            power = _value;
                            //開
                            if (_value == 1) {
                                _start = index;
                                _end = index;
                            } else {
                                //關
                                _end = index;
                                ScheduleInformation _info = new ScheduleInformation(getLongTypeOfTime(_start / 60, _start % 60), getLongTypeOfTime(_end / 60, _end % 60), true);
                                _info.setIndex(count);
                                _schedule.addOneInRules(mDay, _info);
                                mList.add(_info);
                                count++;
                                _start = -1;
                                _end = -1;
                            }

                        } else {
                            //為1 表示時間還有延續
                            if (_value == 1) {
                                _end = index;
                            } else {
                                //為0 表示沒有時間延續 , 或者是時間在玩了
                                _start = -1;
                                _end = -1;
                            }
                        }
                    }
                    if (_start != -1 && _end != -1) {
                        if (_end == _daylist.size() - 1)
                            _end = 0;
                        ScheduleInformation _info = new ScheduleInformation(getLongTypeOfTime(_start / 60, _start % 60), getLongTypeOfTime(_end / 60, _end % 60), true);
                        _info.setIndex(count);
                        _schedule.addOneInRules(mDay, _info);
                        mList.add(_info);
                    }
                    _plug.setScheduleData(_schedule);
                    ConstantClass.setPlugInformation(_plug);
                } else {
                    //第二版韌體, 將調度列表轉換成顯示的清單
                    mPlugVersion = 1;

                    // Stored rules are reused as they are; only their index is renumbered by list
                    // position. A null rule list returns before mList is cleared.
                    ArrayList<ScheduleInformation> _list = _schedule.getOneRule(mDay);

                    if (_list == null) {
                        return;
                    }

                    mList.clear();
                    for (int index = 0; index < _list.size(); index++) {
                        ScheduleInformation _info = _list.get(index);
                        _info.setIndex(index);
                        mList.add(_info);
                    }
                }
                // Orders rules by start hour * 60 + minute only, because getLongTypeOfTime keeps
                // the current date and seconds. For example, 7:30 (450) against 22:00 (1320) gives
                // -870, so 7:30 comes first. The indexes set above are not renumbered after
                // sorting.
                Collections.sort(mList, new Comparator<ScheduleInformation>() {

                    @Override
                    public int compare(ScheduleInformation arg0, ScheduleInformation arg1) {
                        Calendar _c = Calendar.getInstance();

                        _c.setTimeInMillis(arg0.getStartTime());
                        final int StartH = _c.get(Calendar.HOUR_OF_DAY);
                        final int StartM = _c.get(Calendar.MINUTE);
                        _c.setTimeInMillis(arg1.getStartTime());
                        final int StartH2 = _c.get(Calendar.HOUR_OF_DAY);
                        final int StartM2 = _c.get(Calendar.MINUTE);
                        //比較前後的時間那一個先
                        return (StartH * 60 + StartM) - (StartH2 * 60 + StartM2);

                    }
                });
            }
        }
    }

    /**
     * Takes the current instant and replaces only the hour and minute, so the date, seconds and
     * milliseconds come from the moment of the call. Only the hour and minute of the result are
     * meaningful, which is all the sort compares.
     */
    private long getLongTypeOfTime(int hour, int min) {
        Calendar _c = Calendar.getInstance();

        _c.set(Calendar.HOUR_OF_DAY, hour);
        _c.set(Calendar.MINUTE, min);
        return _c.getTimeInMillis();
    }

    private void initNormalList() {
        mScheduleListView = (ListView) findViewById(R.id.schedule_list);
        // 0 is Sunday through 5, which is Friday; 6 and any other value fall through to Saturday.
        switch (mDay) {
            case 0:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sunday_schedule);
                break;
            case 1:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.monday_schedule);
                break;
            case 2:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.tuesday_schedule);
                break;
            case 3:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.wednesday_schedule);
                break;
            case 4:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.thursday_schedule);
                break;
            case 5:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.friday_schedule);
                break;
            default:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.saturday_schedule);
                break;
        }

        ImageButton _schedule_table_switch = (ImageButton) findViewById(R.id.schedule_table_switch);

        // The adapter state and the switch image both start from mONOFF as loaded by initData.
        if (mONOFF) {
            mAdapter.ScheduleEnable();
            _schedule_table_switch.setImageResource(R.drawable.on);
        } else {
            mAdapter.ScheduleDisable();
            _schedule_table_switch.setImageResource(R.drawable.off);
        }

        _schedule_table_switch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The switch stays disabled and shows the intermediate image until
                // updateSchedulePower re-enables it and sets on or off from the result stored in
                // ConstantClass.
                v.setEnabled(false);
                showWaittingDialog();
                // mONOFF flips at once, before the worker has finished; updateSchedulePower later
                // overwrites it with the stored value.
                mONOFF = !mONOFF;
                //開關切換中
                ((ImageView) findViewById(R.id.schedule_table_switch)).setImageResource(R.drawable.onoff);

                // There is no null check on the plug, so getPlugInformation must return a plug
                // while this switch can be tapped.
                PlugInformation _plug = ConstantClass.getPlugInformation();
                ScheduleDataSet _s = _plug.getScheduleData();
                if (_s == null)
                    _s = new ScheduleDataSet();
                _s.setOneDayOnOff(mDay, mONOFF);
                // Marks this day as modified with 1, then sends a copy of the plug to the worker
                // as a setup_schedule_power job.
                _s.setModifyDay(mDay, 1);
                _plug.setScheduleData(_s);
                PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_plug.copy(), 1, PlugWorkerObj.plug_work_item.setup_schedule_power));
            }

        });
        mScheduleListView.setAdapter(mAdapter);
        mScheduleListView.setLongClickable(true);
        // Returns false except in one case, so ordinary clicks and long clicks still reach the
        // list.
        mScheduleListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DOWNX = event.getX();
                    DOWNY = event.getY();
                    // In EDIT mode, if the adapter reports a focused row (index 0 or more), this
                    // down event only closes that row's delete confirmation. It is consumed, so it
                    // selects nothing.
                    if (ListMode == EDIT && mAdapter != null) {
                        int _item = mAdapter.isAnyViewFocus();
                        if (_item >= 0) {
                            mAdapter.closeConfirmDeleteView();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Creates a new dialog only when none exists or the last one is no longer showing, so repeated
     * calls never put up a second dialog while one is visible.
     */
    private void showWaittingDialog() {
        if (mWaittingDialog == null) {
            mWaittingDialog = new OwnWaittingDialog(getContext());
            mWaittingDialog.show();
        } else {
            if (!mWaittingDialog.isShowing()) {
                mWaittingDialog = new OwnWaittingDialog(getContext());
                mWaittingDialog.show();
            }
        }
    }

    /**
     * Also closes any waiting dialog the adapter opened, so one call clears both.
     */
    public void closeWaitingDialog() {
        if (mWaittingDialog != null) {
            if (mWaittingDialog.isShowing())
                mWaittingDialog.cancel();
        }
        if (mAdapter != null)
            mAdapter.closeWaitingDialog();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Every layout pass puts the menu back just above the top edge at the right and clears the
        // flag. A relayout therefore hides an open menu with no animation.
        mMenuView.layout(getWidth() - mMenuView.getWidth(), -mMenuView.getHeight(), getWidth(), 0);
        isMenuShowing = false;
    }

    /**
     * Toggles the menu. A shown menu slides up and ends just above the top edge. A hidden menu
     * slides down by its height and ends at top 0, after which isMenuShowing becomes true.
     */
    public void showDetailItem() {
        if (isMenuShowing) {
            TranslateAnimation _anim = new TranslateAnimation(0, 0, 0, -mMenuView.getHeight());
            _anim.setDuration(300);
            _anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int l, t, r, b;

                    r = PlugScheduleSettingPage.this.getWidth();
                    t = -PlugScheduleSettingPage.this.mMenuView.getHeight();
                    l = r - PlugScheduleSettingPage.this.mMenuView.getWidth();
                    b = t + PlugScheduleSettingPage.this.mMenuView.getHeight();

                    PlugScheduleSettingPage.this.mMenuView.clearAnimation();
                    PlugScheduleSettingPage.this.mMenuView.layout(l, t, r, b);
                    PlugScheduleSettingPage.this.isMenuShowing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mMenuView.startAnimation(_anim);
        } else {
            TranslateAnimation _anim = new TranslateAnimation(0, 0, 0, mMenuView.getHeight());
            _anim.setDuration(300);
            _anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int l, t, r, b;

                    r = PlugScheduleSettingPage.this.getWidth();
                    t = 0;
                    l = r - PlugScheduleSettingPage.this.mMenuView.getWidth();
                    b = t + PlugScheduleSettingPage.this.mMenuView.getHeight();

                    PlugScheduleSettingPage.this.mMenuView.clearAnimation();
                    PlugScheduleSettingPage.this.mMenuView.layout(l, t, r, b);
                    PlugScheduleSettingPage.this.isMenuShowing = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Before sliding down, the menu is laid out one pixel below its hidden spot and the
            // animation runs from there. The end listener then places it from 0 to its height.
            mMenuView.layout(getWidth() - mMenuView.getWidth(), -mMenuView.getHeight() + 1, getWidth(), 1);
            mMenuView.startAnimation(_anim);
        }
    }

    public static int getListMode() {
        return ListMode;
    }

    /**
     * Thirty rules is the limit. Reaching it shows an alert and leaves ListMode unchanged.
     */
    private OnClickListener AddScheduleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            //到達最大時間調度數目
            if (mList.size() >= 30) {
                OwnAlertDialog _alert = new OwnAlertDialog(getContext(), getResources().getString(R.string.schedule_max_size_info));
                _alert.show();
            } else {
                // ListMode is set before navigation; the detail page is opened with ADD and this
                // day.
                ListMode = ADD;
                MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
                if (_controll != null)
                    _controll.goOnePage(MainLayout.page_enum.schedule_settting_detail, null, ADD, mDay);
            }
        }
    };

    private OnClickListener EditScheduleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reloads the list without animation in EDIT mode, which also hides the add button
            // through updateView, then asks the controller to show the schedule_settting page.
            ListMode = EDIT;
            updateScheduleList(false);
            MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
            if (_controll != null)
                _controll.goOnePage(MainLayout.page_enum.schedule_settting);
        }
    };

    private OnClickListener RefreshScheduleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Returns to NORMAL. When both the plug and the worker exist, it shows the waiting
            // dialog and queues a get_control_rules job with the plug object itself rather than a
            // copy.
            ListMode = NORMAL;
            PlugInformation _plug = ConstantClass.getPlugInformation();
            if (_plug != null) {
                PlugWorkerObj _work = PlugWorkerObj.getClassObj();
                if (_work != null) {
                    showWaittingDialog();
                    _work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.get_control_rules));
                }

            }

        }
    };

    /**
     * With animation, the list slides up by its full height over 400 ms, then fades from 0.3 to
     * full alpha over 300 ms. The adapter is notified only at that point, so the new rows appear
     * as the fade starts. The add button's visibility is set right away, not after the animation.
     */
    public void updateView(boolean animation) {
        if (mAdapter != null) {
            if (!animation)
                mAdapter.notifyDataSetChanged();
            else {
                TranslateAnimation _ainm = new TranslateAnimation(0, 0, 0, -mScheduleListView.getHeight());
                _ainm.setDuration(400);
                _ainm.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AlphaAnimation _alpha = new AlphaAnimation(0.3f, 1.0f);
                        _alpha.setDuration(300);
                        mScheduleListView.startAnimation(_alpha);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mScheduleListView.startAnimation(_ainm);
            }

        }
        if (ListMode == EDIT)
            hideAddScheduleButton();
        else
            showAddScheduleButton();
    }

    private void clearViewList() {
        if (mAdapter != null) {
            mAdapter.clearViewList();
        }
    }

    /**
     * Order matters: the adapter's cached views are dropped first, then initData refills the
     * shared list, then updateView redraws it.
     */
    public void updateScheduleList(boolean animation) {
        clearViewList();
        initData();
        updateView(animation);
    }

    /**
     * Handles the result of a switch click: it re-enables the switch and closes this page's
     * waiting dialog. If no plug or schedule is stored, the switch keeps the intermediate image
     * and the adapter state is left unchanged.
     */
    public void updateSchedulePower() {
        ImageButton _schedule_table_switch = (ImageButton) findViewById(R.id.schedule_table_switch);

        if (_schedule_table_switch != null) {
            _schedule_table_switch.setEnabled(true);
            PlugInformation _plug = ConstantClass.getPlugInformation();
            if (mWaittingDialog != null) {
                if (mWaittingDialog.isShowing())
                    mWaittingDialog.cancel();
            }
            if (_plug != null) {
                ScheduleDataSet _schedule = _plug.getScheduleData();
                if (_schedule != null) {
                    mONOFF = _schedule.getOneDayOnOff(mDay);
                    if (mONOFF) {
                        mAdapter.ScheduleEnable();
                        mAdapter.notifyDataSetChanged();
                        _schedule_table_switch.setImageResource(R.drawable.on);
                    } else {
                        mAdapter.ScheduleDisable();
                        mAdapter.notifyDataSetChanged();
                        _schedule_table_switch.setImageResource(R.drawable.off);
                    }
                }
            }
        }
    }

    /**
     * Called from updateView: the button is GONE in EDIT mode and VISIBLE otherwise.
     */
    public void hideAddScheduleButton() {
        findViewById(R.id.add_schedule).setVisibility(View.GONE);
    }

    public void showAddScheduleButton() {
        findViewById(R.id.add_schedule).setVisibility(View.VISIBLE);
    }
}
