/*
 * Answers api.example requests from fixed data rather than live measurements. Frame lists name
 * times spaced stepMinutes back from now. Each PNG is drawn on first request from the fixed echo
 * cells of data/radar.json, shifted per step relative to the newest held frame, and the 48 most
 * recently used images are kept. Lightning answers filter strikes built from data/lightning.json
 * at reset or added by tests. All held state is static and guarded by the class lock, and reset or
 * the hold methods replace it between tests.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * api.example: radar frames (radar_frames JSON and the PNG frames it names, drawn from the echo field of
 * data/radar.json) and lightning strikes (lightning, filtered from the strikes held). Tests may hold their own frames
 * and strikes through the static methods.
 */
public final class ApiHost {
    static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final String BASE = "https://api.example";

    private static final JsonObject RADAR = read("/data/radar.json");
    private static final JsonObject LIGHTNING = read("/data/lightning.json");
    private static final int SIZE = RADAR.get("size").getAsInt();
    private static final int CONV_SIZE = RADAR.get("convSize").getAsInt();
    private static final int STEP = RADAR.get("stepMinutes").getAsInt();
    private static final JsonObject BOUNDS = RADAR.getAsJsonObject("bounds");

    /** Held radar frame times (yyyyMMddHHmm, Taipei), oldest first; the echo cells stand at their place in the newest. */
    private static final TreeSet<String> radarTimes = new TreeSet<>();
    /** Held strikes: time (yyyyMMddHHmm, Taipei), kind, lat, lng. */
    private static final List<Strike> strikes = new ArrayList<>();
    private static final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 48;
        }
    };

    static {
        reset();
    }

    private ApiHost() {
    }

    /** Back to the data the server starts with: frames every step for heldHours, the strikes of data/lightning.json. */
    public static synchronized void reset() {
        ZonedDateTime now = ZonedDateTime.now(TAIPEI);
        ZonedDateTime newest = now.withSecond(0).withNano(0).minusMinutes(now.getMinute() % STEP);
        List<String> times = new ArrayList<>();
        for (int i = 0; i <= RADAR.get("heldHours").getAsInt() * 60 / STEP; i++) {
            times.add(newest.minusMinutes((long) i * STEP).format(MINUTE));
        }
        holdRadarFrames(times);
        strikes.clear();
        for (JsonElement e : LIGHTNING.getAsJsonArray("strikes")) {
            JsonObject s = e.getAsJsonObject();
            strikes.add(new Strike(now.minusMinutes(s.get("minutesAgo").getAsLong()).format(MINUTE),
                    s.get("k").getAsInt(), s.get("lat").getAsDouble(), s.get("lng").getAsDouble()));
        }
    }

    static void register(StandInServer server) {
        server.host("api.example", ApiHost::handle);
    }

    static void handle(StandInServer.Request r) throws IOException {
        String p = r.path;
        if (p.equals("/radar_frames")) radarFrames(r);
        else if (p.equals("/lightning")) lightning(r);
        else if (p.matches("/radar/(latest/|conv/)?\\d{12}\\.png")) radarImage(r, p);
        else if (p.matches("/radar/latest/\\d{12}\\.json")) radarMeta(r, p);
        else r.notFound();
    }

    // ── test hooks ──

    /** The server holds exactly these radar frames; the echo cells stand at their place in the newest one. */
    public static synchronized void holdRadarFrames(List<String> times) {
        radarTimes.clear();
        radarTimes.addAll(times);
        images.clear();
    }

    /** The echo field's move per frame step, in pixels of a frame: {dx, dy, frame size, minutes per step}. */
    public static int[] radarShift() {
        JsonObject s = RADAR.getAsJsonObject("shift");
        return new int[]{s.get("dx").getAsInt(), s.get("dy").getAsInt(), SIZE, STEP};
    }

    public static synchronized void clearStrikes() {
        strikes.clear();
    }

    /** Holds one strike at time (yyyyMMddHHmm, Taipei); kind 1 = cloud-to-ground, 2 = in-cloud. */
    public static synchronized void addStrike(String time, int kind, double lat, double lng) {
        strikes.add(new Strike(time, kind, lat, lng));
    }

    /** Taipei time yyyyMMddHHmm, minutesAgo before now. */
    public static String minutesAgo(long minutes) {
        return ZonedDateTime.now(TAIPEI).minusMinutes(minutes).format(MINUTE);
    }

    // ── radar ──

    /** ?hours=N: frames of the last N hours and the latest one; ?date=yyyyMMdd: that day's frames. */
    static synchronized void radarFrames(StandInServer.Request r) throws IOException {
        String hours = r.param("hours"), date = r.param("date");
        String now = ZonedDateTime.now(TAIPEI).format(MINUTE);
        List<String> picked = new ArrayList<>();
        if (hours != null) {
            String from = ZonedDateTime.now(TAIPEI).minusHours(Long.parseLong(hours)).format(MINUTE);
            for (String t : radarTimes) if (t.compareTo(from) > 0 && t.compareTo(now) <= 0) picked.add(t);
        } else if (date != null && date.matches("\\d{8}")) {
            for (String t : radarTimes) if (t.startsWith(date) && t.compareTo(now) <= 0) picked.add(t);
        } else {
            r.json(400, "{\"error\":\"hours or date\"}");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "005");
        out.addProperty("updateInterval", RADAR.get("updateInterval").getAsInt());
        out.add("bounds", BOUNDS.deepCopy());
        JsonArray frames = new JsonArray(), conv = new JsonArray();
        for (String t : picked) {
            frames.add(frame(t, BASE + "/radar/" + t + ".png"));
            conv.add(frame(t, BASE + "/radar/conv/" + t + ".png"));
        }
        out.add("frames", frames);
        if (hours != null && !picked.isEmpty()) {
            String t = picked.get(picked.size() - 1);
            JsonObject latest = new JsonObject();
            latest.addProperty("url", BASE + "/radar/latest/" + t + ".png");
            latest.addProperty("metaUrl", BASE + "/radar/latest/" + t + ".json");
            latest.addProperty("raw", true);
            out.add("latest", latest);
        }
        JsonObject convObj = new JsonObject();
        convObj.add("bounds", BOUNDS.deepCopy());
        convObj.add("frames", conv);
        out.add("conv", convObj);
        r.json(200, out.toString());
    }

    private static JsonObject frame(String time, String url) {
        JsonObject f = new JsonObject();
        f.addProperty("time", time);
        f.addProperty("url", url);
        return f;
    }

    static void radarMeta(StandInServer.Request r, String path) throws IOException {
        String t = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        if (!held(t)) {
            r.notFound();
            return;
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("time", t);
        meta.add("bounds", BOUNDS.deepCopy());
        meta.addProperty("projection", "latlng");
        r.json(200, meta.toString());
    }

    /** /radar/T.png: the Mercator frame; /radar/latest/T.png: the same field in rows evenly spaced in latitude; /radar/conv/T.png: cells ≥ 35 dBZ. */
    static void radarImage(StandInServer.Request r, String path) throws IOException {
        String t = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        if (!held(t)) {
            r.notFound();
            return;
        }
        byte[] png;
        synchronized (ApiHost.class) {
            png = images.get(path);
        }
        if (png == null) {
            png = path.startsWith("/radar/latest/") ? drawLatLinear(t) : path.startsWith("/radar/conv/") ? drawConv(t) : drawMercator(t);
            synchronized (ApiHost.class) {
                images.put(path, png);
            }
        }
        r.send(200, "image/png", png);
    }

    private static synchronized boolean held(String t) {
        return radarTimes.contains(t);
    }

    /** dBZ along row y of the Mercator frame at time t (cells moved by the shift per step since the newest frame). */
    private static void field(String t, int y, float[] out) {
        java.util.Arrays.fill(out, 0f);
        String ref;
        synchronized (ApiHost.class) {
            ref = radarTimes.isEmpty() ? t : radarTimes.last();
        }
        double steps = Duration.between(LocalDateTime.parse(ref, MINUTE), LocalDateTime.parse(t, MINUTE)).toMinutes() / (double) STEP;
        JsonObject shift = RADAR.getAsJsonObject("shift");
        int n = out.length;
        for (JsonElement e : RADAR.getAsJsonArray("cells")) {
            JsonObject c = e.getAsJsonObject();
            double cx = Math.floorMod(Math.round(c.get("x").getAsDouble() + shift.get("dx").getAsDouble() * steps), n);
            double cy = Math.floorMod(Math.round(c.get("y").getAsDouble() + shift.get("dy").getAsDouble() * steps), n);
            double rad = c.get("r").getAsDouble(), dbz = c.get("dbz").getAsDouble();
            // The field wraps round the frame's edges, so a cell leaving one side comes in on the other.
            for (int wy = -1; wy <= 1; wy++) {
                double dy = y - (cy + wy * n);
                if (Math.abs(dy) >= rad) continue;
                for (int wx = -1; wx <= 1; wx++) {
                    double x0 = cx + wx * n;
                    int from = (int) Math.max(0, Math.ceil(x0 - rad)), to = (int) Math.min(n - 1, Math.floor(x0 + rad));
                    for (int x = from; x <= to; x++) {
                        double d2 = ((x - x0) * (x - x0) + dy * dy) / (rad * rad);
                        if (d2 < 1) out[x] = (float) Math.max(out[x], dbz * (1 - d2));
                    }
                }
            }
        }
    }

    // 0–65 dBZ in steps of 5, the colours of the app's legend
    private static final int[] SCALE = {0x99FEFF, 0x46E0FF, 0x13A6FF, 0x1E1EFF, 0x00E000, 0x00B400, 0xC8E000,
            0xFFE800, 0xFFB400, 0xFF7800, 0xFF0000, 0xC80000, 0xFF3CFF, 0xB400FF};

    private static int argb(float dbz) {
        if (dbz < 1f) return 0;
        int rgb = SCALE[Math.min(SCALE.length - 1, (int) (dbz / 5))];
        int alpha = Math.min(255, 140 + (int) (dbz * 2));
        return alpha << 24 | rgb;
    }

    static byte[] drawMercator(String t) throws IOException {
        float[] row = new float[SIZE];
        return png(SIZE, SIZE, (y, px) -> {
            field(t, y, row);
            for (int x = 0; x < SIZE; x++) px[x] = argb(row[x]);
        });
    }

    /** Rows evenly spaced in latitude from north to south, as the app expects of the latest frame before it reprojects it. */
    static byte[] drawLatLinear(String t) throws IOException {
        double north = BOUNDS.get("north").getAsDouble(), south = BOUNDS.get("south").getAsDouble();
        double mn = mercator(north), ms = mercator(south);
        float[] row = new float[SIZE];
        return png(SIZE, SIZE, (y, px) -> {
            double lat = north - y / (double) (SIZE - 1) * (north - south);
            int my = (int) Math.round((mn - mercator(lat)) / (mn - ms) * (SIZE - 1));
            field(t, my, row);
            for (int x = 0; x < SIZE; x++) px[x] = argb(row[x]);
        });
    }

    /** Convection cells: where the echo reaches 35 dBZ, on a smaller frame of the same bounds. */
    static byte[] drawConv(String t) throws IOException {
        float[] row = new float[SIZE];
        return png(CONV_SIZE, CONV_SIZE, (y, px) -> {
            field(t, (int) ((long) y * SIZE / CONV_SIZE), row);
            for (int x = 0; x < CONV_SIZE; x++) px[x] = row[(int) ((long) x * SIZE / CONV_SIZE)] >= 35f ? 0xC0FF3CFF : 0;
        });
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    interface Rows {
        void row(int y, int[] argb);
    }

    /** A plain RGBA PNG (8 bits a channel, no filter), drawn row by row. */
    static byte[] png(int w, int h, Rows rows) throws IOException {
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, deflater, 1 << 16)) {
            int[] px = new int[w];
            byte[] line = new byte[1 + 4 * w];
            for (int y = 0; y < h; y++) {
                rows.row(y, px);
                for (int x = 0; x < w; x++) {
                    int c = px[x], o = 1 + 4 * x;
                    line[o] = (byte) (c >> 16);
                    line[o + 1] = (byte) (c >> 8);
                    line[o + 2] = (byte) c;
                    line[o + 3] = (byte) (c >>> 24);
                }
                z.write(line);
            }
        } finally {
            deflater.end();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 6, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ── lightning ──

    static final class Strike {
        final String t;
        final int k;
        final double lat, lng;

        Strike(String t, int k, double lat, double lng) {
            this.t = t;
            this.k = k;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * ?hours=N: the last hour's strikes as "latest" and 10-minute frames (time = the bucket's start, cnt = its strikes)
     * over the last N hours; ?date=yyyyMMdd: that day's frames; ?t=yyyyMMddHHmm: the strikes of that frame as "window".
     */
    static synchronized void lightning(StandInServer.Request r) throws IOException {
        String hours = r.param("hours"), date = r.param("date"), t = r.param("t");
        ZonedDateTime now = ZonedDateTime.now(TAIPEI).withSecond(0).withNano(0);
        JsonObject out = new JsonObject();
        out.addProperty("updateInterval", LIGHTNING.get("updateInterval").getAsInt());
        List<ZonedDateTime> starts = new ArrayList<>();
        ZonedDateTime last = now.minusMinutes(now.getMinute() % 10);
        if (hours != null) {
            for (int i = 0; i < Integer.parseInt(hours) * 6; i++) starts.add(last.minusMinutes(10L * i));
            Collections.reverse(starts);
            JsonObject latest = new JsonObject();
            latest.addProperty("time", now.format(MINUTE));
            latest.add("strikes", strikesBetween(now.minusHours(1).format(MINUTE), now.format(MINUTE), true));
            out.add("latest", latest);
        } else if (date != null && date.matches("\\d{8}")) {
            ZonedDateTime day = LocalDateTime.parse(date + "0000", MINUTE).atZone(TAIPEI);
            for (ZonedDateTime s = day; s.isBefore(day.plusDays(1)) && !s.isAfter(last); s = s.plusMinutes(10)) starts.add(s);
        } else if (t != null && t.matches("\\d{12}")) {
            JsonObject window = new JsonObject();
            window.addProperty("time", t);
            String end = LocalDateTime.parse(t, MINUTE).plusMinutes(10).format(MINUTE);
            window.add("strikes", strikesBetween(t, end, false));
            out.add("window", window);
        } else {
            r.json(400, "{\"error\":\"hours, date or t\"}");
            return;
        }
        JsonArray frames = new JsonArray();
        for (ZonedDateTime s : starts) {
            JsonObject f = new JsonObject();
            String from = s.format(MINUTE);
            f.addProperty("time", from);
            f.addProperty("cnt", strikesBetween(from, s.plusMinutes(10).format(MINUTE), false).size());
            frames.add(f);
        }
        out.add("frames", frames);
        r.json(200, out.toString());
    }

    /** Strikes with from ≤ t < end; for the live hour from < t ≤ end (now). */
    private static JsonArray strikesBetween(String from, String end, boolean liveHour) {
        JsonArray out = new JsonArray();
        for (Strike s : strikes) {
            boolean in = liveHour ? s.t.compareTo(from) > 0 && s.t.compareTo(end) <= 0
                    : s.t.compareTo(from) >= 0 && s.t.compareTo(end) < 0;
            if (!in) continue;
            JsonObject o = new JsonObject();
            o.addProperty("t", s.t);
            o.addProperty("k", s.k);
            o.addProperty("lat", s.lat);
            o.addProperty("lng", s.lng);
            out.add(o);
        }
        return out;
    }

    private static JsonObject read(String resource) {
        return JsonParser.parseReader(new InputStreamReader(ApiHost.class.getResourceAsStream(resource),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
