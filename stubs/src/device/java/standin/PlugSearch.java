/*
 * Stand-in for the plugs' answer to the app's LAN search (not the maker's firmware): listens on
 * UDP 20560 at this run's loopback address and answers each search request with one reply per plug that is on the LAN,
 * in the layout SearchObj parses. A plug in setup mode is on its own hotspot, not on the LAN.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PlugSearch extends Thread {
    public static final int PORT = 20560;
    private final DatagramSocket socket;
    private final List<PlugDevice> plugs;

    public PlugSearch(List<PlugDevice> plugs) throws SocketException {
        this.plugs = plugs;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(PlugNetwork.ADDRESS, PORT));
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                // a request: 6 x 0xFF, signature, type 0 (request), function 0xA1 (search)
                if (in.getLength() < 22 || buf[18] != 0 || buf[19] != (byte) 0xA1) {
                    continue;
                }
                for (PlugDevice plug : plugs) {
                    if (plug.onLan && !plug.setupMode) {
                        byte[] out = reply(plug);
                        socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    static byte[] reply(PlugDevice plug) throws IOException {
        byte[] out = new byte[22 + 14 + 8 + 128 + 2 + 12];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(plug.mac.substring(2 * i, 2 * i + 2), 16);
        }
        put(out, 6, 12, "GARMETRA");
        out[18] = 1;                 // response
        out[19] = (byte) 0xA1;       // search
        put(out, 22, 14, plug.model);
        put(out, 36, 8, plug.firmware);
        put(out, 44, 128, plug.name);
        out[172] = (byte) plug.port();          // web port, low byte first
        out[173] = (byte) (plug.port() >> 8);
        byte[] ip = InetAddress.getByName(PlugNetwork.ADDRESS).getAddress(), mask = {(byte) 255, 0, 0, 0};
        System.arraycopy(ip, 0, out, 174, 4);
        System.arraycopy(mask, 0, out, 178, 4);
        System.arraycopy(ip, 0, out, 182, 4);
        return out;
    }

    private static void put(byte[] out, int pos, int len, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, out, pos, Math.min(len, b.length));
    }

    public void close() {
        socket.close();
    }
}
