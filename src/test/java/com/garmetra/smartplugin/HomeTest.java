/*
 * Tests the home page end to end: each test gets PlugNetwork's Lamp and Heater, saved by an
 * earlier run with password 1234, then starts the app and drives it through AppHost's taps and
 * waits. Conditions are read from both sides, the plugs' own fields (power, stored settings,
 * alarm) and ConstantClass's list or the screen, so a test passes only when app and plug agree.
 * Waits use generous real-time limits because the app reaches the plugs over the network from its
 * own threads.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.layout.MainLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlugDevice;

/** The home page's jobs, from the start as README runs it, on the stand-in plugs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {
    @Before
    public void plugsAndSavedOnes() {
        // Runs after AppTest.network, so the plugs are up and Wi-Fi joined when the LAN search
        // runs.
        host.savePlugsFoundOnLan("1234");
    }

    private int icon(String plug) {
        // Reads the resource the row's plug icon was created from, such as
        // R.drawable.plug_icon_error.
        return shadowOf(((ImageButton) host.homeRow(plug).findViewById(R.id.plug_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePowerButtonSwitchesThePlugAndGivesUpWhenItIsSilent() throws Exception {
        host.startHome();
        host.tap(host.homeRow("Lamp").findViewById(R.id.plug_power));
        // Both the plug's own power field and the row's icon must change.
        host.waitFor("the lamp on", 20000, () -> net.lamp.power && host.homeRows().contains("Lamp:ON"));
        host.tap(host.homeRow("Lamp").findViewById(R.id.plug_power));
        host.waitFor("the lamp off", 20000, () -> !net.lamp.power && host.homeRows().contains("Lamp:OFF"));

        // With the lamp off the LAN and the relay closed the app has no path to it: the row's load
        // indicator must hide and the lamp keep its state.
        net.lamp.onLan = false;
        net.relay.close();
        host.tap(host.homeRow("Lamp").findViewById(R.id.plug_power));
        host.waitFor("the row giving up", 30000,
                () -> !host.homeRow("Lamp").findViewById(R.id.plug_power_load).isShown());
        assertFalse(net.lamp.power);
    }

    @Test
    public void theRowShowsTheNextSwitchAndTheIconTodaysScheduleOrItsErrorAndBackReopensTheTappedPlugsDialog() throws Exception {
        // every day 08:00-09:00 on, kept by the lamp
        for (int day = 0; day < 7; day++) {
            // On from 08:00 to 09:00 on every day of the week, days 0 to 6.
            rules(net.lamp, day, "80901", new int[] {480, 540});
        }
        host.startHome();
        // the lamp's own clock (no time zone set: UTC) gives its next switch
        Calendar lamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes since midnight on the lamp's clock; 10:00 gives 600.
        int now = lamp.get(Calendar.HOUR_OF_DAY) * 60 + lamp.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7. Before 09:00 the next switch is today: a
        // Wednesday (4) at 07:00 gives index 3, WED. From 09:00 it is tomorrow's 08:00: Wednesday
        // at 10:00 gives 4 % 7, THU., and Saturday gives 7 % 7, SUN.
        String day = new String[] {"SUN.", "MON.", "TUE.", "WED.", "THU.", "FRI.", "SAT."}[(lamp.get(Calendar.DAY_OF_WEEK) - (now < 540 ? 1 : 0)) % 7];
        // Inside the on-span the next switch is the 09:00 turn-off, otherwise the 08:00 turn-on.
        host.waitFor("the lamp's next switch", 20000, () -> (host.app.getString(R.string.home_page_next_action) + day
                + (now >= 480 && now < 540 ? "09:00" : "08:00")).equals(
                ((TextView) host.homeRow("Lamp").findViewById(R.id.plug_next_schedule)).getText().toString()));
        host.tap(host.homeRow("Lamp").findViewById(R.id.plug_icon));
        // The dialog shows the span's end as its last second.
        host.waitFor("today's schedule", 20000, () -> host.dialogTexts().contains("08:00:00 ~ 08:59:59"));
        // The schedule's waiting indicator must be hidden once the schedule is shown.
        assertFalse(host.view(R.id.schedule_waiiting).isShown());
        host.dialog().cancel();

        // the heater's meter dialog, left for its usage page: Back reopens the heater's dialog
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        host.tap(R.id.info_button);
        // info_button leaves the dialog for the meter_info page.
        assertEquals(MainLayout.page_enum.meter_info, page());
        host.activity.get().onBackPressed();
        host.waitFor("the heater's dialog again", 10000, () -> host.dialogTexts().contains("Heater"));
        host.dialog().cancel();

        // Cutting both paths makes the schedule read fail, and the dialog shows
        // failed_get_schedule.
        net.lamp.onLan = false;
        net.relay.close();
        host.tap(host.homeRow("Lamp").findViewById(R.id.plug_icon));
        host.waitFor("the schedule error", 30000,
                () -> host.dialogTexts().contains(host.app.getString(R.string.failed_get_schedule)));
    }

    @Test
    public void theMeterDialogShowsLivePowerAndLeadsToInfoScheduleAndChart() {
        // The heater is switched on so its meter reports power.
        net.heater.setPower(true);
        host.startHome();
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        // The watt field must show 100, read live from the heater.
        host.waitFor("the heater's power", 20000,
                () -> "100".equals(((TextView) host.view(R.id.meter_info_txt_w)).getText().toString()));
        host.tap(R.id.schedule_button);
        assertEquals(MainLayout.page_enum.schedule_list, page());
        host.activity.get().onBackPressed();
        // Back from the schedule list may or may not bring the dialog back, so the icon is tapped
        // again only when none is showing.
        host.idle(500);
        if (host.dialog() == null) {
            host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        }
        host.tap(R.id.form_button);
        // The chart activity is only started, not launched; the test checks its intent.
        Intent chart = shadowOf(host.activity.get()).getNextStartedActivity();
        assertEquals(PlugMeterActivity.class.getName(), chart.getComponent().getClassName());
    }

    @Test
    public void aRefusedPasswordIsAskedForAndAnUnreachablePlugIsTested() throws Exception {
        // The lamp now expects a password the app does not have, and the heater is on neither
        // path.
        net.lamp.password = "changed";
        net.heater.onLan = false;
        net.heater.onRelay = false;
        host.startHome();
        // Connect state -7 marks the refused password, and the icon turns to its error form.
        host.waitFor("the lamp refusing the password", 20000,
                () -> ConstantClass.getOnePlug(net.lamp.mac).getConnectState() == -7 && icon("Lamp") == R.drawable.plug_icon_error);
        host.tap(host.homeRow("Lamp").findViewById(R.id.plug_icon));
        // Done with the password field empty shows add_plug_no_password.
        host.tap(R.id.done);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.add_plug_no_password)));
        host.type(R.id.plug_settings_password, "changed");
        host.tap(R.id.done);
        host.waitFor("the password taken", 20000, () -> host.dialogTexts().contains(host.app.getString(R.string.other_succeed_set)));
        host.tap(R.id.ok);
        // Once the new password is taken, the connection recovers and the password is saved in the
        // list.
        assertTrue(ConstantClass.getOnePlug(net.lamp.mac).getConnectState() >= 0);
        assertEquals("changed", ConstantClass.getOnePlug(net.lamp.mac).getPassword());

        int state = ConstantClass.getOnePlug(net.heater.mac).getConnectState();
        // The heater is in error too, but with a negative state other than -7, which keeps
        // unreachable apart from refused.
        assertTrue(state < 0 && state != -7 && icon("Heater") == R.drawable.plug_icon_error);
        net.heater.onLan = true;
        net.heater.onRelay = true;
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        // While reconnecting, the heater's dialog reports that it cannot connect; the wait then
        // sees the state turn non-negative.
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.home_cant_conn_plug)));
        host.waitFor("the heater connected again", 30000,
                () -> ConstantClass.getOnePlug(net.heater.mac).getConnectState() >= 0);
    }

    @Test
    public void editModeOpensSettingsDeletesAndKeepsTheDraggedOrder() {
        host.startHome();
        host.tap(R.id.top_left_button);
        ListView drag = host.activity.get().findViewById(R.id.plugs_list_drag);
        assertTrue(drag.isShown());
        // The first row's settings open the settings page; Back returns to edit mode.
        host.tap(drag.getChildAt(0).findViewById(R.id.plug_settings));
        assertEquals(MainLayout.page_enum.settings, page());
        host.activity.get().onBackPressed();
        host.idle(500);

        // drag the first row's handle onto the second row
        drag = host.activity.get().findViewById(R.id.plugs_list_drag);
        String first = ((TextView) drag.getChildAt(0).findViewById(R.id.plug_name)).getText().toString();
        View handle = drag.getChildAt(0).findViewById(R.id.plug_drag);
        // x lands on the drag handle, 1 px inside its left edge; y0 and y1 are 2 px into the first
        // and second rows.
        float x = drag.getChildAt(0).getLeft() + handle.getLeft() + 1, y0 = drag.getChildAt(0).getTop() + 2;
        float y1 = drag.getChildAt(1).getTop() + 2;
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence over 100 ms drags the first row onto the second.
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
        host.idle(300);
        // ConstantClass's order follows the drag: the first plug is now second.
        assertEquals(first, ConstantClass.getAllPlugsList().get(1).getName());
        // Stopping and starting again checks that the order still holds after a new start.
        host.stop();

        host.startHome();
        host.waitFor("both plugs listed", 20000, () -> host.homeRows().size() == 2);
        assertEquals(first, ConstantClass.getAllPlugsList().get(1).getName());
        host.tap(R.id.top_left_button);
        drag = host.activity.get().findViewById(R.id.plugs_list_drag);
        // A click and then a long click on the first row, which now holds the other plug, asks to
        // delete it; yes deletes it, leaving only the dragged plug.
        drag.performItemClick(drag.getChildAt(0), 0, 0);
        drag.getOnItemLongClickListener().onItemLongClick(drag, drag.getChildAt(0), 0, 0);
        host.idle(300);
        host.tap(R.id.yes);
        assertEquals(1, ConstantClass.getAllPlugsSize());
        assertEquals(first, ConstantClass.getAllPlugsList().get(0).getName());
    }

    @Test
    public void theStartOffersToSetThePlugsTimeThenTheFirmwareNotice() {
        // each plug keeps its own time zone: the lamp 5:45 ahead of UTC, the heater 3:30 behind
        setZone(net.lamp, 345);
        setZone(net.heater, -210);
        // start and shown bracket when the plugs could have been read, so a minute boundary
        // crossed in between is accepted.
        long start = System.currentTimeMillis();
        host.start();
        host.waitFor("the time dialog", 10000, () -> host.dialog() != null && host.view(R.id.plug_list) != null);
        List<String> rows = host.dialogTexts();
        long shown = System.currentTimeMillis();   // each plug was read in between
        assertTrue(rows.toString(), rows.containsAll(List.of("Lamp", "Heater"))
                && (rows.contains(plugTime(start, 345)) || rows.contains(plugTime(shown, 345)))
                && (rows.contains(plugTime(start, -210)) || rows.contains(plugTime(shown, -210))));
        host.answerTimeDialog(R.id.yes);
        // The phone's offset without daylight saving, in minutes (60 for one hour ahead);
        // answering yes must store it in both plugs.
        int minutes = TimeZone.getDefault().getRawOffset() / 60000;
        host.waitFor("the plugs' time zone set", 20000,
                () -> String.valueOf(minutes).equals(net.lamp.stored("Device.System.TimeZone.Minute"))
                        && String.valueOf(minutes).equals(net.heater.stored("Device.System.TimeZone.Minute")));
        host.waitFor("the firmware notice", 30000, () -> host.dialog() != null && host.view(R.id.checkfw_again) != null);
        // Ticking checkfw_again before OK makes needTocheckFW false, and OK opens a VIEW intent.
        host.tap(R.id.checkfw_again);
        host.tap(R.id.ok);
        assertFalse(ConstantClass.needTocheckFW());
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity.get()).getNextStartedActivity().getAction());
    }

    private void setZone(PlugDevice plug, int minutes) {
        plug.answer("<?xml version=\"1.0\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"setup\"><SYSTEM_INFO><Device.System.TimeZone.Minute>"
                + minutes + "</Device.System.TimeZone.Minute></SYSTEM_INFO></CMD></SMARTPLUG>");
    }

    /** The time-check dialog's text for a plug minutes ahead of UTC, at time t. */
    private static String plugTime(long t, int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // minutes times 60,000 ms is the zone's offset: 345 gives 20,700,000 ms, 5 h 45 min ahead
        // of UTC.
        format.setTimeZone(new SimpleTimeZone(minutes * 60_000, "plug"));
        return format.format(new Date(t));
    }

    @Test
    public void anAlarmPlugsIconOpensItsAlarmPageWhichClearsTheAlarm() {
        // The heater reports alarm -4, raised at the current time.
        net.heater.alarm = -4;
        net.heater.alarmTime = System.currentTimeMillis();
        host.startHome();
        host.waitFor("the heater's alarm", 20000, () -> icon("Heater") == R.drawable.plug_icon_alarm);
        assertEquals(host.app.getString(R.string.turn_off_while_power),
                ((TextView) host.homeRow("Heater").findViewById(R.id.plug_next_schedule)).getText().toString());
        // With an alarm, the icon opens the settings_alarm page rather than the meter dialog.
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        host.idle(500);
        assertEquals(MainLayout.page_enum.settings_alarm, page());
        // the plug's clock, with no time zone set, is UTC
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The page gives the alarm's time on the plug's clock, to the second.
        assertEquals(host.app.getString(R.string.turn_off_while_power_at) + " " + format.format(new Date(net.heater.alarmTime)),
                text(R.id.plug_power_alarm));
        host.tap(R.id.ok);
        // OK clears the alarm on the plug itself and returns to home.
        host.waitFor("the alarm cleared", 20000, () -> net.heater.alarm == 0 && page() == MainLayout.page_enum.home);
    }
}
