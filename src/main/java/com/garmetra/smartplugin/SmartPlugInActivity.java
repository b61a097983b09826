/*
 * Main activity that routes background events to the UI. Broadcasts and worker results become
 * Handler messages, and handleMessage dispatches them by code to the MainLayout_UIControll
 * singleton. It binds ConnectManagerService and keeps the binder in a static field so other code
 * can reach it through getServer. The binder is initialised on connect, saved on pause and on
 * leaving by back, and cleared on destroy. Screen size is cached statically at creation, the
 * layout is chosen by isTablet, and PlugWorkerObj gets this activity's handler so its results
 * arrive on the main thread.
 */
package com.garmetra.smartplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.garmetra.smartplugin.layout.MainLayout;
import com.garmetra.smartplugin.layout.MainLayout_UIControll;
import com.garmetra.smartplugin.obj.PlugWorkerObj;

import io.fabric.sdk.android.Fabric;

public class SmartPlugInActivity extends Activity implements Handler.Callback {
    private final static String ACTIVITY_TAG = "SmartPlugInActivity.";

    /**
     * Pixel size of the default display, set in onCreate and shared statically; 0 until the first
     * onCreate has run.
     */
    private static int mWidth;
    private static int mHeight;

    /**
     * Built on the main thread when the activity is constructed, with this activity as its
     * callback, so every message lands in handleMessage.
     */
    private Handler mHandler = new Handler(this);
    private PlugWorkerObj mPlugWorkerObj;

    /**
     * Static, so it outlives a single instance and is read by getServer; null before the first
     * connection, after a disconnect and after onDestroy.
     */
    private static ConnectManagerService.CMBinder mService;

    /**
     * handleMessage switches on these values, so a sender must use one of them and attach the obj
     * type that its case casts to. The codes sit in blocks starting at 1, 16, 32 and 48, and a new
     * code must not repeat an existing value.
     */
    public static final int MSG_UPDATE_PLUG_LIST = 1;
    public static final int MSG_ALERT_DIALOG = 2;
    public static final int MSG_CLOSE_WAITTING_DIALOG = 3;
    public static final int MSG_SETTINGPAGE_FIALED_TO_GET_SYSTEM_INFO = 4;
    public static final int MSG_SETTINGPAGE_FIALED_TO_GET_SCHEDULE = 5;
    public static final int MSG_SETTING_PAGE_PW_UPDATE = 6;
    public static final int MSG_CLOSE_SETWIFI_WAITTING_DIALOG = 7;
    public static final int MSG_ADDPAGE_CONNECT_TO_PLUG_HOTSPOT = 8;
    public static final int MSG_SEQUENCE_SSIDList = 9;

    public static final int MSG_DID_REFRESH = 16;
    public static final int MSG_HOMEPAGE_FIALED_TO_GET_SCHEDULE = 17;
    public static final int MSG_HOMEPAGE_SUCCEED_TO_GET_SCHEDULE = 18;
    public static final int MSG_GET_MAIL_INFO = 19;
    public static final int MSG_GO_SETTING_PAGE = 20;
    public static final int MSG_UPDATE_SETTINGPAGE_DST = 21;
    public static final int MSG_RESETDEFAULT_WAITTING_DIALOG = 22;
    public static final int MSG_RESETDEFAULT_RESULT = 23;

    public static final int MSG_SUCCEED_TO_GET_METER_INFO = 24;
    public static final int MSG_FAILED_TO_GET_METER_INFO = 25;

    public static final int MSG_UPDATE_SCHEDULE = 32;
    public static final int MSG_UPDATE_SCHEDULE_POWER = 33;
    public static final int MSG_SCHEDULE_SETUP_SUCCEED = 34;
    public static final int MSG_GO_PRE_PAGE = 35;
    public static final int MSG_UPDATE_POWER_PRICE = 36;
    public static final int MSG_SETTINGPAGE_FIALED_TO_GET_USAGE = 37;
    public static final int MSG_UPDATE_USAGE = 38;
    public static final int MSG_UPDATE_PLUG_NAME = 39;

