/*
 * Stand-in for the cloud relay server (not the maker's service): UDP registration on
 * UDP 8766 at this run's loopback address answers with the relay's address, then a TCP relay takes the match line and
 * carries the app's XML commands to the plug, framed as "PnvDataLen: N" and byte-rotated as
 * CloudRelayObj encodes them. A wrong password gets code 1120, an unknown plug code 5000.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayServer {
    public static final int UDP_PORT = 8766;
    private final List<PlugDevice> plugs;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    /** Number of commands the relay carried. */
    public volatile int carried;

    public RelayServer(List<PlugDevice> plugs) throws IOException {
        this.plugs = plugs;
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(PlugNetwork.ADDRESS, UDP_PORT));
        tcp = new ServerSocket(0, 10, InetAddress.getByName(PlugNetwork.ADDRESS));
        daemon(this::register);
        daemon(this::accept);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void register() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String req = decode(buf, in.getLength());
                PlugDevice plug = find(attr(req, "id"));
                String body;
                if (plug == null) {
                    body = "<code value=\"5000\" />";
                } else if (!PlugDevice.md5("admin:" + plug.password).equals(attr(req, "auth"))) {
                    body = "<code value=\"1120\" />";
                } else {
                    body = "<code value=\"1100\" /><ip value=\"" + PlugNetwork.ADDRESS + "\" /><port value=\"" + plug.port()
                            + "\" /><relayip value=\"" + PlugNetwork.ADDRESS + "\" /><relayreqport value=\"" + tcp.getLocalPort()
                            + "\" /><relayid value=\"R" + plug.mac + "\" /><model value=\"" + plug.model
                            + "\" /><prodid value=\"" + plug.model + "#" + plug.firmware + "\" />";
                }
                byte[] out = encode("<param>" + body + "</param>\n");
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                daemon(() -> relay(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One app connection: the match line, then framed commands for the matched plug. */
    private void relay(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String match = readMatch(in);
            String[] parts = match.split("&");
            PlugDevice plug = parts.length > 2 && parts[2].trim().equals("R" + parts[1]) ? find(parts[1]) : null;
            if (plug == null) {
                return;
            }
            DataInputStream data = new DataInputStream(in);
            while (true) {
                String header = readLine(data);
                if (header == null || !header.startsWith("PnvDataLen: ")) {
                    return;
                }
                readLine(data);   // the blank line
                byte[] body = new byte[Integer.parseInt(header.substring(12).trim())];
                data.readFully(body);
                byte[] reply = encode(plug.answer(decode(body, body.length)));
                carried++;
                out.write(("PnvDataLen: " + reply.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the app closed the connection
        }
    }

    private static String readMatch(InputStream in) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            raw.write(c);
            String text = decode(raw.toByteArray(), raw.size());
            if (text.endsWith("\r\n\r\n")) {
                return text.trim();
            }
        }
        return "";
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private PlugDevice find(String mac) {
        for (PlugDevice p : plugs) {
            if (p.mac.equalsIgnoreCase(mac) && p.onRelay) {
                return p;
            }
        }
        return null;
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + " value=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The relay's byte rotation: byte 0 is '<' plus k, every other byte is rotated right by k bits. */
    static byte[] encode(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        int k = 1 + (int) Math.floorMod(System.nanoTime(), 7L);
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            out[i] = (byte) (i == 0 ? v + k : (v >>> k) | (v << (8 - k)));
        }
        return out;
    }

    static String decode(byte[] b, int len) {
        if (len == 0) {
            return "";
        }
        int k = (b[0] - '<') & 7;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int v = b[i] & 0xFF;
            out[i] = (byte) (i == 0 ? v - k : (v << k) | (v >>> (8 - k)));
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    public void close() throws IOException {
        udp.close();
        tcp.close();
    }
}
