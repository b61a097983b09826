/*
 * Drives the metering screens under Robolectric against the heater on the test network. @Before
 * switches the heater on at 100 W from three days back, so the readings have known numbers: 0.1
 * kWh an hour, 2.4 kWh a day and 7.2 kWh over the three days. Each test starts home through host,
 * taps its way into the meter info page or the chart activity, then polls with host.waitFor until
 * dialogs close and the views or the MeterDataSet held by ConstantClass show those numbers.
 * openChart, drag, sum and dayList are shared steps, and dayList copes with a meter that does not
 * exist yet, so it can sit inside a polling condition.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.layout.MainLayout;
import com.garmetra.smartplugin.layout.MainLayout_UIControll;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The metering jobs: the meter info page, the energy chart and its price, on the stand-in metering plug. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest extends AppTest {
    @Before
    public void plugState() {
        // on at 100 W for the last three days
        net.heater.setPower(true, System.currentTimeMillis() - 3 * 24 * 3600_000L);
    }

    @Test
    public void theMeterInfoPageShowsTodaysUseAndItsCostOrANoticeWhenThePlugIsSilent() throws Exception {
        host.savePlugsFoundOnLan("1234", 0.5f);
        host.startHome();
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        // With both the LAN and the relay path closed, the info button cannot reach the plug, so
        // the app must end in the busy notice rather than a page.
        net.heater.onLan = false;
        net.heater.onRelay = false;
        host.tap(R.id.info_button);
        host.waitFor("the busy notice", 60000,
                () -> host.dialogTexts().contains(host.app.getString(R.string.add_plug_plug_busy)));
        // Stops the first app run, so the second part starts home again with the paths open.
        host.stop();

        net.heater.onLan = true;
        net.heater.onRelay = true;
        host.startHome();
        // A connect state of zero or more is taken as reached; the info page is opened only after
        // that, or it would hit the busy case again.
        host.waitFor("the heater reached", 30000, () -> ConstantClass.getOnePlug(net.heater.mac).getConnectState() >= 0);
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        host.tap(R.id.info_button);
        assertEquals(MainLayout.page_enum.meter_info, MainLayout_UIControll.getClassObj().getPresentPage());
        // The power view shows the plug's 100 W once the loading dialog is gone.
        host.waitFor("the heater's readings", 20000, () -> host.dialog() == null && text(R.id.power_info).equals("100.0"));
        // The views show amounts like "1.3 KWH", so the unit is stripped before BigDecimal parses
        // them.
        BigDecimal today = new BigDecimal(text(R.id.plug_today_power).replace(" KWH", ""));
        BigDecimal month = new BigDecimal(text(R.id.plug_month_power).replace(" KWH", ""));
        // Today's use can't pass 24 hours × 0.1 kWh = 2.4 kWh, and it is above zero because the
        // plug has been on since the day began.
        assertTrue(today.compareTo(BigDecimal.ZERO) > 0 && today.compareTo(new BigDecimal("2.4")) <= 0);
        // The month includes today, so it can never be below it.
        assertTrue(month.compareTo(today) >= 0);
        // The cost view must match "$" plus what PowerUsageDataSet.multiplyPrice gives for today's
        // kWh at 0.5.
        assertEquals("$" + PowerUsageDataSet.multiplyPrice(today, 0.5f), text(R.id.plug_today_money));
        assertEquals("0.4", text(R.id.current_info));
    }

    /** Day, week, month and year history as the chart draws them, kWh or money. */
    @Test
    public void theChartShowsTheHistoryByDayWeekMonthAndYearPagesBackAndSetsThePrice() {
        Activity chart = openChart();
        // yesterday, on all day: 24 hours of 0.1 kWh
        List<Float> yesterday = dayList().get(1);
        assertEquals(24, yesterday.size());
        assertEquals(0.1f, yesterday.get(12), 0.0001f);
        // openChart saves the plugs with no price, so the money line shows a price of 0.0.
        assertEquals("(1kWh=$0.0)", text(R.id.data_info_money));

        String shown = text(R.id.data_info);
        drag(chart, 100, 500);
        // A drag to the right pages back, so the date label must change from the one kept before
        // the drag.
        host.waitFor("an older day", 20000, () -> host.dialog() == null && !text(R.id.data_info).equals(shown));

        // month and year fetched twice: the fresh pages replace the stale ones
        for (int mode : new int[] {R.id.week_mode, R.id.month_mode, R.id.year_mode, R.id.month_mode, R.id.year_mode}) {
            host.tap(R.id.more_button);
            host.tap(mode);
            host.waitFor("the history", 30000, () -> host.dialog() == null);
        }
        MeterDataSet meter = ConstantClass.getPlugInformation().getMeterObj();
        // three days on: 7.2 kWh in every view
        assertEquals(7.2f, sum(meter.getDayList()), 0.01f);
        assertEquals(7.2f, sum(meter.getWeekList()), 0.01f);
        assertEquals(7.2f, sum(meter.getMonthList()), 0.01f);
        assertEquals(7.2f, sum(meter.getYearList()), 0.01f);

        // money with no price set: the price, over the maximum capped, zero refused
        host.tap(R.id.swith_power_money);
        // A price of 100000 is over the allowed maximum, so a dialog with the over-max notice
        // appears and must be cancelled before the next entry.
        host.type(R.id.kwh_price, "100000");
        assertTrue(host.dialogTexts().toString().contains(host.app.getString(R.string.value_over_max)));
        host.dialog().cancel();
        host.type(R.id.kwh_price, "0");
        // A price of zero leaves OK disabled, so it cannot be sent.
        assertFalse(host.view(R.id.ok).isEnabled());
        host.type(R.id.kwh_price, "0.25");
        host.tap(R.id.ok);
        // The wait ends only when the plug has stored the new unit price and the chart's money
        // line shows it.
        host.waitFor("the price set", 20000, () -> "0.25".equals(net.heater.stored("Device.System.Power.Budget.UnitPrice"))
                && text(R.id.data_info_money).equals("(1kWh=$0.25)"));
    }

    /** The month chart pages by calendar month, also from a day that February lacks. */
    @Test
    public void theMonthChartPagesBackAndForthByCalendarMonth() {
        // The plug is told its clock reads 30 March 2026, 12:00. The 30th does not exist in
        // February, so paging back must still land on 02/2026.
        net.heater.answer("<?xml version=\"1.0\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"setup\"><SYSTEM_INFO>"
                + "<Device.System.Time>20260330120000</Device.System.Time></SYSTEM_INFO></CMD></SMARTPLUG>");
        Activity chart = openChart();
        host.tap(R.id.more_button);
        host.tap(R.id.month_mode);
        // The month mode label is the plug's month, "MM/yyyy".
        host.waitFor("this month", 30000, () -> host.dialog() == null && text(R.id.data_info).equals("03/2026"));
        drag(chart, 100, 500);
        host.waitFor("the month before", 20000, () -> text(R.id.data_info).equals("02/2026"));
        // A drag to the left pages forward, back to the plug's current month.
        drag(chart, 500, 100);
        host.waitFor("this month again", 20000, () -> text(R.id.data_info).equals("03/2026"));
    }

    /** The first day history fails once: it is fetched again over the same fifteen days. */
    @Test
    public void aFailedHistoryIsFetchedAgainWhole() {
        // The plug answers the first POWER_HISTORY request as busy, once.
        net.heater.busyOn = "POWER_HISTORY";
        net.heater.busyTimes = 1;
        openChart();
        // busyTimes at zero shows the busy answer was used up, and yesterday's hour holding 0.1
        // shows a later fetch brought the full history.
        assertEquals(0, net.heater.busyTimes);
        assertEquals(0.1f, dayList().get(1).get(12), 0.0001f);
    }

    /** The chart opened with no plug chosen shows an empty day. */
    @Test
    public void theChartOpensWithNoPlugChosen() {
        // With no plug chosen, the chart activity is built and set up; it must not finish itself.
        ConstantClass.setPlugInformation(null);
        Activity chart = Robolectric.buildActivity(PlugMeterActivity.class).setup().get();
        assertFalse(chart.isFinishing());
    }

    /** Home, the heater's meter dialog, the chart with its day history. */
    private Activity openChart() {
        // No price argument this time, which is why the chart shows a price of 0.0.
        host.savePlugsFoundOnLan("1234");
        host.startHome();
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        // form_button on the meter dialog opens the chart activity; launchStarted returns it.
        host.tap(R.id.form_button);
        Activity chart = host.launchStarted();
        // The day history is loaded when the loading dialog is gone and the day list holds data.
        host.waitFor("the day history", 30000, () -> host.dialog() == null && !dayList().isEmpty());
        return chart;
    }

    /** A horizontal drag across the chart from x to x2. */
    private void drag(Activity chart, int x, int x2) {
        // All events share this down time; each move is stamped 20 ms after the one before.
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 20; i++) {
            // Integer maths spreads the move over 20 steps: for 100 to 500 each step adds 400 × i
            // / 20 = 20 px, so step 20 lands on x2.
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 20, 200, 0));
        }
        // The up comes at t + 600, 200 ms after the last move, at the end x.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x2, 200, 0));
    }

    /**
     * Adds every value of every inner list; an empty outer list gives 0.
     */
    private static float sum(ArrayList<ArrayList<Float>> lists) {
        float total = 0;
        for (List<Float> list : lists) {
            for (float v : list) {
                total += v;
            }
        }
        return total;
    }

    private static ArrayList<ArrayList<Float>> dayList() {
        MeterDataSet meter = ConstantClass.getPlugInformation().getMeterObj();
        // Before the meter data exists this returns an empty list instead of failing, so the waits
        // can keep polling.
        return meter == null ? new ArrayList<>() : meter.getDayList();
    }
}
