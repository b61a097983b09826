package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;

import com.garmetra.smartplugin.data.PlugInformation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlugsTest extends AppTest {
    @Test
    public void startWithSavedPlugsListsThemWithTheirPowerState() {
        net.lamp.setPower(true);
        host.savePlugsFoundOnLan("1234");
        host.start();
        host.waitFor("home lists both plugs", 20000,
                () -> host.homeRows().contains("Lamp:ON") && host.homeRows().contains("Heater:OFF"));
        PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
        assertEquals(0, lamp.getConnectState());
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
        list.getChildAt(0).findViewById(R.id.plug_icon).performClick();
        host.waitFor("the lamp's schedule", 20000, () -> monday(net.lamp.mac).get(480) == 1);
        host.stop();

        host.start();
        PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
        assertEquals("s3cret", lamp.getPassword());
        assertEquals(1, (int) monday(net.lamp.mac).get(480));
        assertEquals(0, (int) monday(net.lamp.mac).get(540));
        assertEquals(1, lamp.getScheduleData().getOneRule(1).size());
        host.waitFor("both plugs connected", 20000, () -> host.homeRows().size() == 2
                && ConstantClass.getOnePlug(net.heater.mac).getConnectState() == 0);
    }

    private static List<Integer> monday(String mac) {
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
        host.waitFor("the lamp shown on", 45000, () -> host.homeRows().contains("Lamp:ON"));
    }

    @Test
    public void aPlugOffTheLanIsReachedThroughTheRelay() {
        host.savePlugsFoundOnLan("1234");
        net.lamp.onLan = false;
        net.lamp.setPower(true);
        host.start();
        host.waitFor("the lamp connected through the relay", 20000,
                () -> host.homeRows().contains("Lamp:ON"));
        PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
        assertEquals(1, lamp.getConnectMode());
        assertTrue(lamp.getConnectState() >= 0);
        assertTrue(net.relay.carried >= 2);
        assertEquals(0, ConstantClass.getOnePlug(net.heater.mac).getConnectState());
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
        assertEquals(R.drawable.plug_icon_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
