package com.garmetra.smartplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.data.PlugInformation;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlugNetwork;

@RunWith(RobolectricTestRunner.class)
public class PlugsTest {
    private final AppHost host = new AppHost();
    private PlugNetwork net;

    @Before
    public void plugs() throws Exception {
        net = new PlugNetwork();
        host.wifi("HomeNetwork");
    }

    @After
    public void stop() throws Exception {
        host.stop();
        net.close();
    }

    /** Home's rows as "name:ON" or "name:OFF". */
    private List<String> homeRows() {
        List<String> rows = new ArrayList<String>();
        ListView list = host.activity.get().findViewById(R.id.plugs_list);
        if (list == null || !list.isShown()) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageButton power = row.findViewById(R.id.plug_power);
            int icon = shadowOf(power.getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.plug_name)).getText() + ":"
                    + (icon == R.drawable.on ? "ON" : icon == R.drawable.off ? "OFF" : "?"));
        }
        return rows;
    }

    @Test
    public void startWithSavedPlugsListsThemWithTheirPowerState() {
        net.lamp.setPower(true);
        host.savePlugsFoundOnLan("1234");
        host.start();
        host.waitFor("home lists both plugs", 20000,
                () -> homeRows().contains("Lamp:ON") && homeRows().contains("Heater:OFF"));
        PlugInformation lamp = ConstantClass.getOnePlug(net.lamp.mac);
        assertEquals(0, lamp.getConnectState());
        assertEquals("1.10", lamp.getFWVersion());
    }
}
