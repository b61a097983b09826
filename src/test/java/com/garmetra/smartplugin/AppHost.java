/*
 * Drives the app under Robolectric the way a phone would host it. wifi and inRange shape what
 * WifiManager and ConnectivityManager report. bindService creates ConnectManagerService and
 * registers its binder, so the app's own bindService receives it; start and savePlugsFoundOnLan
 * each bind a fresh service first. start, launchStarted and closeTop move activities through their
 * lifecycles and keep a stack of covered ones in below. Every wait goes through idle, which
 * advances the main looper in 50 ms steps, follows the app's Wi-Fi requests and sleeps briefly so
 * the app's threads progress; stop unwinds the stack, then the dialogs, then the service.
 */
package com.garmetra.smartplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.obj.SearchObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.PlugNetwork;

/**
 * The host's part of a run, as a phone does it: Wi-Fi joined to a network, the service bound,
 * each started activity launched, the main looper run while the app's threads work.
 */
public class AppHost {
    static {
        // Android's own HTTP stack, as on a phone: its connection may be sent again as a POST after
        // its 401 (the JVM's refuses). Installed once per JVM.
        try {
            URLStreamHandler android = (URLStreamHandler) Class.forName("com.android.okhttp.HttpHandler")
                    .getConstructor().newInstance();
            // The factory answers only http; returning null for any other protocol leaves the
            // JVM's own handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? android : null);
        } catch (Error | ReflectiveOperationException e) {
            // an earlier sandbox of this JVM installed it
        }
        // the plugs, the search broadcast and the relay are all on this machine, at this run's own address
        System.setProperty("smartplug.ap.address", PlugNetwork.ADDRESS);
        // Set in the static initializer, so they are in place before the first AppHost exists and
        // before any test drives the app.
        System.setProperty("smartplug.search.address", PlugNetwork.ADDRESS);
        System.setProperty("smartplug.relay.host", PlugNetwork.ADDRESS);
    }

    /**
     * The Robolectric application of the current test; every system service below is taken from
     * it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until bindService runs; savePlugsFoundOnLan destroys it and sets it back to null, which
     * stop checks.
     */
    public ServiceController<ConnectManagerService> service;
    /**
     * The activity on screen; the ones it covers wait in below.
     */
    public ActivityController<? extends Activity> activity;

