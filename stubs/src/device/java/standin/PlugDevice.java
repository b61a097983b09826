/*
 * Stand-in for a smart plug device (not the maker's firmware), written from the app's own request
 * and parse code. It answers the app's XML commands at http://127.0.0.1:PORT/smartplug.cgi with
 * Basic auth (digest auth while in setup mode), keeps what it is told (power, name, password,
 * schedule, mail, time zone, prices, limits, Wi-Fi) and answers from that. Meter readings follow
 * its power state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PlugDevice {
    public static final String SWITCH_MODEL = "PlugSwitch", METER_MODEL = "PlugMeter";
    private static final String REALM = "plug setup", NONCE = "a1b2c3d4e5f6";

    public final String mac, model, firmware;
    public volatile String name, password = "1234";
    public volatile boolean power;
    /** False: the plug neither answers the LAN search nor HTTP, only the relay. */
    public volatile boolean onLan = true;
    /** True: HTTP wants digest auth, as a plug in setup (AP) mode. */
    public volatile boolean setupMode;
    private long clockOffset, lastToggle = System.currentTimeMillis(), energyAt = lastToggle;
    private double energyKWh;
    /** container (SYSTEM_INFO, SCHEDULE, POWER_USAGE, "" for none) -> leaf tag -> {value attribute, text} */
    private final Map<String, Map<String, String[]>> store = new LinkedHashMap<>();
    private HttpServer http;

    public PlugDevice(String mac, String name, String model, String firmware) {
        this.mac = mac;
        this.name = name;
        this.model = model;
        this.firmware = firmware;
        for (int day = 0; day < 7; day++) {
            leaves("SCHEDULE").put("Device.System.Power.Schedule." + day, new String[] {"OFF", "0".repeat(360)});
            leaves("SCHEDULE").put("Device.System.Power.Schedule." + day + ".List", new String[] {null, ""});
        }
    }

    /** Serves HTTP on loopback at port (0: any free port); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/smartplug.cgi", this::serve);
        http.start();
        return port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            if (!onLan) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!(setupMode ? digestOk(auth, ex.getRequestMethod()) : basicOk(auth))) {
                if (setupMode) {
                    ex.getResponseHeaders().add("WWW-Authenticate",
                            "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\"");
                }
                ex.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            byte[] reply = (body.length == 0 ? "" : answer(new String(body, StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            ex.getResponseBody().write(reply);
        }
    }

    private boolean basicOk(String auth) {
        return ("Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)))
                .equals(auth);
    }

    private boolean digestOk(String auth, String method) {
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String ha1 = md5(p.get("username") + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        String expected = md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return "admin".equals(p.get("username")) && expected.equals(p.get("response"));
    }

    /** Answers one XML command as the plug does; used by HTTP and by the relay. */
    public synchronized String answer(String request) {
        Element cmd;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request))).getDocumentElement();
            cmd = (Element) root.getElementsByTagName("CMD").item(0);
        } catch (Exception e) {
            return reply("setup", "failed");
        }
        String id = cmd.getAttribute("id");
        if (!id.equals("get")) {
            setup(cmd, "");
            return reply(id, "OK");
        }
        StringBuilder out = new StringBuilder();
        for (Node n = cmd.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String tag = n.getNodeName();
                if (store.containsKey(tag) || tag.equals("NOW_POWER") || tag.equals("SYSTEM_INFO")) {
                    out.append('<').append(tag).append('>');
                    for (Map.Entry<String, String[]> leaf : container(tag).entrySet()) {
                        out.append(leaf(leaf.getKey(), leaf.getValue()));
                    }
                    out.append("</").append(tag).append('>');
                } else {
                    out.append(leaf(tag, new String[] {null, value(tag)}));
                }
            }
        }
        return reply("get", out.toString());
    }

    private static String reply(String id, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF8\"?><SMARTPLUG id=\"garmetra\"><CMD id=\"" + id + "\">" + body
                + "</CMD></SMARTPLUG>";
    }

    private static String leaf(String tag, String[] v) {
        return "<" + tag + (v[0] == null ? "" : " value=\"" + esc(v[0]) + "\"") + ">" + esc(v[1] == null ? "" : v[1])
                + "</" + tag + ">";
    }

    private void setup(Element e, String container) {
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                setup((Element) n, e.getNodeName().equals("CMD") ? "" : e.getNodeName());
            }
        }
        if (!leaf || e.getNodeName().equals("CMD")) {
            return;
        }
        String tag = e.getNodeName(), text = e.getTextContent();
        switch (tag) {
        case "Device.System.Power.State":
            setPower(text.equalsIgnoreCase("ON"));
            break;
        case "Device.System.Password.Password":
            password = new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
            break;
        case "Device.System.Name":
            name = text;
            break;
        case "Device.System.Time":
            try {
                clockOffset = new SimpleDateFormat("yyyyMMddHHmmss").parse(text).getTime() - System.currentTimeMillis();
            } catch (java.text.ParseException ignored) {
            }
            break;
        default:
            String[] old = leaves(container).get(tag);
            String attr = e.hasAttribute("value") ? e.getAttribute("value") : old == null ? null : old[0];
            leaves(container).put(tag, new String[] {attr, text.isEmpty() && old != null ? old[1] : text});
        }
    }

    /** The stored leaves of a container, with the values the plug itself reports. */
    private Map<String, String[]> container(String tag) {
        Map<String, String[]> all = new LinkedHashMap<>();
        if (tag.equals("SYSTEM_INFO")) {
            for (String t : new String[] {"Run.Cus", "Run.Model", "Run.FW.Version", "Run.LAN.Client.MAC.Address",
                    "Device.System.Name"}) {
                all.put(t, new String[] {null, value(t)});
            }
        } else if (tag.equals("NOW_POWER")) {
            for (String t : new String[] {"Device.System.Power.NowCurrent", "Device.System.Power.NowPower",
                    "Device.System.Power.NowEnergy.Day", "Device.System.Power.NowEnergy.Week",
                    "Device.System.Power.NowEnergy.Month", "Device.System.Power.LastToggleTime"}) {
                all.put(t, new String[] {null, value(t)});
            }
        }
        all.putAll(leaves(tag));
        return all;
    }

    private String value(String tag) {
        double watts = power ? 100.0 : 0;
        switch (tag) {
        case "Run.Cus": return "Garmetra";
        case "Run.Model": return model;
        case "Run.FW.Version": return firmware;
        case "Run.LAN.Client.MAC.Address": return mac;
        case "Device.System.Name": return name;
        case "Device.System.Power.State": return power ? "ON" : "OFF";
        case "Device.System.Power.NextToggle": return "-1";
        case "Device.System.Time": return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
        case "Device.System.Power.NowCurrent": return String.format("%.2f", watts / 230);
        case "Device.System.Power.NowPower": return String.format("%.1f", watts);
        case "Device.System.Power.NowEnergy.Day":
        case "Device.System.Power.NowEnergy.Week":
        case "Device.System.Power.NowEnergy.Month": return String.format("%.3f", energy());
        case "Device.System.Power.LastToggleTime": return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(lastToggle));
        case "INTERNET": return "0";
        case "TEST_MAIL": return "0";
        default: return "";
        }
    }

    public synchronized void setPower(boolean on) {
        energy();
        power = on;
        lastToggle = System.currentTimeMillis();
    }

    private double energy() {
        long now = System.currentTimeMillis();
        if (power) {
            energyKWh += 0.1 * (now - energyAt) / 3_600_000.0;
        }
        energyAt = now;
        return energyKWh;
    }

    private Map<String, String[]> leaves(String container) {
        return store.computeIfAbsent(container, k -> new LinkedHashMap<>());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
