/*
 * Base for tests that run the app against a fresh PlugNetwork, with the phone on the Wi-Fi network
 * HomeNetwork. JUnit makes a new instance per test, so each test has its own AppHost; network runs
 * before any subclass's @Before, and stop tears the app down before the plugs close. The helpers
 * write a plug's day schedule, read the current page and a view's text, and open a plug's
 * settings.
 */
package com.garmetra.smartplugin;

import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.layout.MainLayout;
import com.garmetra.smartplugin.layout.MainLayout_UIControll;

import org.junit.After;
import org.junit.Before;

import standin.PlugDevice;
import standin.PlugNetwork;

/** A run of the app on this machine's stand-in plugs, the phone on a home Wi-Fi network. */
public abstract class AppTest {
    protected final AppHost host = new AppHost();
    protected PlugNetwork net;

    @Before
    public void network() throws Exception {
        net = new PlugNetwork();
        host.wifi("HomeNetwork");
    }

    @After
    public void stop() throws Exception {
        host.stop();
        net.close();
    }

    /** Gives plug's day the rules list (the plug's own form) and on-spans {start, end} in minutes. */
    protected static void rules(PlugDevice plug, int day, String list, int[]... on) {
        // Each of the 360 characters covers 4 minutes of the 1440-minute day, '0' off and 'F' on;
        // an end is exclusive, so {480, 540} fills slots 120 to 134.
        char[] map = "0".repeat(360).toCharArray();
        for (int[] span : on) {
            for (int m = span[0]; m < span[1]; m += 4) {
                map[m / 4] = 'F';
            }
        }
        // day becomes the suffix of both element names: the map goes in the day's element and list
        // in its .List element.
        plug.answer("<?xml version=\"1.0\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"setup\"><SCHEDULE>"
                + "<Device.System.Power.Schedule." + day + " value=\"ON\">" + new String(map) + "</Device.System.Power.Schedule."
                + day + "><Device.System.Power.Schedule." + day + ".List>" + list + "</Device.System.Power.Schedule." + day
                + ".List></SCHEDULE></CMD></SMARTPLUG>");
    }

    protected MainLayout.page_enum page() {
        return MainLayout_UIControll.getClassObj().getPresentPage();
    }

    /** The text of view id (see AppHost.view). */
    protected String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Home, edit, the plug's settings, read from the plug. */
    protected void openSettings(String plug) {
        host.startHome();
        // top_left_button switches home into edit mode with its draggable list.
        host.tap(R.id.top_left_button);
        ListView drag = host.activity.get().findViewById(R.id.plugs_list_drag);
        // Every row whose name matches has its settings button tapped.
        for (int i = 0; i < drag.getChildCount(); i++) {
            if (((TextView) drag.getChildAt(i).findViewById(R.id.plug_name)).getText().toString().equals(plug)) {
                host.tap(drag.getChildAt(i).findViewById(R.id.plug_settings));
            }
        }
        // Done when the settings page is showing and no dialog is open.
        host.waitFor("the settings read", 20000, () -> page() == MainLayout.page_enum.settings && host.dialog() == null);
    }
}