    public static final int MSG_UPDATE_SYSTEM_TIME = 40;
    public static final int MSG_CLOSE_ALARM_DIALOG = 41;

    public static final int MSG_GO_BUDGET_CONTROL = 48;
    public static final int MSG_SUCCEED_TO_SETUP_USAGE = 49;
    public static final int MSG_SCHEDULE_DELETE_SUCCEED = 50;
    public static final int MSG_CHECK_PLUG_TIME = 51;
    public static final int MSG_UPDATE_PLUG_TIME = 52;
    public static final int MSG_CHANGE_DATE_FORMAT = 53;
    public static final int MSG_SHOW_NOT_SUPPORT_DIALOG = 54;

    /**
     * Turns app broadcasts into handler messages so the UI work runs through handleMessage; only
     * the finish action acts directly on the activity.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();

            if (_action.equals("action.finish.activity")) {
                SmartPlugInActivity.this.finish();
            }
            else if (_action.equals("action.update.plug.list")) {
                Message _msg = mHandler.obtainMessage(MSG_UPDATE_PLUG_LIST);
                mHandler.sendMessage(_msg);
            }
            else if (_action.equals("action.check.plug.time"))
            {
                Message _msg = mHandler.obtainMessage(MSG_CHECK_PLUG_TIME);
                mHandler.sendMessage(_msg);
            }
            else if (_action.equals("android.intent.action.TIME_SET")) {
                // update the date format
                String _format = Settings.System.getString(getContentResolver(),
                        Settings.System.TIME_12_24);
                // The 12/24 setting can be null when it has never been chosen; then no message is
                // sent and the current format stays.
                if (_format != null) {
                    boolean is24Hour = false;
                    // Only "24" selects the 24-hour format; "12" or any other value gives false.
                    if (_format.equals("24")) {
                        is24Hour = true;
                    }
                    // The Boolean travels in obj and is unboxed by the MSG_CHANGE_DATE_FORMAT
                    // case.
                    Message _msg = mHandler.obtainMessage(MSG_CHANGE_DATE_FORMAT, is24Hour);
                    mHandler.sendMessage(_msg);
                }
            }

        }


    };

    /**
     * Receives the binder asynchronously after bindService, so mService is still null for some
     * time after onCreate returns.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = ((ConnectManagerService.CMBinder) service).getService();
            // doInit is called on every connection, including a reconnect after the service was
            // lost.
            mService.doInit();

            try {
                // When initialisation is already complete, the plug time check starts now.
                // Otherwise a later check-plug-time broadcast triggers it.
                if(mService.isDoneforInit())
                {
                    // getClassObj can return null before the layout has built its controller; the
                    // catch below swallows the resulting NullPointerException.
                    MainLayout_UIControll.getClassObj().checkPlugTime();
                }
            }
            catch(NullPointerException e)
            {
                // the UI controller may not exist yet
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // Must come before setContentView, which is why it is done before the layout is chosen at
        // the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // get UI size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll lifts the strict-mode checks for this thread, which includes allowing
            // network calls on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The worker keeps this handler and posts its results to it, so the handler must exist
        // before this call.
        mPlugWorkerObj = PlugWorkerObj.getInstance(SmartPlugInActivity.this, mHandler);

        // initialize service
        Intent _service = new Intent(this, ConnectManagerService.class);
        _service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // BIND_AUTO_CREATE starts the service if it is not running; mConnection is called later,
        // not during this call.
        bindService(_service, mConnection, BIND_AUTO_CREATE);

        IntentFilter _Filter = new IntentFilter();
        _Filter.addAction("action.finish.activity");
        _Filter.addAction("action.update.plug.list");
        _Filter.addAction("action.check.plug.time");
        _Filter.addAction(Intent.ACTION_TIME_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the action strings here must match those
        // tested in onReceive.
        registerReceiver(mBroadcastReceiver, _Filter);

        // controll the layout
        if (!isTablet(this))
            setContentView(R.layout.main_layout);
        else
            setContentView(R.layout.main_layout_table);
    }

    /**
     * Returns the same static binder as getServer; either may be null while unbound.
     */
    public ConnectManagerService.CMBinder getService() {
        return mService;
    }

