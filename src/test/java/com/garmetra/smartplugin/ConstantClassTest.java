/*
 * Checks ConstantClass's plug list and helpers with no app running: MAC matching and snapshot
 * lists, updates driven by flags, the firmware major-version check and the protocol's 64-character
 * digit table. The list is class-level state reached through static calls, so every test ends by
 * closing it.
 */
package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.garmetra.smartplugin.data.PlugInformation;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class ConstantClassTest {

    @After
    public void close() {
        ConstantClass.close();
    }

    private static PlugInformation plug(String mac, String name) {
        PlugInformation plug = new PlugInformation();
        plug.setMac(mac);
        plug.setName(name);
        return plug;
    }

    @Test
    public void aPlugIsSavedOncePerMacAndTheListIsASnapshot() {
        // The second MAC is the first without colons, so it counts as the same plug and is
        // refused.
        assertTrue(ConstantClass.addOnePlug(plug("74:DA:38:00:00:01", "Lamp")));
        assertFalse(ConstantClass.addOnePlug(plug("74DA38000001", "Other")));
        // Clearing the returned list leaves the saved one at one plug, so the list returned is a
        // copy.
        ConstantClass.getAllPlugsList().clear();
        assertEquals(1, ConstantClass.getAllPlugsSize());
        assertEquals("Lamp", ConstantClass.getOnePlug("74DA38000001").getName());
        ConstantClass.removeOnePlug("74DA38000001");
        assertEquals(0, ConstantClass.getAllPlugsList().size());
    }

    @Test
    public void updateCopiesOnlyTheFlaggedFields() {
        ConstantClass.addOnePlug(plug("74DA38000001", "Lamp"));
        PlugInformation reply = plug("74DA38000001", "Renamed");
        reply.setPowerStatus(true);
        reply.setPresentStatus(-3);
        reply.setIP("127.0.0.1");
        reply.setConnectState(-7);
        // Flag 16 brings the present status along with the power state; the name and IP are kept.
        ConstantClass.updatePlugInfo(reply, 16 | 16384);   // power state and connect state
        PlugInformation saved = ConstantClass.getOnePlug("74DA38000001");
        assertNotSame(reply, saved);
        assertTrue(saved.getPowerStatus());
        assertEquals(-3, saved.getPresentStatus());
        assertEquals(-7, saved.getConnectState());
        assertEquals("Lamp", saved.getName());
        // A plug never given an IP reports an empty one.
        assertEquals("", saved.getIP());
        // A reply for an unknown MAC adds nothing.
        ConstantClass.updatePlugInfo(plug("000000000009", "Unknown"), 1);
        assertEquals(1, ConstantClass.getAllPlugsSize());
    }

    @Test
    public void firmwareFromMajorVersionThreeIsNotSupported() {
        PlugInformation plug = plug("74DA38000001", "Lamp");
        plug.setFWVersion("2.99");
        assertFalse(ConstantClass.checkIsPnV3(plug));
        // A letter after the version number is allowed; an empty version counts as not version 3.
        plug.setFWVersion("3.01a");
        assertTrue(ConstantClass.checkIsPnV3(plug, null));
        plug.setFWVersion("");
        assertFalse(ConstantClass.checkIsPnV3(plug));
    }

    @Test
    public void theBase64DigitsAreUniqueAndSafeInTheProtocol() {
        char[] digits = ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change;
        Set<Character> seen = new HashSet<Character>();
        for (char c : digits) {
            assertTrue(seen.add(c));
            // No digit may be '-', '=', '<', '&' or whitespace.
            assertTrue("-=<& ".indexOf(c) < 0 && !Character.isWhitespace(c));
        }
        assertEquals(64, seen.size());
        assertEquals('0', digits[0]);
        // formatStartTag writes each {name, value} pair as an attribute with a quoted value.
        assertEquals("<CMD id=\"get\">", ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][] {{"id", "get"}}));
    }
}
