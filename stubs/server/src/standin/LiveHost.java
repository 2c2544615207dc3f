package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * live-data.example (cameras, freeway traffic: sections + service areas + events, CMS signs, the road shape, camera
 * MJPEG streams and still images) and video-host.example (the camera pages played in a WebView), answered from
 * data/live.json and data/live-shape.geojson: levels and travel times from the held speeds and the shape's lengths,
 * travel-time signs from those times, parking from the cars parked, weather from the nearest held place, and JPEG frames
 * drawn for each stream.
 */
public final class LiveHost {
    private static final DateTimeFormatter SHOT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    /** Frames sent on one stream connection before it ends (the player reconnects). */
    static final int FRAMES_PER_CONNECTION = 8;

    private static final JsonObject DATA = read("/data/live.json");
    private static final JsonObject SHAPE = read("/data/live-shape.geojson");
    /** Section speeds in km/h, by section id; tests may change them with {@link #setSpeed}. */
    private static final Map<String, Integer> SPEEDS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> FRAME_COUNTS = new ConcurrentHashMap<>();
    /** False while the live service is out (every live-data.example answer is 503); tests switch it. */
    private static volatile boolean available = true;
    /** While set, /cameras answers wait for it (tests hold them until the app's start code has run). */
    private static volatile CountDownLatch camerasHeld;

    static {
        System.setProperty("java.awt.headless", "true");
        resetSpeeds();
    }

    private LiveHost() {
    }

    static void register(StandInServer server) {
        server.host("live-data.example", LiveHost::live);
        server.host("video-host.example", LiveHost::video);
    }

