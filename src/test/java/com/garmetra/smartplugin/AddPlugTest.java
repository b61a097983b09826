package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.layout.MainLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The add-plug jobs: a plug found on the LAN, and a new plug set up through its hotspot. */
@RunWith(RobolectricTestRunner.class)
public class AddPlugTest extends AppTest {

    /** The names in list id, top to bottom. */
    private List<String> names(int list, int name) {
        List<String> out = new ArrayList<>();
        ListView view = host.activity.get().findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(name);
            if (text != null && text.getText().length() > 0) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    private View row(int list, int name, String text) {
        ListView view = host.activity.get().findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView t = view.getChildAt(i).findViewById(name);
            if (t != null && t.getText().toString().equals(text)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + names(list, name));
    }

    private void tapRow(int list, int name, String text) {
        ListView view = host.activity.get().findViewById(list);
        View row = row(list, name, text);
        view.performItemClick(row, view.getPositionForView(row), 0);
        host.idle(300);
    }

    private void pullDown(int list) {
        View view = host.activity.get().findViewById(list);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
        host.idle(500);
    }

    @Test
    public void theLanSearchListsNewPlugsOnlyAndAddsOneWithItsPassword() {
        net.heater.onLan = false;
        host.savePlugsFoundOnLan("1234");
        host.startHome();
        host.tap(R.id.top_right_button);
        assertEquals(MainLayout.page_enum.add_plug, page());
        host.waitFor("the search on open", 20000, () -> host.dialog() == null);
        assertFalse(names(R.id.add_plug_found_list, R.id.plug_name).contains("Lamp"));

        net.heater.onLan = true;
        pullDown(R.id.add_plug_found_list);
        host.waitFor("the heater found", 20000, () -> names(R.id.add_plug_found_list, R.id.plug_name).contains("Heater"));
        assertFalse(names(R.id.add_plug_found_list, R.id.plug_name).contains("Lamp"));

        tapRow(R.id.add_plug_found_list, R.id.plug_name, "Heater");
        host.tap(R.id.ok);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.add_plug_no_password)));
        host.type(R.id.plug_password, "wrong");
        host.tap(R.id.ok);
        host.waitFor("the wrong password", 20000,
                () -> host.dialogTexts().contains(host.app.getString(R.string.add_plug_password_worng)));
        host.tap(R.id.ok);
        host.type(R.id.plug_password, "1234");
        host.tap(R.id.ok);
        host.waitFor("the heater added", 20000, () -> ConstantClass.getOnePlug(net.heater.mac) != null
                && row(R.id.add_plug_found_list, R.id.plug_name, "Heater").findViewById(R.id.plug_already_add).isShown());
    }

    @Test
    public void aPlugWithFirmwareThisAppDoesNotSupportIsRefusedAndHelpOpensAndReturns() {
        net.heater.onLan = false;
        host.savePlugsFoundOnLan("1234");
        net.heater.onLan = true;
        net.heater.firmware = "3.00";
        host.startHome();
        host.tap(R.id.top_right_button);
        host.waitFor("the heater found", 20000, () -> names(R.id.add_plug_found_list, R.id.plug_name).contains("Heater"));
        tapRow(R.id.add_plug_found_list, R.id.plug_name, "Heater");
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.fw_not_supported)));
        host.tap(R.id.ok);

        host.tap(R.id.help_button);
        assertEquals(MainLayout.page_enum.add_plug_help, page());
        host.activity.get().onBackPressed();
        host.idle(500);
        assertEquals(MainLayout.page_enum.add_plug, page());
    }

    /** The setup hotspot's name: the literal that the app looks for (ConnectManagerService.checkWIFISSID). */
    private static String hotspot() throws Exception {
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/garmetra/smartplugin/ConnectManagerService.java")));
        Matcher m = Pattern.compile("connectedSSID\\.indexOf\\(\"([^\"]+)\"\\)").matcher(source);
        assertTrue(m.find());
        return m.group(1);
    }

    /** Home, Add, "Add new one": the phone joins the new plug's hotspot and lists the networks the plug sees. */
    private void openSetup() throws Exception {
        net.startSetupPlug();
        net.fresh.networks.add(new String[] {"Garden", "OPEN", "NONE", ""});
        net.fresh.networks.add(new String[] {"Office", "WEPAUTO", "WEP", "abcde"});
        net.fresh.networks.add(new String[] {"Home", "WPA2PSK", "AES", "secret123"});
        host.inRange(hotspot());
        host.savePlugsFoundOnLan("1234");
        host.startHome();
        host.tap(R.id.top_right_button);
        host.waitFor("the search on open", 20000, () -> host.dialog() == null);
        host.tap(R.id.add_new_one_button);
        host.waitFor("the plug's networks", 60000, () -> page() == MainLayout.page_enum.add_new_plug
                && names(R.id.add_new_plug_ssid_list, R.id.ssid_name).containsAll(List.of("Garden", "Office", "Home")));
    }

    @Test
    public void aNewPlugJoinsTheChosenNetworkThroughItsHotspotAndShowsOnHome() throws Exception {
        openSetup();
        // a network typed in by hand needs its name first
        host.tap(R.id.layout4);
        assertFalse(host.view(R.id.ok).isEnabled());
        host.type(R.id.wifi_ssid, "Hidden");
        assertTrue(host.view(R.id.ok).isEnabled());
        host.tap(R.id.cancel);

        tapRow(R.id.add_new_plug_ssid_list, R.id.ssid_name, "Home");
        assertTrue(text(R.id.tittle_explain).startsWith("SSID:Home\n") && !text(R.id.tittle_explain).contains("%"));
        host.type(R.id.wifi_password, "short");
        assertFalse(host.view(R.id.ok).isEnabled());
        host.type(R.id.wifi_password, "secret123");
        assertTrue(host.view(R.id.ok).isEnabled());
        host.tap(R.id.cancel);

        // an open network is joined with no key
        tapRow(R.id.add_new_plug_ssid_list, R.id.ssid_name, "Garden");
        host.waitFor("the result page", 150000, () -> page() == MainLayout.page_enum.add_new_result);
        assertFalse(net.fresh.setupMode);
        host.tap(R.id.top_right_button);
        host.waitFor("the new plug on home", 60000, () -> host.homeRows().contains("Plug000003:OFF"));
    }

    /** A new plug that answers busy at first is asked again and lists its networks. */
    @Test
    public void aBusyNewPlugIsAskedAgain() throws Exception {
        net.fresh.busyTimes = 1;
        openSetup();
        assertEquals(0, net.fresh.busyTimes);
    }

    @Test
    public void backFromPlugSetupForgetsTheHotspot() throws Exception {
        openSetup();
        String ssid = hotspot();
        host.activity.get().onBackPressed();
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        host.waitFor("the hotspot forgotten", 20000, () -> page() == MainLayout.page_enum.add_plug
                && wifi.getConfiguredNetworks().stream().noneMatch(n -> n.SSID.contains(ssid)));
    }

    @Test
    public void theFirstStartSetsUpANewPlugThroughAStaticAddressAndShowsItOnHome() throws Exception {
        net.startSetupPlug();
        net.fresh.networks.add(new String[] {"Office", "WEPAUTO", "WEP", "abcde"});
        net.fresh.joinResult = 5;
        host.inRange(hotspot());
        host.start();
        assertEquals(MainLayout.page_enum.add_new_plug, page());
        pullDown(R.id.add_new_plug_ssid_list);
        host.waitFor("the plug's networks", 30000, () -> names(R.id.add_new_plug_ssid_list, R.id.ssid_name).contains("Office"));

        host.idle(2000);   // the page's own first request may still answer
        tapRow(R.id.add_new_plug_ssid_list, R.id.ssid_name, "Office");
        host.type(R.id.wifi_password, "abcd");
        assertFalse(host.view(R.id.ok).isEnabled());
        host.type(R.id.wifi_password, "abcde");
        host.tap(R.id.ok);
        host.tap(R.id.ok);   // the WEP settings
        host.waitFor("the result page", 150000, () -> page() == MainLayout.page_enum.add_new_result);
        assertTrue(host.texts().contains(host.app.getString(R.string.add_new_plug_reslut_failed5)));
        host.tap(R.id.top_left_button);
        assertEquals(MainLayout.page_enum.add_new_result_static, page());
        host.type(R.id.wifi_setup_static_ip, "192.168.1.300");
        host.tap(R.id.top_right_button);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.static_ip_incorrect_value)));
        host.tap(R.id.ok);
        host.type(R.id.wifi_setup_static_ip, "192.168.1.30");
        host.type(R.id.wifi_setup_static_netmask, "255.255.255.0");
        host.type(R.id.wifi_setup_static_gateway, "192.168.1.1");
        host.type(R.id.wifi_setup_static_dns1, "192.168.1.1");
        net.fresh.joinResult = 0;
        host.tap(R.id.top_right_button);
        host.waitFor("the static address sent", 150000,
                () -> "192.168.1.30".equals(net.fresh.stored("Device.LAN.Client.Static.IPAddress")));
        host.waitFor("the result page", 150000, () -> page() == MainLayout.page_enum.add_new_result
                && host.texts().contains(host.app.getString(R.string.add_new_plug_reslut_succeed)));
        host.tap(R.id.top_right_button);
        host.waitFor("the new plug on home", 60000, () -> host.homeRows().contains("Plug000003:OFF"));
        assertEquals("Plug000003", ConstantClass.getOnePlug(net.fresh.mac).getName());
    }
}
