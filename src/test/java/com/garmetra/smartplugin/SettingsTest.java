/*
 * Tests each page under a plug's settings under Robolectric: about and help, rename, password and
 * reset, mail notices, the advanced time page, budget and usage limits, and the over-limit alarm.
 * Each test opens a plug's settings from home's edit mode with openSettings, fills fields through
 * host, and polls with host.waitFor until the stored values of the plug on the test network
 * (net.lamp or net.heater) and the app's dialogs agree. Several steps go back to a page or reopen
 * a section when a save may have moved the app elsewhere, so later steps always start from a known
 * page. Stopping the app and opening it again checks that values come back from the plug.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.layout.MainLayout;
import com.garmetra.smartplugin.obj.PlugWorkerObj;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A plug's settings jobs, from home's edit mode, on the stand-in plugs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    @Before
    public void plugsAndSavedOnes() {
        host.savePlugsFoundOnLan("1234");
    }

    @Test
    public void theSettingsPageShowsThePlugWithItsAboutAndHelp() {
        openSettings("Heater");
        assertEquals("Heater", text(R.id.plug_settings_name));
        // The plug's name must appear only once among the page's texts.
        assertEquals(1, host.texts().stream().filter(t -> t.equals("Heater")).count());
        assertTrue(ConstantClass.getPlugInformation().getPowerUsageDataSet() != null);
        host.tap(R.id.setting_about_button);
        assertTrue(text(R.id.plug_info).endsWith("Heater"));
        // The heater reports firmware 1.04, so the about dialog ends with it.
        assertTrue(text(R.id.fw_info).endsWith("1.04"));
        host.dialog().cancel();
        host.tap(R.id.setting_help_button);
        // Help starts a VIEW intent, which the activity's shadow records as the next started
        // activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity.get()).getNextStartedActivity().getAction());

        // the page is built once however often it is shown
        host.tap(R.id.plug_settings_notify);
        host.activity.get().onBackPressed();
        host.waitFor("the settings again", 20000, () -> page() == MainLayout.page_enum.settings && host.dialog() == null);
        // After going to the notify page and back, the name still appears once, so showing the
        // page again did not add a second copy.
        assertEquals(1, host.texts().stream().filter(t -> t.equals("Heater")).count());
    }

    @Test
    public void renamePasswordAndResetReachThePlug() {
        openSettings("Lamp");
        host.tap(R.id.plug_settings_name);
        // Done with an empty name brings the "can't be empty" error, shown in the same error view
        // the password uses.
        host.tap(R.id.done);
        assertTrue(host.view(R.id.plug_settings_password_error).isShown());
        assertEquals(host.app.getString(R.string.value_cannt_be_empty), text(R.id.plug_settings_password_error));
        // The name has an '&', so it must reach the plug unchanged through the XML request.
        host.type(R.id.plug_settings_new_name, "Tom & Jerry");
        host.tap(R.id.done);
        host.waitFor("the new name", 20000, () -> "Tom & Jerry".equals(net.lamp.name) && host.dialog() != null);
        host.tap(R.id.ok);
        assertEquals("Tom & Jerry", text(R.id.plug_settings_name));

        host.tap(R.id.plug_settings_password);
        host.tap(R.id.done);
        assertEquals(host.app.getString(R.string.add_plug_no_password), text(R.id.plug_settings_password_error));
        // The new password has '&' and '<'; a confirmation that differs brings the "passwords
        // differ" error.
        host.type(R.id.plug_settings_new_password, "a&b<c");
        host.type(R.id.plug_settings_cnew_password, "a&b");
        host.tap(R.id.done);
        assertEquals(host.app.getString(R.string.add_plug_password_worng), text(R.id.plug_settings_password_error));
        host.type(R.id.plug_settings_cnew_password, "a&b<c");
        host.tap(R.id.done);
        // The plug must store the exact text, special characters included.
        host.waitFor("the new password", 20000, () -> "a&b<c".equals(net.lamp.password) && host.dialog() != null);
        host.tap(R.id.ok);
        // the plug now answers to the new password only, and the app uses it
        host.tap(R.id.plug_settings_name);
        host.type(R.id.plug_settings_new_name, "Lamp");
        host.tap(R.id.done);
        // The rename only goes through if the app now sends the new password.
        host.waitFor("the name back", 20000, () -> "Lamp".equals(net.lamp.name) && host.dialog() != null);
        host.tap(R.id.ok);

        host.tap(R.id.reset_button);
        assertEquals(host.app.getString(R.string.settings_reset_dialog), text(R.id.yesno_msg));
        host.tap(R.id.yes);
        // Any text with an "s" in the dialog is taken as the countdown having started.
        host.waitFor("the countdown", 20000, () -> host.dialogTexts().toString().contains("s"));
        // the dialog keeps its layout's width, so the countdown is not cut
        assertTrue(host.dialog().getWindow().getDecorView().getWidth() >= 300 * host.app.getResources().getDisplayMetrics().density);
        host.waitFor("back home after the countdown", 60000, () -> page() == MainLayout.page_enum.home);
        // After the reset the plug's password is "1234" again.
        assertEquals("1234", net.lamp.password);
    }

    @Test
    public void aRenameThroughTheRelayKeepsItsLetters() {
        net.lamp.onLan = false;
        openSettings("Lamp");
        // the page's reads through the relay end after it shows
        PlugWorkerObj work = PlugWorkerObj.getClassObj();
        // The worker's schedule, usage and mail reads through the relay must all have ended before
        // the rename, so the rename is not mixed in with them.
        host.waitFor("the settings read", 30000, () -> host.dialog() == null && !work.isGettingScheduleInfo()
                && !work.isGettingUsageInfo() && !work.isGettingEmailInfo());
        host.tap(R.id.plug_settings_name);
        // The "à" checks that a letter outside ASCII reaches the plug unchanged through the relay.
        host.type(R.id.plug_settings_new_name, "Lampe à pied");
        host.tap(R.id.done);
        host.waitFor("the new name", 30000, () -> "Lampe à pied".equals(net.lamp.name));
    }

    @Test
    public void aPlugOverItsUsageLimitShowsItsUseAndLeadsToUsageControl() {
        // An alarm of -32 is the over-limit state this test waits for.
        net.heater.alarm = -32;
        host.startHome();
        // The heater's icon opens the alarm page only after the app has read the -32 status.
        host.waitFor("the heater's alarm", 20000, () -> ConstantClass.getOnePlug(net.heater.mac).getPresentStatus() == -32);
        host.tap(host.homeRow("Heater").findViewById(R.id.plug_icon));
        assertEquals(MainLayout.page_enum.settings_alarm, page());
        host.waitFor("the usage read", 20000, () -> host.dialog() == null);
        assertTrue(host.texts().contains(host.app.getString(R.string.usage_alarm_explain)));
        assertTrue(host.texts().contains(host.app.getString(R.string.daily_usage)));
        // OK on the alarm page leads to usage control.
        host.tap(R.id.ok);
        assertEquals(MainLayout.page_enum.settings_usage_control, page());
    }

    @Test
    public void mailNoticesAreSetByPresetAndManualServerTestedAndReadBack() {
        openSettings("Heater");
        host.tap(R.id.plug_settings_notify);
        host.waitFor("the mail settings", 20000, () -> page() == MainLayout.page_enum.settings_notify && host.dialog() == null);
        // the preset server: an address and a password are needed
        host.tap(R.id.top_right_button);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.value_cannt_be_empty)));
        host.tap(R.id.ok);
        host.type(R.id.gmail_email, "me@gmail.com");
        host.tap(R.id.gmail_password);
        host.type(R.id.plug_settings_password, "mailpw");
        host.tap(R.id.done);
        host.tap(R.id.top_right_button);
        // The preset fills in the server address itself; the sender is the address typed.
        host.waitFor("the preset server", 20000, () -> "smtp.gmail.com".equals(net.heater.stored("Device.System.SMTP.0.Server.Address"))
                && "me@gmail.com".equals(net.heater.stored("Device.System.SMTP.0.Mail.Sender")));

        host.waitFor("the saved notice", 20000, () -> host.dialogTexts().contains(host.app.getString(R.string.other_succeed_set)));
        host.tap(R.id.ok);
        // The success dialog can leave the mail page; if so, it is opened again.
        if (page() != MainLayout.page_enum.settings_notify) {
            host.tap(R.id.plug_settings_notify);
            host.waitFor("the mail settings", 20000, () -> host.dialog() == null);
        }

        // a usage notice with no limit set asks for the limit
        if (!host.view(R.id.gmail_mailtable).isShown()) {
            host.tap(R.id.gmail_notify);
        }
        // The daily usage notice needs a limit, so turning it on with none set asks for the daily
        // usage.
        host.tap(R.id.daily_usage_alarm_switch);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.daily_usage)));
        host.dialog().cancel();

        // a server of one's own
        ((android.widget.Spinner) host.view(R.id.setting_notify_mail_vice)).setSelection(1);
        host.idle(300);
        // the chosen security type stays when the preset form is looked at in between
        ((android.widget.Spinner) host.view(R.id.user_ssl_spinner)).setSelection(2);
        host.idle(300);
        ((android.widget.Spinner) host.view(R.id.setting_notify_mail_vice)).setSelection(0);
        host.idle(300);
        ((android.widget.Spinner) host.view(R.id.setting_notify_mail_vice)).setSelection(1);
        host.idle(300);
        // Going to the preset form and back must keep security type 2.
        assertEquals(2, ((android.widget.Spinner) host.view(R.id.user_ssl_spinner)).getSelectedItemPosition());
        host.type(R.id.user_smtp_server, "mail.example.net");
        host.type(R.id.user_smtp_server_port, "587");
        host.type(R.id.user_recipient, "you@example.net");
        host.type(R.id.user_sender, "plug@example.net");
        host.type(R.id.user_account, "plug");
        host.tap(R.id.user_password);
        host.type(R.id.plug_settings_password, "pw2");
        host.tap(R.id.done);
        // The test mail is sent with the values typed, before the form is saved.
        host.tap(R.id.user_send_test_mail);
        host.waitFor("the test mail", 20000, () -> host.dialogTexts().contains(host.app.getString(R.string.succeed_test_mail)));
        host.tap(R.id.ok);
        host.tap(R.id.top_right_button);
        // The saved form puts port 587 on the plug.
        host.waitFor("the own server", 20000, () -> "587".equals(net.heater.stored("Device.System.SMTP.0.Server.Port")));
        host.stop();

        // After stopping, the values are read from the plug and must match what was typed.
        openSettings("Heater");
        host.tap(R.id.plug_settings_notify);
        host.waitFor("the mail settings", 20000, () -> page() == MainLayout.page_enum.settings_notify && host.dialog() == null);
        assertEquals("mail.example.net", text(R.id.user_smtp_server));
        assertEquals("you@example.net", text(R.id.user_recipient));
    }

    @Test
    public void advancedSetsDstRefreshesAndSyncsTheTimeAndChoosesATimeZone() {
        // the lamp's clock is off: 2 January 2020
        net.lamp.answer("<?xml version=\"1.0\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"setup\"><SYSTEM_INFO>"
                + "<Device.System.Time>20200102030405</Device.System.Time></SYSTEM_INFO></CMD></SMARTPLUG>");
        openSettings("Lamp");
        host.tap(R.id.plug_settings_advance);
        host.waitFor("the advanced page", 20000, () -> page() == MainLayout.page_enum.settings_advance && host.dialog() == null);
        // The zone shows as GMT with a signed hh:mm offset, or "GMT ----".
        assertTrue(text(R.id.system_time_gmt), text(R.id.system_time_gmt).matches("GMT([+-]\\d\\d:\\d\\d| ----)"));

        host.tap(R.id.settings_dst);
        // Each DST tap writes ON or OFF to the plug and waits for the dialog to close.
        host.waitFor("DST on", 20000, () -> "ON".equals(net.lamp.stored("Device.System.TimeZone.Daylight.Enable")) && host.dialog() == null);
        host.tap(R.id.settings_dst);
        host.waitFor("DST off", 20000, () -> "OFF".equals(net.lamp.stored("Device.System.TimeZone.Daylight.Enable")) && host.dialog() == null);

        host.tap(R.id.top_right_button);
        // The refresh shows the plug's own clock, which starts with 2020/01/02.
        host.waitFor("the plug's time", 20000, () -> text(R.id.system_time).startsWith("2020/01/02"));

        // choose +05:45, try +09:00, come back to +05:45: Done sends +05:45
        host.tap(R.id.set_timezone);
        assertEquals(MainLayout.page_enum.settings_timezone, page());
        List<String> zones = Arrays.asList(host.app.getResources().getStringArray(R.array.timezonelist2));
        ListView list = (ListView) host.view(R.id.time_zone_list);
        for (String zone : new String[] {"(GMT+05:45) Kathmandu", "(GMT+09:00) Tokyo, Seoul", "(GMT+05:45) Kathmandu"}) {
            // The list is clicked by its index in timezonelist2, so the list's rows must be in the
            // array's order.
            list.performItemClick(null, zones.indexOf(zone), zones.indexOf(zone));
        }
        host.tap(R.id.top_right_button);
        // +05:45 is sent in minutes: 5 × 60 + 45 = 345.
        host.waitFor("the zone set", 20000, () -> "345".equals(net.lamp.stored("Device.System.TimeZone.Minute"))
                && host.dialogTexts().contains(host.app.getString(R.string.other_succeed_set)));
        host.tap(R.id.ok);
        host.waitFor("the zone read back", 20000, () -> page() == MainLayout.page_enum.settings_advance
                && text(R.id.system_time_gmt).equals("GMT+05:45"));
        // the current zone's row takes the focus back too
        host.tap(R.id.set_timezone);
        list = (ListView) host.view(R.id.time_zone_list);
        // A second time Tokyo and then the current zone are clicked; saving still sends 345.
        for (String zone : new String[] {"(GMT+09:00) Tokyo, Seoul", "(GMT+05:45) Kathmandu"}) {
            list.performItemClick(null, zones.indexOf(zone), zones.indexOf(zone));
        }
        host.tap(R.id.top_right_button);
        host.waitFor("the zone sent", 20000, () -> host.dialogTexts().contains(host.app.getString(R.string.other_succeed_set)));
        host.tap(R.id.ok);
        assertEquals("345", net.lamp.stored("Device.System.TimeZone.Minute"));

        // sync: the phone's zone and DST go to the plug
        host.tap(R.id.sync_time);
        // getRawOffset leaves out DST, so a +05:45 phone gives 20 700 000 / 60 000 = 345.
        int minutes = TimeZone.getDefault().getRawOffset() / 60000;
        host.waitFor("the phone's zone", 20000, () -> String.valueOf(minutes).equals(net.lamp.stored("Device.System.TimeZone.Minute")));
    }

    @Test
    public void budgetSetsThePriceTheUsageLimitsAndOverLimitsWithinTheCountrysMaximum() {
        // The EU country code sets the maximums checked below: 10000.0 for the price and 16 A for
        // current.
        net.heater.countryCode = "EU";
        openSettings("Heater");
        host.tap(R.id.plug_settings_budget);
        host.waitFor("the budget page", 20000, () -> page() == MainLayout.page_enum.settings_budget && host.dialog() == null);

        host.tap(R.id.plug_settings_price);
        host.type(R.id.kwh_price, "100000");
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.value_over_max) + "10000.0"));
        host.dialog().cancel();
        host.type(R.id.kwh_price, "0");
        assertTrue(!host.view(R.id.ok).isEnabled());
        host.type(R.id.kwh_price, "0.123");
        ((TextView) host.view(R.id.kwh_price)).append("4");   // a fourth decimal typed
        assertEquals("0.123", text(R.id.kwh_price));
        host.tap(R.id.ok);
        host.waitFor("the price set", 20000, () -> "0.123".equals(net.heater.stored("Device.System.Power.Budget.UnitPrice"))
                && host.dialog() == null);

        host.tap(R.id.plug_settings_usage);
        host.waitFor("the usage page", 20000, () -> page() == MainLayout.page_enum.settings_usage_control && host.dialog() == null);
        // The weekly limit is set to zero and its turn-off switch turned on; saving must then be
        // refused with "can't be zero".
        host.tap(R.id.weeks_usage);
        host.type(R.id.kwh_price, "0");
        host.tap(R.id.ok);
        host.tap(R.id.week_usage_turnoff);
        host.tap(R.id.top_right_button);
        assertTrue(host.dialogTexts().contains(host.app.getString(R.string.value_cannt_be_zero)));
        host.tap(R.id.ok);
        // The weekly turn-off is switched off again before the daily limit is set.
        host.tap(R.id.week_usage_turnoff);
        host.tap(R.id.daily_usage);
        host.type(R.id.kwh_price, "5.2345");
        // "5.2345" is cut to three decimals, "5.234", not rounded up.
        assertEquals("5.234", text(R.id.kwh_price));
        host.tap(R.id.ok);
        host.tap(R.id.daily_usage_turnoff);
        host.tap(R.id.top_right_button);
        host.waitFor("the usage limit set", 20000, () -> "5.234".equals(net.heater.stored("Device.System.Power.Budget.Day.UpperLimit"))
                && host.dialogTexts().contains(host.app.getString(R.string.other_succeed_set)));
        host.tap(R.id.ok);
        // If the success dialog left the budget page, back returns to it.
        if (page() != MainLayout.page_enum.settings_budget) {
            host.activity.get().onBackPressed();
            host.idle(300);
        }

        host.tap(R.id.plug_settings_over);
        // 20 A is over the 16 A maximum, so the over-max notice names 16.
        host.type(R.id.a_txt, "20");
        assertTrue(host.dialogTexts().toString().contains(host.app.getString(R.string.value_over_max) + "16"));
        host.dialog().cancel();
        // 5000 W is also over its maximum; its notice dialog is cancelled too.
        host.type(R.id.w_txt, "5000");
        host.dialog().cancel();
        host.tap(R.id.top_right_button);
        host.waitFor("the over limits set", 20000, () -> net.heater.stored("Device.System.Power.OverPower.UpperLimit") != null);
        // The plug stores the capped values: 16 A and 3680 W, not the 20 and 5000 typed.
        assertEquals(16f, Float.parseFloat(net.heater.stored("Device.System.Power.OverCurrent.UpperLimit")), 0f);
        assertEquals(3680f, Float.parseFloat(net.heater.stored("Device.System.Power.OverPower.UpperLimit")), 0f);
    }
}
