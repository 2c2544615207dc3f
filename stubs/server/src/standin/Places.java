package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The places the forecast server holds (data/places.json): county, district, coordinates, forecast, rain. */
final class Places {
    static final List<JsonObject> ALL = new ArrayList<>();

    static {
        JsonArray array = JsonParser.parseReader(new InputStreamReader(
                Places.class.getResourceAsStream("/data/places.json"), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : array) ALL.add(e.getAsJsonObject());
    }

    private Places() {
    }

    static JsonObject byName(String county, String district) {
        for (JsonObject p : ALL) {
            if (p.get("county").getAsString().equals(county) && p.get("district").getAsString().equals(district)) return p;
        }
        return null;
    }

    /** The held place nearest to (lat, lon), or null when none lies within maxKm. */
    static JsonObject nearest(double lat, double lon, double maxKm) {
        JsonObject best = null;
        double bestKm = maxKm;
        for (JsonObject p : ALL) {
            double km = distanceKm(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
            if (km <= bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
