package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * weather.example: typhoon_path (the storms the server holds, their official track and forecast, warning areas, county
 * wind and rain, strike probability, radar image meta), the model tracks each storm names (EC, FNV3 ensemble, JMA)
 * and the typhoon radar image, drawn from the storms' positions. Times run from the latest 6-hour analysis before now.
 */
public final class TyphoonHost {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final String BASE = "https://weather.example";
    private static JsonObject held = load();

    private TyphoonHost() {
    }

    static void register(StandInServer server) {
        server.host("weather.example", TyphoonHost::handle);
    }

    /** Back to the data file's storm (tests call this first). */
    public static synchronized void reset() {
        held = load();
    }

    /** Holds no storm: typhoon_path answers an empty list. */
    public static synchronized void clearStorms() {
        held.add("storms", new JsonArray());
    }

    /** Holds one more storm, given in the data file's form (id, name, nameEn, track with h/lat/lon/wind/...). */
    public static synchronized void addStorm(String json) {
        held.getAsJsonArray("storms").add(JsonParser.parseString(json));
    }

    private static JsonObject load() {
        return JsonParser.parseReader(new InputStreamReader(
                TyphoonHost.class.getResourceAsStream("/data/typhoon.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static synchronized void handle(StandInServer.Request r) throws IOException {
        String[] parts = r.path.split("/");
        if (r.path.equals("/typhoon_path")) {
            r.json(200, typhoonPath().toString());
        } else if (r.path.equals("/typhoon_radar.png")) {
            r.send(200, "image/png", radarImage());
        } else if (r.path.equals("/typhoon_model/jma")) {
            r.json(200, jma().toString());
        } else if (parts.length == 4 && parts[1].equals("typhoon_model") && storm(parts[3]) != null) {
            JsonObject storm = storm(parts[3]);
            if (parts[2].equals("ec") && storm.has("ec")) r.json(200, ec(storm).toString());
            else if (parts[2].equals("fnv3") && storm.has("fnv3")) r.json(200, fnv3Ensemble(storm).toString());
            else r.notFound();
        } else {
            r.notFound();
        }
    }

    /** The latest analysis time: now (Taipei) floored to 00/06/12/18. */
    public static ZonedDateTime analysis() {
        ZonedDateTime now = ZonedDateTime.now(ForecastHost.TAIPEI).truncatedTo(ChronoUnit.HOURS);
        return now.minusHours(now.getHour() % 6);
    }

    private static String at(int hour) {
        return analysis().plusHours(hour).format(STAMP);
    }

    private static JsonObject storm(String id) {
        for (JsonElement e : held.getAsJsonArray("storms")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject typhoonPath() {
        JsonObject out = new JsonObject();
        out.addProperty("updateInterval", held.get("updateInterval").getAsInt());
        JsonArray cyclones = new JsonArray();
        for (JsonElement e : held.getAsJsonArray("storms")) cyclones.add(cyclone(e.getAsJsonObject()));
        out.add("cyclones", cyclones);
        if (cyclones.size() == 0) return out;
        out.add("warning", warning());
        out.add("countyForecast", countyForecast());
        JsonArray levels = new JsonArray();
        for (JsonElement e : held.getAsJsonArray("strikeProb")) {
            JsonObject level = new JsonObject();
            level.addProperty("percent", e.getAsJsonObject().get("percent").getAsInt());
            JsonArray polygons = new JsonArray();
            polygons.add(e.getAsJsonObject().get("polygon"));
            level.add("polygons", polygons);
            levels.add(level);
        }
        JsonObject strike = new JsonObject();
        strike.add("levels", levels);
        out.add("strikeProb", strike);
        JsonObject radarData = held.getAsJsonObject("radar");
        JsonObject radar = new JsonObject();
        radar.addProperty("url", BASE + "/typhoon_radar.png");
        JsonObject bounds = new JsonObject();
        for (String edge : new String[]{"west", "south", "east", "north"}) bounds.add(edge, radarData.get(edge));
        radar.add("bounds", bounds);
        ZonedDateTime now = ZonedDateTime.now(ForecastHost.TAIPEI).truncatedTo(ChronoUnit.MINUTES);
        radar.addProperty("obsTime", now.minusMinutes(now.getMinute() % 10).format(STAMP));
        radar.addProperty("raw", 0);
        out.add("radar", radar);
        out.addProperty("jmaUrl", "/typhoon_model/jma");
        return out;
    }

    private static JsonObject cyclone(JsonObject s) {
        String id = s.get("id").getAsString();
        JsonObject c = new JsonObject();
        for (String key : new String[]{"id", "name", "nameEn", "status", "cat"}) {
            if (s.has(key)) c.add(key, s.get(key));
        }
        JsonArray track = new JsonArray();
        JsonArray forecast = new JsonArray();
        JsonObject current = null;
        for (JsonElement e : s.getAsJsonArray("track")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            int h = p.remove("h").getAsInt();
            p.addProperty("time", at(h));
            if (h > 0) {
                p.addProperty("hour", h);
                forecast.add(p);
            } else if (h == 0) {
                current = p;
            } else {
                track.add(p);
            }
        }
        if (current != null) {
            c.add("current", current);
            c.addProperty("distanceKm", Math.round(Places.distanceKm(current.get("lat").getAsDouble(),
                    current.get("lon").getAsDouble(), 23.99, 121.62)));
        }
        c.add("track", track);
        c.add("forecast", forecast);
        if (s.has("fnv3")) {
            JsonObject fnv3 = new JsonObject();
            fnv3.add("mean", modelPoints(s.getAsJsonObject("fnv3").getAsJsonArray("mean")));
            fnv3.addProperty("ensUrl", "/typhoon_model/fnv3/" + id);
            fnv3.addProperty("init", at(0));
            c.add("fnv3", fnv3);
        }
        if (s.has("ec")) c.addProperty("ecUrl", "/typhoon_model/ec/" + id);
        JsonObject sources = new JsonObject();
        sources.addProperty("jma", s.has("jma"));
        sources.addProperty("ec", s.has("ec"));
        sources.addProperty("fnv3", s.has("fnv3"));
        c.add("sources", sources);
        return c;
    }

    /** [h, lon, lat, wind] rows as model points with their valid time. */
    private static JsonArray modelPoints(JsonArray rows) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonArray row = e.getAsJsonArray();
            JsonObject p = new JsonObject();
            p.addProperty("h", row.get(0).getAsInt());
            p.addProperty("lon", row.get(1).getAsDouble());
            p.addProperty("lat", row.get(2).getAsDouble());
            p.addProperty("wind", row.get(3).getAsDouble());
            p.addProperty("t", at(row.get(0).getAsInt()));
            out.add(p);
        }
        return out;
    }

    /** Ensemble members scattered about the mean, their spread growing with lead time (the same members each call). */
    private static JsonArray members(String id, JsonObject model) {
        JsonArray mean = model.getAsJsonArray("mean");
        int count = model.get("members").getAsInt();
        double spreadKm = model.get("spreadKmPerDay").getAsDouble();
        Random random = new Random(id.hashCode());
        JsonArray tracks = new JsonArray();
        for (int m = 0; m < count; m++) {
            double dx = random.nextGaussian(), dy = random.nextGaussian();
            JsonArray rows = new JsonArray();
            for (JsonElement e : mean) {
                JsonArray row = e.getAsJsonArray().deepCopy();
                double km = spreadKm * row.get(0).getAsInt() / 24.0;
                double lat = row.get(2).getAsDouble() + dy * km / 111.32;
                row.set(1, new com.google.gson.JsonPrimitive(row.get(1).getAsDouble()
                        + dx * km / (111.32 * Math.cos(Math.toRadians(lat)))));
                row.set(2, new com.google.gson.JsonPrimitive(lat));
                rows.add(row);
            }
            tracks.add(modelPoints(rows));
        }
        return tracks;
    }

    private static JsonObject ec(JsonObject storm) {
        JsonObject ec = storm.getAsJsonObject("ec");
        JsonObject out = new JsonObject();
        out.addProperty("init", at(0));
        for (String key : new String[]{"mean", "hres", "aifs", "aifsMean"}) out.add(key, modelPoints(ec.getAsJsonArray(key)));
        out.add("tracks", members(storm.get("id").getAsString() + "/ec", ec));
        JsonObject aifs = ec.deepCopy();
        aifs.add("mean", ec.get("aifsMean"));
        out.add("aifsTracks", members(storm.get("id").getAsString() + "/aifs", aifs));
        return out;
    }

    private static JsonObject fnv3Ensemble(JsonObject storm) {
        JsonObject out = new JsonObject();
        out.add("tracks", members(storm.get("id").getAsString() + "/fnv3", storm.getAsJsonObject("fnv3")));
        return out;
    }

    private static JsonObject jma() {
        JsonArray storms = new JsonArray();
        for (JsonElement e : held.getAsJsonArray("storms")) {
            JsonObject s = e.getAsJsonObject();
            if (!s.has("jma")) continue;
            JsonObject storm = new JsonObject();
            storm.add("cwaName", s.get("name"));
            storm.add("name", s.get("nameEn"));
            JsonArray pts = new JsonArray();
            for (JsonElement pe : s.getAsJsonArray("jma")) {
                JsonObject p = pe.getAsJsonObject().deepCopy();
                p.addProperty("t", at(p.remove("h").getAsInt()));
                pts.add(p);
            }
            storm.add("pts", pts);
            storms.add(storm);
        }
        JsonObject out = new JsonObject();
        out.add("storms", storms);
        return out;
    }

    private static JsonObject warning() {
        JsonObject w = held.getAsJsonObject("warning");
        JsonObject out = new JsonObject();
        out.add("type", w.get("type"));
        out.add("color", w.get("color"));
        out.addProperty("expires", analysis().plusHours(w.get("validHours").getAsInt()).format(STAMP));
        out.add("areas", w.get("areas"));
        return out;
    }

    /** wind [min, max] pairs as {min, max} objects, rain lists as {areas: [...]} groups. */
    private static JsonObject countyForecast() {
        JsonObject f = held.getAsJsonObject("countyForecast");
        JsonArray wind = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("wind")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("area", a.get("area"));
            row.add("wind", range(a.getAsJsonArray("wind")));
            row.add("gust", range(a.getAsJsonArray("gust")));
            wind.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("wind", wind);
        for (String key : new String[]{"rain24", "rainTotal"}) {
            JsonObject group = new JsonObject();
            group.add("areas", f.get(key));
            out.add(key, group);
        }
        return out;
    }

    private static JsonObject range(JsonArray pair) {
        JsonObject o = new JsonObject();
        o.add("min", pair.get(0));
        o.add("max", pair.get(1));
        return o;
    }

    /**
     * The radar picture over the radar bounds (rows evenly spaced in latitude): rain bands spiralling into each storm's
     * centre, only within the radar's range of its site; strongest near the eye wall.
     */
    static byte[] radarImage() throws IOException {
        JsonObject radar = held.getAsJsonObject("radar");
        double west = radar.get("west").getAsDouble(), east = radar.get("east").getAsDouble();
        double south = radar.get("south").getAsDouble(), north = radar.get("north").getAsDouble();
        double siteLat = radar.getAsJsonArray("site").get(0).getAsDouble();
        double siteLon = radar.getAsJsonArray("site").get(1).getAsDouble();
        double rangeKm = radar.get("rangeKm").getAsDouble();
        int w = 110, h = 120;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] colours = {0x6600C8FF, 0x9900E000, 0xB0FFE000, 0xC0FF8000, 0xD0FF0000};
        for (int y = 0; y < h; y++) {
            double lat = north - (y + 0.5) * (north - south) / h;
            for (int x = 0; x < w; x++) {
                double lon = west + (x + 0.5) * (east - west) / w;
                if (Places.distanceKm(lat, lon, siteLat, siteLon) > rangeKm) continue;
                int level = -1;
                for (JsonElement e : held.getAsJsonArray("storms")) {
                    for (JsonElement pe : e.getAsJsonObject().getAsJsonArray("track")) {
                        JsonObject p = pe.getAsJsonObject();
                        if (p.get("h").getAsInt() != 0) continue;
                        double clat = p.get("lat").getAsDouble(), clon = p.get("lon").getAsDouble();
                        double km = Places.distanceKm(lat, lon, clat, clon);
                        double angle = Math.atan2(lat - clat, (lon - clon) * Math.cos(Math.toRadians(clat)));
                        // log-spiral bands: the phase a distance and angle lie on
                        double phase = Math.log(Math.max(km, 1) / 30.0) * 4 - angle;
                        boolean band = Math.cos(phase) > 0.2 || km < 80;
                        if (km < 20 || km > 450 || !band) continue;
                        level = Math.max(level, (int) Math.min(4, Math.max(0, 4 - (km - 40) / 90)));
                    }
                }
                if (level >= 0) image.setRGB(x, y, colours[level]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