    /** Joins Wi-Fi network ssid, a network the phone has saved; null leaves Wi-Fi off. No other network is in range. */
    public void wifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled exactly when a network is given.
        wifi.setWifiEnabled(ssid != null);
        // Scan results start empty, so only networks later added with inRange are in range.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports an SSID in double quotes, and the unknown-SSID marker when not
        // connected, so the app sees the same forms here.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : "\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        if (ssid != null) {
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"" + ssid + "\"";
            // Saving the configuration makes the joined network one of the phone's saved networks.
            wifi.addNetwork(home);
        }
        // With Wi-Fi off there is no active network at all, so connectivity checks report the
        // phone offline; otherwise a connected Wi-Fi network is reported.
        NetworkInfo net = ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
    }

    /** Puts an open network (a plug's setup hotspot) in the phone's range. */
    public void inRange(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The current list is copied and extended, so several calls put several hotspots in range
        // at once.
        List<ScanResult> results = new ArrayList<ScanResult>(wifi.getScanResults());
        // Every hotspot gets the same BSSID and a strong signal; "[ESS]" lists no security, which
        // makes it an open network.
        results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -40, 2437));
        shadowOf(wifi).setScanResults(results);
    }

    /**
     * The (network id, attemptConnect) pair that followWifi last acted on, so each enableNetwork
     * call causes one reconnect rather than one per idle step.
     */
    private Pair<Integer, Boolean> joined;

    /** The phone joins the network that the app last enabled to connect to, as Wi-Fi does by itself. */
    private void followWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Robolectric records the last enableNetwork call as its network id and attemptConnect
        // flag; null if the app never called it.
        Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        // Only an enable that asks to connect and differs from the one already followed is acted
        // on; Pair.equals compares both parts, so enabling the same network again with the same
        // flag changes nothing.
        if (last != null && last.second && !last.equals(joined)) {
            joined = last;
            wifi.reconnect();
        }
    }

    /**
     * The service's binder, kept so start can hand it to the main activity's connection and
     * startHome can poll it.
     */
    private IBinder binder;

    /** Creates the service and answers bindService with its binder. */
    public void bindService() {
        // create() runs onCreate; each call builds a new service instance.
        service = Robolectric.buildService(ConnectManagerService.class).create();
        Intent intent = new Intent(app, ConnectManagerService.class);
        // onBind is called directly, as the system would on the first bind.
        binder = service.get().onBind(intent);
        // From here Robolectric answers bindService for this intent by connecting to this
        // component with this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ConnectManagerService.class), binder);
    }

    /**
     * An earlier run: the plugs that the app's LAN search finds are added with this password and
     * the app writes them to pluginfo.cfg.
     */
    public void savePlugsFoundOnLan(String password) {
        // A price of 0 is stored as the meter rate.
        savePlugsFoundOnLan(password, 0);
    }

    /** As savePlugsFoundOnLan, the user having set the price of a kWh there too. */
    public void savePlugsFoundOnLan(String password, float price) {
        bindService();
        List<PlugInformation> found;
        // an earlier run's search may still be going: the app runs one at a time
        while ((found = SearchObj.getInstance().runSearch(30, 3000)) == null) {
            // runSearch returns null while another search is running; each retry advances the
            // looper 100 ms so that search can finish.
            idle(100);
        }
        // Every plug found gets the same password and a fresh MeterDataSet whose rate is price,
        // then is added to ConstantClass's list.
        for (PlugInformation plug : found) {
            plug.setPassword(password);
            MeterDataSet meter = new MeterDataSet();
            meter.setRate(price);
            plug.setMeterDataSet(meter);
            ConstantClass.addOnePlug(plug);
        }
        ((ConnectManagerService.CMBinder) service.get().onBind(null)).saveData();
        // After saving, the list is closed and the service destroyed, so the next start begins
        // like a new launch; service is nulled so stop does not destroy it again.
        ConstantClass.close();
        service.destroy();
        service = null;
    }

    /** Starts the app from its launcher activity and follows it to the main screen. */
    public SmartPlugInActivity start() {
        // A new service is bound for this start, even when savePlugsFoundOnLan made one before.
        bindService();
        // setup() takes the splash through create, start and resume and makes it visible.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = welcome;
        Intent next = null;
        // Polls for the splash's startActivity every 50 ms of looper time, up to 20,000 ms, which
        // is 400 steps.
        for (int ms = 0; ms < 20000 && next == null; ms += 50) {
            idle(50);
            next = shadowOf(welcome.get()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the splash started no activity");
        }
        // The splash goes through pause, stop and destroy before the main screen is built.
        welcome.pause().stop().destroy();
        // as on a phone, the main screen's bind reply comes after its first layout pass
        List<String> unbindable = ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation()))
                .getUnbindableActions();
        // The bind intent has no action, so listing a null action keeps Robolectric from answering
        // the main activity's bindService while setup runs; the reply is delivered by hand below.
        unbindable.add(null);
        ActivityController<SmartPlugInActivity> main = Robolectric.buildActivity(SmartPlugInActivity.class, next).setup();
        activity = main;
        // Removed again right after setup, so later binds are answered as usual.
        unbindable.remove(null);
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The last connection registered is the main activity's; it gets the same binder the
        // service returned.
        bound.get(bound.size() - 1).onServiceConnected(new ComponentName(app, ConnectManagerService.class), binder);
        idle(1000);
        return main.get();
    }

    /**
     * Activities covered by a launched one, oldest first; they are only paused, so closeTop can
     * resume them.
     */
    private final List<ActivityController<? extends Activity>> below = new ArrayList<>();

    /** Launches the activity that the one on screen started, over it (as the phone does). */
    public Activity launchStarted() {
        // Precondition: the activity on screen has called startActivity; the intent comes from
        // Robolectric's record of it.
        Intent next = shadowOf(activity.get()).getNextStartedActivity();
        activity.pause();
        below.add(activity);
        try {
            // The class is looked up from the intent's component, and the intent itself is passed
            // so the new activity sees its extras.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle(500);
        return activity.get();
    }

    /** Closes the activity on screen and returns to the one below. */
    public void closeTop() {
        // Precondition: below is not empty.
        activity.pause().stop().destroy();
        activity = below.remove(below.size() - 1);
        // The revealed activity was only paused, so resume is enough.
        activity.resume();
        idle(300);
    }

    /** Runs the main looper for ms of its time, letting the app's threads run alongside. */
    public void idle(long ms) {
        // Each step is 50 ms of looper time, so ms is rounded up to a multiple of 50: idle(120)
        // runs three steps, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            // Checked before each step, so an enableNetwork by the app is answered within 50 ms of
            // looper time.
            followWifi();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The looper's clock is simulated; this short real sleep is what gives the app's
                // background threads time to run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final pass runs whatever is due at the time reached, including tasks the last step
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until done holds, or fails after ms of real time. */
    public void waitFor(String what, long ms, BooleanSupplier done) {
        // The condition is tested before any idle, so one that already holds returns at once; the
        // deadline is in real time, not looper time.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                // The failure lists what the screen and any dialog show, to tell why the wait
                // ended.
                throw new AssertionError("timed out waiting for " + what + "; screen: " + texts() + ", dialog: " + dialogTexts());
            }
            idle(100);
        }
    }

    /** Starts the app with plugs and answers the start's questions: any time check (No), then any firmware notice. */
    public SmartPlugInActivity startHome() {
        SmartPlugInActivity main = start();
        // a slow start-up ends after the splash and asks then
        waitFor("the service's start-up", 60000, () -> ((ConnectManagerService.CMBinder) binder).isDoneforInit());
        // Half a second more lets the start-up's first dialog appear.
        idle(500);
        // The time-check dialog is recognized by its plug_list view and answered first; the
        // firmware notice, recognized by checkfw_again, is checked after it.
        if (dialog() != null && dialog().findViewById(R.id.plug_list) != null) {
            tap(R.id.no);
        }
        if (dialog() != null && dialog().findViewById(R.id.checkfw_again) != null) {
            tap(R.id.ok);
        }
        return main;
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        // getShownDialogs may still hold dialogs closed since, so the search runs from the newest
        // and skips any that are no longer showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The view id of the topmost dialog on screen that has it, else of the screen. */
    public <T extends View> T view(int id) {
        // Newest showing dialog first; a dialog that lacks the id is passed over, and the activity
        // is searched only when none has it. The result may be null, and the cast is unchecked.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (v != null) {
                return (T) v;
            }
        }
        return (T) activity.get().findViewById(id);
    }

    /** Taps the view id (see view) and lets the app answer. */
    public void tap(int id) {
        idle(100);   // a dialog just shown wires its buttons in its show listener
        View v = view(id);
        // A view that exists but is hidden counts as absent.
        if (v == null || !v.isShown()) {
            // The resource entry name makes the message readable.
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on screen: " + texts());
        }
        tap(v);
    }

    public void tap(View v) {
        v.performClick();
        // 300 ms of looper time for the app's click handling and any work it posts.
        idle(300);
    }

    /** Types text into the edit field id. */
    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        // The text is set directly, without key events, so only text watchers see the change.
        idle(100);
    }

    /** Home's row of the plug named name. */
    public View homeRow(String name) {
        // Only the ListView's current child views are searched, so a row scrolled out of view is
        // not found.
        ListView list = activity.get().findViewById(R.id.plugs_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.plug_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " on home: " + texts());
    }

    /** Home's rows as "name:ON" or "name:OFF". */
    public List<String> homeRows() {
        List<String> rows = new ArrayList<String>();
        ListView list = activity.get().findViewById(R.id.plugs_list);
        // A missing or hidden list gives an empty list rather than an error.
        if (list == null || !list.isShown()) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageButton power = row.findViewById(R.id.plug_power);
            // The state is read from the resource the power button's drawable was created from;
            // any icon other than on or off shows as "?", so a row reads like "Lamp:ON".
            int icon = shadowOf(power.getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.plug_name)).getText() + ":"
                    + (icon == R.drawable.on ? "ON" : icon == R.drawable.off ? "OFF" : "?"));
        }
        return rows;
    }

    /** Answers the plug time dialog, shown when a plug's time zone differs from the phone's. */
    public void answerTimeDialog(int button) {
        // The dialog is recognized by its plug_list view; the wait allows up to 10 s of real time.
        waitFor("the time dialog", 10000, () -> dialog() != null && dialog().findViewById(R.id.plug_list) != null);
        tap(button);
    }

    /** The texts of the shown TextViews (buttons too) of the main window, top to bottom. */
    public List<String> texts() {
        List<String> out = new ArrayList<String>();
        collect(activity.get().getWindow().getDecorView(), out);
        return out;
    }

    /** The texts of the dialog on screen, top to bottom. */
    public List<String> dialogTexts() {
        List<String> out = new ArrayList<String>();
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so nothing below it is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the walk is depth first, parent before children, so texts come
        // in layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public void screenshot(File file) throws IOException {
        View root = activity.get().getWindow().getDecorView();
        // The window must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ or any other parent folder when needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the run as the system would: activity, then service. */
    public void stop() {
        // Stacked activities are closed one by one first, each resuming the one below, until only
        // the bottom one is left in activity.
        while (!below.isEmpty()) {
            closeTop();
        }
        // Null when the run never started an activity.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.dismiss();   // the system removes an ended activity's windows
            }
        }
        // Null after savePlugsFoundOnLan or when nothing was bound.
        if (service != null) {
            service.destroy();
        }
        // The last idle lets posted teardown work run.
        idle(100);
    }
}
