/*
 * The stand-in plugs of this machine (see PlugDevice, PlugSearch, RelayServer): a switch plug and a
 * metering plug on loopback, the LAN search answer and the relay. Each plug keeps its password.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

public class PlugNetwork implements AutoCloseable {
    /** This run's own loopback address (127.x.y.z), so that runs on one machine never answer each other. */
    public static final String ADDRESS = "127." + ThreadLocalRandom.current().nextInt(1, 255) + "."
            + ThreadLocalRandom.current().nextInt(256) + "." + ThreadLocalRandom.current().nextInt(1, 255);
    public final PlugDevice lamp = new PlugDevice("74DA38000001", "Lamp", PlugDevice.SWITCH_MODEL, "1.10");
    public final PlugDevice heater = new PlugDevice("74DA38000002", "Heater", PlugDevice.METER_MODEL, "1.04");
    /** A new plug out of its box, set up through its hotspot (startSetupPlug). */
    public final PlugDevice fresh = new PlugDevice("74DA38000003", "", PlugDevice.SWITCH_MODEL, "1.10");
    public final List<PlugDevice> plugs = new CopyOnWriteArrayList<>(List.of(lamp, heater));
    public final PlugSearch search;
    public final RelayServer relay;

    public PlugNetwork() throws IOException {
        for (PlugDevice plug : plugs) {
            plug.start(0);
        }
        search = new PlugSearch(plugs);
        search.start();
        relay = new RelayServer(plugs);
    }

    /** The new plug in setup mode, at the AP-address setting (this run's address) on the port a new plug has. */
    public void startSetupPlug() throws IOException {
        fresh.startSetupMode(10000);
        plugs.add(fresh);
    }

    @Override
    public void close() throws IOException {
        search.close();
        relay.close();
        for (PlugDevice plug : plugs) {
            plug.stop();
        }
    }
}