    private static JsonObject read(String resource) {
        return JsonParser.parseReader(new InputStreamReader(LiveHost.class.getResourceAsStream(resource),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A section's current speed (km/h; 0 = closed). */
    public static void setSpeed(String sectionId, int kmh) {
        SPEEDS.put(sectionId, kmh);
    }

    /** Takes the live service down (503 on every call) or brings it back. */
    public static void setAvailable(boolean up) {
        available = up;
    }

    /** /cameras answers wait from now until {@link #releaseCameras}. */
    public static void holdCameras() {
        camerasHeld = new CountDownLatch(1);
    }

    /** Lets held and later /cameras answers go. */
    public static void releaseCameras() {
        CountDownLatch held = camerasHeld;
        camerasHeld = null;
        if (held != null) held.countDown();
    }

    /** Back to the speeds the data holds. */
    public static void resetSpeeds() {
        SPEEDS.clear();
        for (JsonElement e : DATA.getAsJsonArray("sections")) {
            JsonObject s = e.getAsJsonObject();
            SPEEDS.put(s.get("id").getAsString(), s.get("speed").getAsInt());
        }
    }

    /** How many frames a stream has sent so far (its path name, e.g. "nfb-n1-s-36.0.mjpg"). */
    public static int framesSent(String name) {
        AtomicInteger n = FRAME_COUNTS.get(name);
        return n == null ? 0 : n.get();
    }

    static void live(StandInServer.Request r) throws IOException {
        if (!available) r.text(503, "text/plain", "live service unavailable");
        else if (r.path.equals("/cameras")) cameras(r);
        else if (r.path.equals("/freeway_traffic")) {
            String c = r.param("c");
            if (c == null) freeway(r);
            else if (c.equals("cms")) cms(r);
            else if (c.equals("shape")) shape(r);
            else r.notFound();
        } else if (r.path.startsWith("/stream/")) stream(r, r.path.substring("/stream/".length()));
        else if (r.path.startsWith("/snap/")) snap(r, r.path.substring("/snap/".length()));
        else r.notFound();
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now(ForecastHost.TAIPEI);
    }

    static void cameras(StandInServer.Request r) throws IOException {
        CountDownLatch held = camerasHeld;
        try {
            if (held != null) held.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String shotAt = now().format(SHOT);
        JsonArray out = new JsonArray();
        for (JsonElement e : DATA.getAsJsonArray("cameras")) {
            JsonObject cam = e.getAsJsonObject().deepCopy();
            double lat = cam.get("lat").getAsDouble(), lng = cam.get("lng").getAsDouble();
            // still images and streams are taken now; tour pages have no capture time
            if (!cam.has("player")) cam.addProperty("shot_at", shotAt);
            JsonObject wx = weatherNear(lat, lng);
            if (wx != null) cam.add("wx", wx);
            if (cam.get("cat").getAsString().equals("epa_aq")) {
                JsonObject place = Places.nearest(lat, lng, 30);
                if (place != null) {
                    int aqi = place.get("aqi").getAsInt();
                    JsonObject aq = new JsonObject();
                    aq.addProperty("aqi", aqi);
                    aq.addProperty("status", aqi <= 50 ? "良好" : aqi <= 100 ? "普通" : aqi <= 150 ? "對敏感族群不健康" : "對所有族群不健康");
                    aq.addProperty("pm25", Math.round(aqi * 0.35));
                    cam.add("aq", aq);
                }
            }
            out.add(cam);
        }
        JsonObject body = new JsonObject();
        body.addProperty("updated", now().format(ISO));
        body.add("cameras", out);
        r.json(200, body.toString());
    }

    /** The nearest held place within 30 km as a camera's weather line, or null. */
    static JsonObject weatherNear(double lat, double lon) {
        JsonObject place = Places.nearest(lat, lon, 30);
        if (place == null) return null;
        JsonObject wx = new JsonObject();
        wx.addProperty("station", place.get("district").getAsString());
        wx.addProperty("weather", place.get("wx").getAsString());
        wx.addProperty("temp", place.get("temp").getAsDouble());
        return wx;
    }

    /** A section's shape length in km (0 when the shape has no such section). */
    static double lengthKm(String sectionId) {
        for (JsonElement e : SHAPE.getAsJsonArray("features")) {
            JsonObject f = e.getAsJsonObject();
            if (!f.getAsJsonObject("properties").get("id").getAsString().equals(sectionId)) continue;
            JsonArray coords = f.getAsJsonObject("geometry").getAsJsonArray("coordinates");
            double km = 0;
            for (int i = 1; i < coords.size(); i++) {
                JsonArray a = coords.get(i - 1).getAsJsonArray(), b = coords.get(i).getAsJsonArray();
                km += Places.distanceKm(a.get(1).getAsDouble(), a.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(0).getAsDouble());
            }
            return km;
        }
        return 0;
    }

    /** 1 free flow … 5 jammed by speed; -1 closed. */
    static int level(int kmh) {
        if (kmh <= 0) return -1;
        if (kmh >= 80) return 1;
        if (kmh >= 60) return 2;
        if (kmh >= 40) return 3;
        if (kmh >= 20) return 4;
        return 5;
    }

    /** Travel time over a section in seconds at its current speed; -1 when closed. */
    static int travelSeconds(String sectionId) {
        int kmh = SPEEDS.getOrDefault(sectionId, -1);
        return kmh <= 0 ? -1 : (int) Math.round(lengthKm(sectionId) / kmh * 3600);
    }

    static void freeway(StandInServer.Request r) throws IOException {
        JsonArray sections = new JsonArray();
        for (Map.Entry<String, Integer> e : new LinkedHashMap<>(SPEEDS).entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("id", e.getKey());
            s.addProperty("speed", Math.max(e.getValue(), 0));
            s.addProperty("time", travelSeconds(e.getKey()));
            s.addProperty("level", level(e.getValue()));
            sections.add(s);
        }
        JsonArray areas = new JsonArray();
        for (JsonElement e : DATA.getAsJsonArray("areas")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            int capacity = a.remove("capacity").getAsInt(), parked = a.remove("parked").getAsInt();
            double used = capacity == 0 ? 1 : (double) parked / capacity;
            a.addProperty("parking", used < 0.7 ? "green" : used < 0.9 ? "yellow" : "red");
            a.addProperty("spaces", capacity);
            JsonObject wx = weatherNear(a.get("lat").getAsDouble(), a.get("lon").getAsDouble());
            if (wx != null) a.add("wx", wx);
            areas.add(a);
        }
        JsonArray events = new JsonArray();
        for (JsonElement e : DATA.getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject().deepCopy();
            ev.addProperty("effective", now().minusHours(ev.remove("hoursAgo").getAsInt()).format(MINUTE));
            events.add(ev);
        }
        JsonObject body = new JsonObject();
        body.addProperty("updated", now().format(ISO));
        body.addProperty("linkVersion", SHAPE.get("linkVersion").getAsString());
        body.add("sections", sections);
        body.add("areas", areas);
        body.add("events", events);
        r.json(200, body.toString());
    }

    static void cms(StandInServer.Request r) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement e : DATA.getAsJsonArray("cms")) {
            JsonObject sign = e.getAsJsonObject().deepCopy();
            JsonElement route = sign.remove("route");
            if (route != null) {
                // a travel-time sign: minutes to each destination over its sections at their current speeds
                StringBuilder text = new StringBuilder();
                for (JsonElement leg : route.getAsJsonArray()) {
                    int seconds = 0;
                    for (JsonElement id : leg.getAsJsonObject().getAsJsonArray("sections")) {
                        int t = travelSeconds(id.getAsString());
                        seconds = t < 0 || seconds < 0 ? -1 : seconds + t;
                    }
                    if (text.length() > 0) text.append('\n');
                    text.append("往").append(leg.getAsJsonObject().get("to").getAsString()).append(' ')
                            .append(seconds < 0 ? "封閉" : ((seconds + 59) / 60) + "分");
                }
                sign.addProperty("text", text.toString());
            }
            out.add(sign);
        }
        JsonObject body = new JsonObject();
        body.addProperty("updated", now().format(ISO));
        body.add("cms", out);
        r.json(200, body.toString());
    }

    static void shape(StandInServer.Request r) throws IOException {
        String v = r.param("v");
        if (v != null && !v.equals(SHAPE.get("linkVersion").getAsString())) {
            r.text(404, "text/plain", "no shape of version " + v);
            return;
        }
        r.json(200, SHAPE.toString());
    }

    /** Whether some camera or service-area camera of the data streams from this url. */
    static boolean served(String url) {
        for (JsonElement e : DATA.getAsJsonArray("cameras")) {
            if (e.getAsJsonObject().get("url").getAsString().equals(url)) return true;
        }
        for (JsonElement e : DATA.getAsJsonArray("areas")) {
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("cams")) {
                if (c.getAsJsonObject().get("url").getAsString().equals(url)) return true;
            }
        }
        return false;
    }

    /** A 320×180 JPEG for a camera: its own colour (from its name), a bright bar that moves with the frame number. */
    static byte[] frame(String name, int n) throws IOException {
        int w = 320, h = 180, base = name.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int bg = 0x202020 | (base & 0x7f7f7f), bar = (n * 24) % (w - 32);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean lit = x >= bar && x < bar + 32 && y >= h / 3 && y < 2 * h / 3;
                img.setRGB(x, y, lit ? 0xffffff : bg + ((y * 64 / h) << 8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** multipart/x-mixed-replace: a few frames, one every 150 ms, then the connection ends. */
    static void stream(StandInServer.Request r, String name) throws IOException {
        if (!served("https://live-data.example/stream/" + name)) {
            r.notFound();
            return;
        }
        AtomicInteger count = FRAME_COUNTS.computeIfAbsent(name, k -> new AtomicInteger());
        r.exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        r.exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = r.exchange.getResponseBody()) {
            for (int i = 0; i < FRAMES_PER_CONNECTION; i++) {
                byte[] jpeg = frame(name, count.get());
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                count.incrementAndGet();
                Thread.sleep(150);
            }
        } catch (IOException | InterruptedException e) {
            // the player hung up
        } finally {
            r.exchange.close();
        }
    }

    static void snap(StandInServer.Request r, String name) throws IOException {
        if (!served("https://live-data.example/snap/" + name)) {
            r.notFound();
            return;
        }
        // a new picture each minute
        r.send(200, "image/jpeg", frame(name, (int) (System.currentTimeMillis() / 60_000)));
    }

    /** /live/<camera>.html: the camera's player page (a video element on its HLS playlist). */
    static void video(StandInServer.Request r) throws IOException {
        String url = "https://video-host.example" + r.path;
        if (!r.path.startsWith("/live/") || !r.path.endsWith(".html") || !served(url)) {
            r.notFound();
            return;
        }
        String name = r.path.substring("/live/".length(), r.path.length() - ".html".length());
        r.text(200, "text/html", "<!DOCTYPE html><html><body style=\"margin:0;background:#000\">"
                + "<video id=\"video\" autoplay muted playsinline style=\"width:100%;height:100%\" src=\"/live/" + name
                + ".m3u8\"></video></body></html>");
    }
}
