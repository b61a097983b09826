package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import standin.PlugNetwork;

/** The setup-mode plug wants digest auth; HttpUrlConnectionHelper.apMode answers its 401 so. */
public class HttpDigestAuthTest {

    private static int post(PlugNetwork net, String password) throws Exception {
        HttpURLConnection first = (HttpURLConnection) new URL("http://" + PlugNetwork.ADDRESS + ":" + net.lamp.port() + "/smartplug.cgi")
                .openConnection();
        first.setRequestMethod("POST");
        assertEquals(401, first.getResponseCode());
        HttpURLConnection next = new HttpDigestAuth().tryAuth(first, "admin", password, "00000001", "0123456789abcdef");
        next.setDoOutput(true);
        next.getOutputStream().write("<?xml version=\"1.0\"?><SMARTPLUG><CMD id=\"get\"><Device.System.Power.State/></CMD></SMARTPLUG>".getBytes());
        return next.getResponseCode();
    }

    @Test
    public void theDigestAnswerPassesOnlyWithThePlugsPassword() throws Exception {
        try (PlugNetwork net = new PlugNetwork()) {
            net.lamp.setupMode = true;
            assertEquals(200, post(net, "1234"));
            assertEquals(401, post(net, "wrong"));
        }
    }
}
