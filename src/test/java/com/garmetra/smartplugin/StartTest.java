/*
 * Robolectric tests that start the app's main activity through AppHost under a chosen Wi-Fi state,
 * then check the server status ConstantClass records and what the screen shows. With a network but
 * no plug added first, the plug setup screen and its SSID list appear; with no network, a dialog
 * carries the Wi-Fi notice.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garmetra.smartplugin.layout.MainLayout_UIControll;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, which stop()
     * shuts down after it.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void withNoSavedPlugTheStartOpensPlugSetup() {
        host.wifi("HomeNetwork");
        SmartPlugInActivity main = host.start();
        assertEquals(ConstantClass.cm_service_status.hasnt_plug, ConstantClass.getServerStatus());
        assertTrue(host.texts().contains(main.getString(R.string.tittle_plug_setup)));
        assertTrue(main.findViewById(R.id.add_new_plug_ssid_list).isShown());
        assertTrue(MainLayout_UIControll.getClassObj() != null);
    }

    @Test
    public void withWifiOffTheStartShowsTheWifiNotice() {
        // A null name stands for Wi-Fi being off, as the wifi_disable status asserted next shows.
        host.wifi(null);
        SmartPlugInActivity main = host.start();
        assertEquals(ConstantClass.cm_service_status.wifi_disable, ConstantClass.getServerStatus());
        // The notice is read from the latest dialog Robolectric recorded, so it must be the last
        // dialog the start showed.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg);
        assertEquals(main.getString(R.string.other_wifi_disable), msg.getText().toString());
    }
}
