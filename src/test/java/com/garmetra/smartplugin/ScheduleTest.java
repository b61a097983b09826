/*
 * Covers the schedule pages under Robolectric: the week overview, one day's rule list, the rule
 * editor and today's schedule from home. Each test loads rules into a plug on the test network
 * through rules(...), then opens the pages through host. It checks the rows the app draws against
 * what the plug has stored under Device.System.Power.Schedule.1.List and
 * Device.System.Power.Schedule.1. The private helpers open the lamp's week, read a day's rows,
 * build the expected row text, set a time on the wheel picker and read Monday's on/off state
 * straight from the plug.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.layout.MainLayout;
import com.garmetra.smartplugin.widget.MyWheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The schedule jobs: week overview, a day's rules, the rule editor and today's schedule, on the stand-in plugs. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends AppTest {
    private static final int MONDAY = 1;
    @Before
    public void plugsAndSavedOnes() {
        // Every test starts with the plugs saved under password "1234".
        host.savePlugsFoundOnLan("1234");
    }

    /** Home, edit, the lamp's settings, its schedule. */
    private void openLampSchedule() {
        openSettings("Lamp");
        host.tap(R.id.plug_settings_schedule);
        // The week is ready once the page is settings_schedule and no loading dialog is open.
        host.waitFor("the week", 20000, () -> page() == MainLayout.page_enum.settings_schedule && host.dialog() == null);
    }

    /** The rows of the day page that show their times, as "start end". */
    private List<String> dayRows() {
        List<String> rows = new ArrayList<>();
        ListView list = host.activity.get().findViewById(R.id.schedule_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows whose start or end view is hidden carry no times and are skipped.
            if (!row.findViewById(R.id.schedule_start).isShown() || !row.findViewById(R.id.schedule_end).isShown()) {
                continue;
            }
            // Each row is taken as its start text, a space, then its end text.
            rows.add(((TextView) row.findViewById(R.id.schedule_start)).getText() + " "
                    + ((TextView) row.findViewById(R.id.schedule_end)).getText());
        }
        return rows;
    }

    private String row(String start, String end) {
        // The start and end views hold their label as well as the time, so an expected row is the
        // label, the time, the other label and its time.
        return host.app.getString(R.string.start_time) + " " + start + " " + host.app.getString(R.string.end_time) + " " + end;
    }

    private void pick(int timeView, int hour, int minute) {
        // Tapping the time view opens the wheel picker; the wheels are set by position and OK
        // takes the time.
        host.tap(timeView);
        ((MyWheelView) host.view(R.id.hour_pick)).setCurrentItem(hour);
        ((MyWheelView) host.view(R.id.min_pick)).setCurrentItem(minute);
        host.tap(R.id.ok);
    }

    @Test
    public void theWeekShowsEachDaysBarItsSpansAndRefreshes() {
        rules(net.lamp, MONDAY, "80901", new int[] {480, 540});
        openLampSchedule();
        host.tap(R.id.mon_schedule_bar);
        // A rule for minutes 480 to 540 shows on the bar as 08:00:00 to 08:59:59, ending one
        // second before its end minute.
        assertTrue(host.dialogTexts().toString(), host.dialogTexts().contains("08:00:00 ~ 08:59:59"));
        host.dialog().cancel();

        // A Tuesday rule is added on the plug after the week has been read, so it shows only after
        // the refresh.
        rules(net.lamp, 2, "E0F01", new int[] {840, 900});
        host.tap(R.id.top_right_button);
        host.waitFor("the refreshed week", 20000, () -> host.dialog() == null);
        host.tap(R.id.tue_schedule_bar);
        assertTrue(host.dialogTexts().toString(), host.dialogTexts().contains("14:00:00 ~ 14:59:59"));
    }

    @Test
    public void aDayListsItsRulesAndSwitchesWhole() {
        // Monday gets two rules: 08:00 to 09:00 and 10:00 to 11:00.
        rules(net.lamp, MONDAY, "80901-A0B00", new int[] {480, 540});
        openLampSchedule();
        host.tap(R.id.monday);
        assertEquals(MainLayout.page_enum.schedule_settting, page());
        assertEquals(List.of(row("08:00", "09:00"), row("10:00", "11:00")), dayRows());
        // The day switch turns the whole day off; the wait also needs the plug to have stored
        // Schedule.1, so the state is read after the write.
        host.tap(R.id.schedule_table_switch);
        host.waitFor("the day off", 20000, () -> host.dialog() == null && net.lamp.stored("Device.System.Power.Schedule.1") != null
                && monday().equals("OFF"));
        host.tap(R.id.schedule_table_switch);
        host.waitFor("the day on", 20000, () -> host.dialog() == null && monday().equals("ON"));
    }

    private String monday() {
        String answer = net.lamp.answer("<?xml version=\"1.0\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"get\"><SCHEDULE/></CMD></SMARTPLUG>");
        // Takes the word in the value attribute of Schedule.1 from the plug's schedule answer; if
        // the pattern does not match, replaceAll returns the answer as is, which never equals "ON"
        // or "OFF", so the wait goes on.
        return answer.replaceAll(".*<Device.System.Power.Schedule.1 value=\"(\\w+)\">.*", "$1");
    }

    @Test
    public void rulesAreAddedEditedSwitchedMergedAndDeleted() {
        // 08:00-09:00 and 10:00-11:00 on, 08:30-10:30 off
        rules(net.lamp, MONDAY, "80901-A0B01-8UAU0", new int[] {480, 540}, new int[] {600, 660});
        openLampSchedule();
        host.tap(R.id.monday);

        // an overlapping rule switched on: the merge keeps 08:00-11:00 whole
        host.tap(((ListView) host.view(R.id.schedule_list)).getChildAt(1).findViewById(R.id.schedule_onoff));
        host.tap(R.id.ok);
        host.waitFor("the merged rule", 20000, () -> host.dialog() == null && dayRows().equals(List.of(row("08:00", "11:00"))));
        // After the merge the plug keeps one rule in its list.
        assertEquals("80B01", net.lamp.stored("Device.System.Power.Schedule.1.List"));
        // The day string is 360 characters: 120 zeros, 45 F's, then 195 zeros.
        assertEquals("0".repeat(120) + "F".repeat(45) + "0".repeat(195), net.lamp.stored("Device.System.Power.Schedule.1"));

        // add: an end before the start is refused
        host.tap(R.id.add_schedule);
        pick(R.id.start_time, 14, 0);
        // An end at 12:00 before the start at 14:00 must bring the error dialog when saved.
        pick(R.id.end_time, 12, 0);
        host.tap(R.id.top_right_button);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.error)));
        host.dialog().cancel();
        // The start of 14:00 is kept, so only the end is picked again.
        pick(R.id.end_time, 15, 0);
        host.tap(R.id.top_right_button);
        host.waitFor("the new rule", 20000, () -> host.dialog() == null && dayRows().contains(row("14:00", "15:00")));

        // switch it off, then delete it in edit mode
        host.tap(((ListView) host.view(R.id.schedule_list)).getChildAt(1).findViewById(R.id.schedule_onoff));
        host.waitFor("the rule off", 20000, () -> host.dialog() == null && "80B01-E0F00".equals(net.lamp.stored("Device.System.Power.Schedule.1.List")));
        host.tap(R.id.top_right_button);
        host.tap(R.id.edit_schedule);
        ((ListView) host.view(R.id.schedule_list)).getChildAt(1).findViewById(R.id.schedule_settings)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.idle(300);
        pick(R.id.end_time, 16, 0);
        host.tap(R.id.top_right_button);
        host.waitFor("the rule edited", 20000, () -> host.dialog() == null && dayRows().contains(row("14:00", "16:00")));
        // Saving can leave edit mode; if the delete button is hidden, edit mode is opened again.
        if (!host.view(R.id.delete_schedule).isShown()) {
            host.tap(R.id.top_right_button);
            host.tap(R.id.edit_schedule);
        }
        View row = ((ListView) host.view(R.id.schedule_list)).getChildAt(1);
        // The delete button acts on ACTION_UP, then the confirm button removes the rule.
        row.findViewById(R.id.delete_schedule).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.tap(row.findViewById(R.id.confirm_delete_schedule));
        // The plug's list loses the 14:00 rule and keeps only the merged one.
        host.waitFor("the rule deleted", 20000, () -> "80B01".equals(net.lamp.stored("Device.System.Power.Schedule.1.List")));

        // the day's last rule deleted stays deleted after a refresh
        host.waitFor("the list", 20000, () -> host.dialog() == null && dayRows().size() == 1);
        row = ((ListView) host.view(R.id.schedule_list)).getChildAt(0);
        row.findViewById(R.id.delete_schedule).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.tap(row.findViewById(R.id.confirm_delete_schedule));
        // Deleting the last rule leaves the plug's list empty.
        host.waitFor("no rule", 20000, () -> host.dialog() == null && "".equals(net.lamp.stored("Device.System.Power.Schedule.1.List")));
        host.tap(R.id.top_left_button);
        // The refresh button may be hidden after going back; the top right button shows it.
        if (!host.view(R.id.refresh_schedule).isShown()) {
            host.tap(R.id.top_right_button);
        }
        host.tap(R.id.refresh_schedule);
        host.waitFor("the refreshed day", 20000, () -> host.dialog() == null);
        // After the refresh the day still has no rows, so the deleted rule did not come back from
        // the plug.
        assertEquals(List.of(), dayRows());
    }

    @Test
    public void moreRulesThanTheLimitAreRefused() {
        StringBuilder thirty = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Each rule's hour character comes from Data64Change by i mod 24, so the 30 rules go
            // round the first 24 entries and then start again.
            char hour = ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change[i % 24];
            thirty.append(i == 0 ? "" : "-").append(hour).append('0').append(hour).append("U1");
        }
        rules(net.lamp, MONDAY, thirty.toString());
        openLampSchedule();
        host.tap(R.id.monday);
        host.tap(R.id.add_schedule);
        // With 30 rules stored, opening the add form brings the size-limit notice at once.
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.schedule_max_size_info)));
    }

    @Test
    public void todaysSchedulePageShowsTheRulesOfThePlugsDay() {
        // Calendar counts Sunday as 1, so subtracting 1 gives Sunday 0 and Monday 1, the same
        // numbering as MONDAY.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        rules(net.heater, today, "80901", new int[] {480, 540});
        host.startHome();
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        host.tap(R.id.schedule_button);
        assertEquals(MainLayout.page_enum.schedule_list, page());
        // The schedule button on the heater's dialog lists today's rules in the same "~" form as
        // the week bars.
        host.waitFor("today's rules", 20000, () -> host.texts().contains("08:00:00 ~ 08:59:59"));
    }
}
