/*
 * Stand-in for a smart plug device (not the maker's firmware), written from the app's own request
 * and parse code. It answers the app's XML commands at http://ADDRESS:PORT/smartplug.cgi with
 * Basic auth (digest auth while in setup mode), keeps what it is told (power, name, password,
 * schedule, mail, time zone, prices, limits, Wi-Fi) and answers from that. Meter readings and the
 * energy history are worked out from its power switches (100 W while on).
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.garmetra.smartplugin.ConstantClass;

public class PlugDevice {
    public static final String SWITCH_MODEL = "PlugSwitch", METER_MODEL = "PlugMeter";
    private static final String REALM = "plug setup", NONCE = "a1b2c3d4e5f6";

    public final String mac, model;
    public volatile String firmware;
    public volatile String name, password = "1234";
    public volatile boolean power;
    /** False: the plug neither answers the LAN search nor HTTP, only the relay. */
    public volatile boolean onLan = true;
    /** False: the relay does not know the plug either (unplugged). */
    public volatile boolean onRelay = true;
    /** True: HTTP wants digest auth, as a plug in setup (AP) mode. */
    public volatile boolean setupMode;
    /** The alarm reported as the next toggle: -2 over current, -4 over power, -8 month, -16 week, -32 day usage; 0 none. */
    public volatile int alarm;
    public volatile long alarmTime;
    public volatile String countryCode = "US";
    /** Requests over HTTP that hold busyOn ("" for any) are answered with 503, as a busy plug, busyTimes times. */
    public volatile String busyOn = "";
    public volatile int busyTimes;
    /** Networks the plug sees in setup mode: {SSID, authentication, encryption, key}. */
    public final List<String[]> networks = new CopyOnWriteArrayList<>();
    /** INTERNET once the plug has tried a network it sees with the right key: 0 joined, or a failure (4, 5, 6). A wrong key gives 1. */
    public volatile int joinResult;
    private volatile int internet = -1;
    private long clockOffset, lastToggle = System.currentTimeMillis();
    /** Power switches {time, 1 on / 0 off}, oldest first. */
    private final List<long[]> switches = new ArrayList<>();
    /** container (SYSTEM_INFO, SCHEDULE, POWER_USAGE, "" for none) -> leaf tag -> {value attribute, text} */
    private final Map<String, Map<String, String[]>> store = new LinkedHashMap<>();
    private HttpServer http;

    public PlugDevice(String mac, String name, String model, String firmware) {
        this.mac = mac;
        this.name = name;
        this.model = model;
        this.firmware = firmware;
        defaults();
    }

    private void defaults() {
        store.clear();
        for (int day = 0; day < 7; day++) {
            leaves("SCHEDULE").put("Device.System.Power.Schedule." + day, new String[] {"OFF", "0".repeat(360)});
            leaves("SCHEDULE").put("Device.System.Power.Schedule." + day + ".List", new String[] {null, ""});
        }
    }

    /** Serves as a plug in setup mode does, at port of this run's address (the AP-address setting). */
    public void startSetupMode(int port) throws IOException {
        setupMode = true;
        start(port);
    }

    /** Serves HTTP on this run's loopback address at port (0: any free port); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(PlugNetwork.ADDRESS, port), 0);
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
            byte[] body = readAll(ex.getRequestBody());
            if (busyTimes > 0 && new String(body, StandardCharsets.UTF_8).contains(busyOn)) {
                busyTimes--;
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
        if (id.equals("reset")) {
            if (cmd.getElementsByTagName("OVER_ALARM").getLength() > 0) {
                alarm = 0;
            } else {
                password = "1234";
                defaults();
            }
            return reply(id, "OK");
        }
        if (!id.equals("get")) {
            setup(cmd, "");
            return reply(id, "OK");
        }
        StringBuilder out = new StringBuilder();
        for (Node n = cmd.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String tag = n.getNodeName();
                if (tag.equals("POWER_HISTORY")) {
                    Element energy = (Element) ((Element) n).getElementsByTagName("Device.System.Power.History.Energy").item(0);
                    out.append("<POWER_HISTORY>").append(leaf(energy.getTagName(), new String[] {null,
                            history(energy.getAttribute("unit"), energy.getAttribute("date"))})).append("</POWER_HISTORY>");
                } else if (tag.equals("SSID_LIST")) {
                    out.append("<SSID_LIST>");
                    for (String[] net : networks) {
                        out.append("<SSID_DATA>").append(leaf("SSID", new String[] {null, net[0]}))
                                .append(leaf("BSSID", new String[] {null, "00:11:22:33:44:" + Math.abs(net[0].hashCode() % 90 + 10)}))
                                .append("<CHANNEL>6</CHANNEL><MODE>Infrastructure</MODE><SIGNAL>80</SIGNAL>")
                                .append(leaf("ENCRYPTION", new String[] {null, net[2]}))
                                .append(leaf("AUTHENICATION", new String[] {null, net[1]})).append("</SSID_DATA>");
                    }
                    out.append("</SSID_LIST>");
                } else if (store.containsKey(tag) || tag.equals("NOW_POWER") || tag.equals("SYSTEM_INFO") || tag.equals("POWER_USAGE")) {
                    out.append('<').append(tag).append('>');
                    for (Map.Entry<String, String[]> leaf : container(tag).entrySet()) {
                        out.append(leaf(leaf.getKey(), leaf.getValue()));
                    }
                    out.append("</").append(tag).append('>');
                } else {
                    out.append(leaf(tag, new String[] {null, value(tag)}));
                    if (tag.equals("Device.System.Power.NextToggle")) {
                        out.append(leaf("Device.System.Power.OverCurrent.Occur.Time", new String[] {null, alarmTime(-2)}));
                        out.append(leaf("Device.System.Power.OverPower.Occur.Time", new String[] {null, alarmTime(-4)}));
                    }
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
            // the app escapes the password as XML text, then Base64-encodes it
            password = new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8).replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
            break;
        case "SSID":
            join(text, e.getParentNode());
            break;
        case "Device.System.Name":
            name = text;
            break;
        case "Device.System.Time":
            try {
                clockOffset = clockFormat().parse(text).getTime() - System.currentTimeMillis();
            } catch (java.text.ParseException ignored) {
            }
            break;
        default:
            String[] old = leaves(container).get(tag);
            String attr = e.hasAttribute("value") ? e.getAttribute("value") : old == null ? null : old[0];
            // an empty day list means that day has no rules
            leaves(container).put(tag, new String[] {attr, text.isEmpty() && old != null && !tag.endsWith(".List") ? old[1] : text});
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
        } else if (tag.equals("POWER_USAGE")) {
            all.put("CountryCode", new String[] {null, countryCode});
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
        case "Device.System.Power.NextToggle": return String.valueOf(alarm != 0 ? alarm : nextSwitch());
        case "Device.System.Time": return stamp(System.currentTimeMillis());
        case "Device.System.Power.NowCurrent": return String.format(Locale.ROOT, "%.2f", watts / 230);
        case "Device.System.Power.NowPower": return String.format(Locale.ROOT, "%.1f", watts);
        case "Device.System.Power.NowEnergy.Day": return kWhSince(Calendar.DAY_OF_MONTH);
        case "Device.System.Power.NowEnergy.Week": return kWhSince(Calendar.DAY_OF_WEEK);
        case "Device.System.Power.NowEnergy.Month": return kWhSince(Calendar.MONTH);
        case "Device.System.Power.LastToggleTime": return stamp(lastToggle);
        case "INTERNET": return String.valueOf(internet);
        case "TEST_MAIL": return "0";
        default: return "";
        }
    }

    public void setPower(boolean on) {
        setPower(on, System.currentTimeMillis());
    }

    /** A power switch at time at (a past one too, for the energy history). */
    public synchronized void setPower(boolean on, long at) {
        int i = switches.size();
        while (i > 0 && switches.get(i - 1)[0] > at) {
            i--;
        }
        switches.add(i, new long[] {at, on ? 1 : 0});
        if (i == switches.size() - 1) {
            power = on;
            lastToggle = at;
        }
    }

    /** kWh used in [from, to), up to now: 100 W while on. */
    private synchronized double energy(long from, long to) {
        to = Math.min(to, System.currentTimeMillis());
        double ms = 0;
        for (int i = 0; i < switches.size(); i++) {
            long on = Math.max(switches.get(i)[0], from);
            long off = Math.min(i + 1 < switches.size() ? switches.get(i + 1)[0] : Long.MAX_VALUE, to);
            if (switches.get(i)[1] == 1 && off > on) {
                ms += off - on;
            }
        }
        return 0.1 * ms / 3_600_000.0;
    }

    /** kWh since the start of the current day, week or month (field DAY_OF_MONTH, DAY_OF_WEEK, MONTH). */
    private String kWhSince(int field) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.DAY_OF_WEEK) {
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        } else if (field == Calendar.MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        return String.format(Locale.ROOT, "%.3f", energy(c.getTimeInMillis(), System.currentTimeMillis()));
    }

    /**
     * The energy of each HOUR, DAY or MONTH from the first to the last of date ("start-end"), in the
     * plug's base-64 thousandths; hours run up from 0 at each midnight.
     */
    private String history(String unit, String date) {
        String[] range = date.split("-");
        String pattern = unit.equals("HOUR") ? "yyyyMMddHH" : unit.equals("DAY") ? "yyyyMMdd" : "yyyyMM";
        int field = unit.equals("HOUR") ? Calendar.HOUR_OF_DAY : unit.equals("DAY") ? Calendar.DAY_OF_MONTH : Calendar.MONTH;
        Calendar c = Calendar.getInstance();
        long end;
        try {
            c.setTime(new SimpleDateFormat(pattern, Locale.ROOT).parse(range[0]));
            end = new SimpleDateFormat(pattern, Locale.ROOT).parse(range[range.length - 1]).getTime();
        } catch (java.text.ParseException e) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        double day = 0;
        while (c.getTimeInMillis() <= end) {
            long from = c.getTimeInMillis();
            if (field == Calendar.HOUR_OF_DAY && c.get(Calendar.HOUR_OF_DAY) == 0) {
                day = 0;
            }
            c.add(field, 1);
            double kWh = energy(from, c.getTimeInMillis());
            day += kWh;
            out.append(out.length() > 0 ? "-" : "").append(base64(Math.round(1000 * (field == Calendar.HOUR_OF_DAY ? day : kWh))));
        }
        return out.toString();
    }

    private static String base64(long n) {
        char[] digits = ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change;
        String s = "";
        do {
            s = digits[(int) (n % digits.length)] + s;
            n /= digits.length;
        } while (n > 0);
        return s;
    }

    private String alarmTime(int kind) {
        return alarm == kind ? stamp(alarmTime) : "-1";
    }

    /** The plug's clock format, in its own time zone: the offset the app set, an hour more with daylight saving on. */
    private SimpleDateFormat clockFormat() {
        String minute = stored("Device.System.TimeZone.Minute");
        int offset = (minute == null ? 0 : Integer.parseInt(minute.trim()))
                + ("ON".equalsIgnoreCase(stored("Device.System.TimeZone.Daylight.Enable")) ? 60 : 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(new SimpleTimeZone(offset * 60_000, "plug"));
        return format;
    }

    /** The time t on the plug's own clock. */
    private String stamp(long t) {
        return clockFormat().format(new Date(t + clockOffset));
    }

    /** Minutes from Sunday 00:00 of the schedule's next switch after the plug's time now; -1 when it switches nothing. */
    private int nextSwitch() {
        Calendar c = Calendar.getInstance(clockFormat().getTimeZone());
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        int week = 7 * 1440, now = (c.get(Calendar.DAY_OF_WEEK) - 1) * 1440 + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        boolean state = on(now);
        for (int m = now + 1; m <= now + week; m++) {
            if (on(m % week) != state) {
                return m % week;
            }
        }
        return -1;
    }

    /** Whether the schedule has the plug on at minute m of the week: its day is on and the minute's bit set. */
    private boolean on(int m) {
        String[] day = leaves("SCHEDULE").get("Device.System.Power.Schedule." + m / 1440);
        int minute = m % 1440;
        return "ON".equalsIgnoreCase(day[0]) && minute / 4 < day[1].length()
                && (Character.digit(day[1].charAt(minute / 4), 16) >> (3 - minute % 4) & 1) == 1;
    }

    /** setup_wifi: the plug tries the network; joined, it leaves setup mode for Basic auth. */
    private void join(String ssid, Node request) {
        Node key = request instanceof Element ? ((Element) request).getElementsByTagName("KEY").item(0) : null;
        for (String[] net : networks) {
            if (net[0].equals(ssid)) {
                internet = net[3].equals(key == null ? "" : key.getTextContent()) ? joinResult : 1;
                setupMode = internet != 0;
                return;
            }
        }
        internet = 4;
    }

    /** The text the plug keeps for tag, in any container; null when it keeps none. */
    public synchronized String stored(String tag) {
        for (Map<String, String[]> leaves : store.values()) {
            if (leaves.containsKey(tag)) {
                return leaves.get(tag)[1];
            }
        }
        return null;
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
                hex.append(String.format(Locale.ROOT, "%02x", b));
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
