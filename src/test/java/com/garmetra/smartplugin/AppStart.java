/*
 * Runs the app once with no assertions: it joins Wi-Fi, optionally starts PlugNetwork and saves
 * its plugs, starts the app and idles, then prints the screen and dialog texts and writes a
 * screenshot.
 */
package com.garmetra.smartplugin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.PlugNetwork;

/**
 * The app as a user starts it (see README): Wi-Fi on a home network, splash, then the first page.
 * Prints the texts on screen and saves target/start.png. With -Dapp.plugs=true the stand-in plugs
 * run on this machine and an earlier run of the app has saved them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The SSID can be changed with -Dapp.ssid.
        host.wifi(System.getProperty("app.ssid", "HomeNetwork"));
        PlugNetwork plugs = null;
        if (Boolean.getBoolean("app.plugs")) {
            plugs = new PlugNetwork();
            // The lamp is on before the earlier run saves it.
            plugs.lamp.setPower(true);
            host.savePlugsFoundOnLan("1234");
        }
        host.start();
        // With plugs the app gets 8 s of looper time, otherwise 2 s.
        host.idle(Boolean.getBoolean("app.plugs") ? 8000 : 2000);
        System.out.println("SCREEN: " + String.join(" | ", host.texts()));
        if (host.dialog() != null) {
            System.out.println("DIALOG: " + String.join(" | ", host.dialogTexts()));
        }
        host.screenshot(new File("target/start.png"));
        System.out.println("SCREENSHOT: target/start.png");
        // The app stops before PlugNetwork closes.
        host.stop();
        if (plugs != null) {
            plugs.close();
        }
    }
}
