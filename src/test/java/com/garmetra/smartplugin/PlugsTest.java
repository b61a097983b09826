/*
 * Checks the home list and the plugs' state across app starts under Robolectric, using the lamp
 * and the heater on the test network. Each test sets the plugs' power, password, reachability or
 * schedule first, starts the app through host, then polls with host.waitFor until the home rows or
 * the PlugInformation held in ConstantClass show the result. The parse helper runs XMLDataObj on
 * its own against reply strings. Connect states are read as the tests name them: 0 for connected
 * and -7 for a refused password.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;

import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.obj.XMLDataObj;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class PlugsTest extends AppTest {
    @Test
    public void startWithSavedPlugsListsThemWithTheirPowerState() {
        // The lamp is on and the heater is left off, so home must show "Lamp:ON" and "Heater:OFF".
        net.lamp.setPower(true);
        host.savePlugsFoundOnLan("1234");
        host.start();
        host.waitFor("home lists both plugs", 20000,
                () -> host.homeRows().contains("Lamp:ON") && host.homeRows().contains("Heater:OFF"));
        PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
        assertEquals(0, lamp.getConnectState());
        // The firmware version comes from the plug's reply.
        assertEquals("1.10", lamp.getFWVersion());
    }

    @Test
    public void plugsPasswordsAndSchedulesComeBackOnTheNextStart() {
        net.lamp.password = "s3cret";
        net.heater.password = "s3cret";
        // Monday 08:00-09:00 on, kept by the plug
        rules(net.lamp, 1, "80901", new int[] {480, 540});
        host.savePlugsFoundOnLan("s3cret");
        host.start();
        host.waitFor("home lists the lamp", 20000, () -> host.homeRows().contains("Lamp:OFF"));
        // the lamp's icon shows its schedule, read from the plug
        ListView list = host.activity.get().findViewById(R.id.plugs_list);
        // Tapping the lamp's icon is what makes the app read its schedule from the plug.
        list.getChildAt(0).findViewById(R.id.plug_icon).performClick();
        // The schedule list holds one value per minute of the day; minute 480 (08:00) becomes 1
        // once the rule is read.
        host.waitFor("the lamp's schedule", 20000, () -> monday(net.lamp.mac).get(480) == 1);
        host.stop();

        // The checks below run right after the start, so the password and schedule must come from
        // the saved data, not from a new read.
        host.start();
        PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
        assertEquals("s3cret", lamp.getPassword());
        assertEquals(1, (int) monday(net.lamp.mac).get(480));
        // Minute 540 is 0: the rule stops at 09:00 itself.
        assertEquals(0, (int) monday(net.lamp.mac).get(540));
        assertEquals(1, lamp.getScheduleData().getOneRule(1).size());
        host.waitFor("both plugs connected", 20000, () -> host.homeRows().size() == 2
                && ConstantClass.getOnePlug(net.heater.mac).getConnectState() == 0);
    }

    private static List<Integer> monday(String mac) {
        // Day 1 of the schedule list is Monday, as in ScheduleTest's MONDAY.
        return ConstantClass.getOnePlug(mac).getScheduleData().getScheduleList().get(1);
    }

    @Test
    public void aPowerChangeAtThePlugShowsAfterTheNextPoll() {
        host.savePlugsFoundOnLan("1234");
        host.start();
        host.waitFor("home lists the lamp off", 20000, () -> host.homeRows().contains("Lamp:OFF"));
        // the start asks to check the plugs' time: the user says no
        host.answerTimeDialog(R.id.no);
        net.lamp.setPower(true);
        // The wait allows 45 s so that a poll cycle can pass after the lamp's power changes.
        host.waitFor("the lamp shown on", 45000, () -> host.homeRows().contains("Lamp:ON"));
    }

    @Test
    public void aPlugOffTheLanIsReachedThroughTheRelay() {
        // the phone's language writes its numbers in other digits; the protocol keeps ASCII ones
        Locale phone = Locale.getDefault();
        // Arabic in Egypt is used as the phone's locale; the finally block always restores the
        // locale it found.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            host.savePlugsFoundOnLan("1234");
            // Only the lamp is cut off from the LAN; the heater stays there.
            net.lamp.onLan = false;
            net.lamp.setPower(true);
            host.start();
            host.waitFor("the lamp connected through the relay", 20000,
                    () -> host.homeRows().contains("Lamp:ON"));
            PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
            // A connect mode of 1 is the relay path that this lamp must use.
            assertEquals(1, lamp.getConnectMode());
            assertTrue(lamp.getConnectState() >= 0);
            // At least two requests went through the relay.
            assertTrue(net.relay.carried >= 2);
            // The heater stays connected over the LAN, unaffected by the lamp's relay.
            assertEquals(0, ConstantClass.getOnePlug(net.heater.mac).getConnectState());
        } finally {
            Locale.setDefault(phone);
        }
    }

    /** A reply with white space between its elements reads as a compact one; a cut reply is a failure. */
    @Test
    public void anIndentedReplyIsReadAndACutOneFails() throws Exception {
        String time = "<?xml version=\"1.0\"?>\n<SMARTPLUG id=\"garmetra\">\n  <CMD id=\"get\">\n    <SYSTEM_INFO>\n"
                + "      <Device.System.Time>20260330120000</Device.System.Time>\n    </SYSTEM_INFO>\n  </CMD>\n</SMARTPLUG>\n";
        // A get_system_time reply indented with line breaks and spaces must parse with result 0.
        XMLDataObj.XMLParseResult read = parse(ConstantClass.cgi_cmd.cgi_item.get_system_time, time);
        assertEquals(0, read.getResult());
        // SimpleDateFormat with no zone set reads the digits in the default time zone, so the
        // parser must read the plug's time the same way to match.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20260330120000").getTime(),
                read.getPlugInformation().getCurrentTime());
        String power = "<?xml version=\"1.0\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"get\">"
                + "<Device.System.Power.State>ON</Device.System.Power.State></CMD></SMARTPLUG>";
        // The reply is cut just before "ON<", ending inside an open element, so the parse result
        // must not be 0.
        assertNotEquals(0, parse(ConstantClass.cgi_cmd.cgi_item.get_power_state, power.substring(0, power.indexOf("ON<"))).getResult());
    }

    private XMLDataObj.XMLParseResult parse(ConstantClass.cgi_cmd.cgi_item cgi, String reply) {
        // A new PlugInformation each time, so no parse sees values left by another.
        return new XMLDataObj().parseXMLData(host.app, cgi, new InputSource(new StringReader(reply)), new PlugInformation());
    }

    @Test
    public void aPlugThatRefusesThePasswordShowsSo() {
        host.savePlugsFoundOnLan("1234");
        net.lamp.password = "changed";
        host.start();
        host.waitFor("the lamp refusing the password", 20000,
                () -> ConstantClass.getOnePlug(net.lamp.mac).getConnectState() == -7);
        ListView list = host.activity.get().findViewById(R.id.plugs_list);
        ImageButton icon = list.getChildAt(0).findViewById(R.id.plug_icon);
        // The icon must be built from the error drawable; Robolectric's shadow records the
        // resource id it was made from.
        assertEquals(R.drawable.plug_icon_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
