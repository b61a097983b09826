package com.garmetra.smartplugin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as a user starts it (see README): Wi-Fi on a home network, splash, then the first page.
 * Prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.wifi(System.getProperty("app.ssid", "HomeNetwork"));
        host.start();
        host.idle(2000);
        System.out.println("SCREEN: " + String.join(" | ", host.texts()));
        host.screenshot(new File("target/start.png"));
        System.out.println("SCREENSHOT: target/start.png");
        host.stop();
    }
}