    /**
     * Static access for code that has no reference to the activity.
     */
    public static ConnectManagerService.CMBinder getServer() {
        return mService;
    }

    @Override
    protected void onDestroy() {
        // The static binder is cleared first so that no caller of getServer gets it during
        // teardown. The receiver is then unregistered and the service unbound, matching what
        // onCreate registered and bound.
        mService = null;
        mPlugWorkerObj.Destroy();
        ConstantClass.close();
        unregisterReceiver(mBroadcastReceiver);
        unbindService(mConnection);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {

        // Saving is skipped when the service is not yet bound or already cleared.
        if (mService != null) {
            ConstantClass.printForDebug(ACTIVITY_TAG + "onPause - Service.saveData");
            mService.saveData();
        }

        super.onPause();
    }

    public static int getWidth() {
        return mWidth;
    }

    public static int getHeight() {
        return mHeight;
    }

    @Override
    public void onBackPressed() {

        // When the controller can go back one view, it does so. When it cannot, data is saved and
        // the whole process is killed instead of finishing the activity. When the controller is
        // null, back does nothing.
        MainLayout_UIControll _MainLayout_UIControll = MainLayout_UIControll.getClassObj();
        if (_MainLayout_UIControll != null) {
            if (!_MainLayout_UIControll.goBackView()) {
                if (mService != null) {
                    mService.saveData();
                }

                android.os.Process.killProcess(android.os.Process.myPid());


            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        // Every message is dropped when the UI controller does not exist yet.
        MainLayout_UIControll _UI = MainLayout_UIControll.getClassObj();
        if (_UI != null) {
            switch (msg.what) {
            case MSG_UPDATE_PLUG_LIST:
                _UI.updateHomePlugList();
                break;
            case MSG_ALERT_DIALOG:
                _UI.showAlertDialog((String) msg.obj);
                break;
            case MSG_CLOSE_WAITTING_DIALOG:
                _UI.closeWaittingDialog();
                break;
            case MSG_SETTINGPAGE_FIALED_TO_GET_SYSTEM_INFO:
                _UI.notifyFailed(MainLayout_UIControll.NOTIFY_SETTING_GET_SYSTEM_INFO);
                break;
            case MSG_SETTINGPAGE_FIALED_TO_GET_SCHEDULE:
                _UI.notifyFailed(MainLayout_UIControll.NOTIFY_SETTING_GET_SCHEDULE);
                break;
            case MSG_SETTING_PAGE_PW_UPDATE:
                _UI.updateSettingPage();
                break;
            case MSG_CLOSE_SETWIFI_WAITTING_DIALOG:
                // obj must be an Integer here but a Boolean for
                // MSG_ADDPAGE_CONNECT_TO_PLUG_HOTSPOT; a different type causes a
                // ClassCastException.
                _UI.closeWaittingDialog((Integer) msg.obj);
                break;
            case MSG_ADDPAGE_CONNECT_TO_PLUG_HOTSPOT:
                _UI.closeWaittingDialog((Boolean) msg.obj);
                break;
            case MSG_SEQUENCE_SSIDList:
                _UI.sequenceSSIDList();
                break;
            case MSG_DID_REFRESH:
                _UI.alreadyUpdated();
                break;
            case MSG_HOMEPAGE_FIALED_TO_GET_SCHEDULE:
                _UI.showScheduleListFailed();
                break;
            case MSG_HOMEPAGE_SUCCEED_TO_GET_SCHEDULE:
                _UI.showScheduleList();
                break;
            case MSG_GET_MAIL_INFO:
                _UI.updateEMail();
                break;
            case MSG_GO_SETTING_PAGE:
                _UI.goOnePage(MainLayout.page_enum.settings);
                break;
            case MSG_UPDATE_SETTINGPAGE_DST:
                _UI.updateDSTInformation();
                break;
            case MSG_RESETDEFAULT_WAITTING_DIALOG:
                _UI.closeWaittingDialog(true);
                break;
            case MSG_RESETDEFAULT_RESULT:
                // obj must be a non-null Boolean; true closes the dialog as a success, and false
                // shows the failure text and then closes the plain waiting dialog.
                boolean _result_b = (Boolean) msg.obj;
                if (_result_b) {
                    _UI.closeWaittingDialog(true);
                }
                else {
                    _UI.showAlertDialog(getResources().getString(R.string.other_fail_set));
                    _UI.closeWaittingDialog();
                }
                break;
            case MSG_SUCCEED_TO_GET_METER_INFO:
                _UI.showMeterInfo();
                break;
            case MSG_FAILED_TO_GET_METER_INFO:
                _UI.getMeterInfoFailed();
                break;
            case MSG_UPDATE_SCHEDULE:
                _UI.updateScheduleList();
                break;
            case MSG_UPDATE_SCHEDULE_POWER:
                _UI.updateSchedulePower();
                break;
            case MSG_SCHEDULE_SETUP_SUCCEED:
                // A finished schedule setup refreshes the list exactly like MSG_UPDATE_SCHEDULE.
                _UI.updateScheduleList();
                break;
            case MSG_GO_PRE_PAGE:
                _UI.goBackView();
                break;
            case MSG_UPDATE_POWER_PRICE:
                _UI.updatePowerPrice();
                break;
            case MSG_SETTINGPAGE_FIALED_TO_GET_USAGE:
                _UI.notifyFailed(MainLayout_UIControll.NOTIFY_SETTING_GET_USAGE);
                break;
            case MSG_UPDATE_USAGE:
                _UI.updateUsage();
                break;
            case MSG_UPDATE_PLUG_NAME:
                _UI.updatePlugName();
                break;
            case MSG_UPDATE_SYSTEM_TIME:
                _UI.updateSystemTime();
                break;
            case MSG_CLOSE_ALARM_DIALOG:
                _UI.closeAlarmDialog();
                break;
            case MSG_GO_BUDGET_CONTROL:
                _UI.goOnePage(MainLayout.page_enum.settings_budget);
            	break;
                
            case MSG_SUCCEED_TO_SETUP_USAGE:
            	_UI.succeddToSetupUsage();
            	break;
            case MSG_SCHEDULE_DELETE_SUCCEED:
            	_UI.succeddToDeleteSchedule();
            	break;
            case MSG_CHECK_PLUG_TIME:
                _UI.checkPlugTime();
                break;
            case MSG_UPDATE_PLUG_TIME:
                _UI.updatePlugTime((String)msg.obj);
                break;
            case MSG_CHANGE_DATE_FORMAT:
                _UI.changeDateFormat((Boolean) msg.obj);
                break;
            case MSG_SHOW_NOT_SUPPORT_DIALOG:
                _UI.closeWaittingDialog();
                String _fw_not_support_s = getString(R.string.fw_not_supported);
                // The alert also carries the plug hotspot SSID from ConstantClass.
                _UI.showAlertDialog(_fw_not_support_s, ConstantClass.getHotSpotWiFiSSID());
                break;
            }
        }

        // Returning false lets the Handler's own handleMessage run afterwards; this handler was
        // created without overriding it.
        return false;

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Asks the service to load data only when no plugs are held yet and the binder is already
        // available; on the first resume after onCreate the binding may not have arrived.
        if (ConstantClass.getAllPlugsSize() < 1) {
            if(mService!=null)
            {
                mService.initData();
            }
        }

        MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
        if (_controll != null) {
            // Lets the current view refresh itself after the activity comes back to the
            // foreground.
            _controll.resumeView();
        }
    }

    /**
     * Compares the screen size bits of screenLayout: LARGE and XLARGE count as tablet, while SMALL
     * and NORMAL do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
