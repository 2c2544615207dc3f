package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * forecast.example (weather_grab, rainhour), forecast-svc.example (warning) and maps.google.com (geocode xml),
 * answered from the places the server holds.
 */
public final class ForecastHost {
    static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    private static volatile boolean available = true;

    private ForecastHost() {
    }

    static void register(StandInServer server) {
        server.host("forecast.example", ForecastHost::forecast);
        server.host("forecast-svc.example", ForecastHost::service);
        server.host("maps.google.com", ForecastHost::geocode);
    }

    /** Takes weather_grab down (503 with no page) or brings it back. */
    public static void setAvailable(boolean up) {
        available = up;
    }

    static void forecast(StandInServer.Request r) throws IOException {
        if (r.path.equals("/weather_grab")) weatherGrab(r);
        else if (r.path.equals("/rainhour")) rainHour(r);
        else r.notFound();
    }

    /** ct+lc pick a held district; lat/lon the nearest one; with neither, the first place held. */
    static JsonObject place(String ct, String lc, Double lat, Double lon) {
        JsonObject p = ct == null || lc == null ? null : Places.byName(ct, lc);
        if (p == null && lat != null && lon != null) p = Places.nearest(lat, lon, Double.MAX_VALUE);
        return p == null ? Places.ALL.get(0) : p;
    }

    // six parts split by %%: weather, home, environment, info, update time, xfinish
    static void weatherGrab(StandInServer.Request r) throws IOException {
        if (!available) {
            r.text(503, "text/plain", "");
            return;
        }
        Double lat = Places.number(r.param("lat")), lon = Places.number(r.param("lon"));
        String ct = r.param("ct"), lc = r.param("lc");
        if ((ct == null || lc == null || Places.byName(ct, lc) == null) && lat != null && lon != null
                && !(lat >= 21.5 && lat <= 26.5 && lon >= 118.0 && lon <= 122.5)) {
            String outside = "<div class=\"weather\"><span class=\"place\">" + (ct == null ? "" : ct) + " " + (lc == null ? "" : lc)
                    + "</span> 目前位置不在服務範圍內（僅提供臺灣地區天氣）</div>";
            r.text(200, "text/html", String.join("%%", outside, "", "", "", "", "xfinish"));
            return;
        }
        JsonObject p = place(ct, lc, lat, lon);
        String name = p.get("county").getAsString() + " " + p.get("district").getAsString();
        String weather = "<div class=\"weather\"><span class=\"place\">" + name + "</span> <span class=\"wx\">"
                + p.get("wx").getAsString() + "</span> <span class=\"temp\">" + p.get("temp").getAsInt()
                + "°C</span> <span class=\"pop\">降雨機率 " + p.get("pop").getAsInt() + "%</span></div>";
        String home = "<ul class=\"pageitem\">"
                + "<lim><a href=\"http://xrainhour\"><sp_name>待會下雨嗎</sp><arrow></a></li>"
                + "<lim><a href=\"http://xpdetail\"><sp_name>" + name + " 詳細預報</sp><arrow></a></li>"
                + "<lim><ag_bxja>/data_show?t=rank&os=and\"><img src=\"images/bu5.png\" alt=\"排行\" width=\"20%\"></a></li>"
                + "</ul>";
        String env = "<ul class=\"pageitem\"><lim><a href=\"http://xairinfo\"><sp_name>空氣品質 AQI "
                + p.get("aqi").getAsInt() + "</sp><arrow></a></li></ul>";
        String info = "<ul class=\"pageitem\">"
                + "<lim><a href=\"http://xotherp\"><sp_name>其他地區</sp><arrow></a></li>"
                + "<lim><a href=\"http://xcompasscal\"><sp_name>校準數位羅盤</sp><arrow></a></li>"
                + "<lim><a href=\"http://xfeedback\"><sp_name>問題反應</sp><arrow></a></li>"
                + "</ul>";
        String time = "更新時間 " + ZonedDateTime.now(TAIPEI).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
        r.text(200, "text/html", String.join("%%", weather, home, env, info, time, "xfinish"));
    }

    // JSON xradax radar image names (@) xradax header xradax footer
    static void rainHour(StandInServer.Request r) throws IOException {
        String[] lonLat = String.valueOf(r.param("lonlat")).split(",");
        Double lon = lonLat.length == 2 ? Places.number(lonLat[0]) : null;
        Double lat = lonLat.length == 2 ? Places.number(lonLat[1]) : null;
        JsonObject p = place(null, null, lat, lon);
        JsonObject rain = p.getAsJsonObject("rain");
        int start = rain.get("start").getAsInt(), end = rain.get("end").getAsInt();
        double rate = rain.get("rate").getAsDouble();
        JsonArray twoHours = new JsonArray();
        for (int minute = 0; minute < 120; minute++) twoHours.add(minute >= start && minute < end ? rate : 0.0);
        String description;
        if (rate == 0 || end <= start) description = "未來兩小時不會下雨";
        else if (start == 0) description = "目前正在下雨，約 " + end + " 分鐘後停止";
        else description = start + " 分鐘後開始下雨，持續約 " + (end - start) + " 分鐘";
        String wx = p.get("wx").getAsString();
        String skycon = rate > 0 && start == 0 && end > 0 ? "RAIN"
                : wx.startsWith("晴") ? "CLEAR_DAY" : wx.startsWith("陰") ? "CLOUDY" : "PARTLY_CLOUDY_DAY";
        JsonObject minutely = new JsonObject();
        minutely.addProperty("description", description);
        minutely.add("precipitation_2h", twoHours);
        JsonObject realtime = new JsonObject();
        realtime.addProperty("skycon", skycon);
        JsonObject result = new JsonObject();
        result.add("realtime", realtime);
        result.add("minutely", minutely);
        JsonObject json = new JsonObject();
        json.addProperty("status", "ok");
        json.add("result", result);
        // radar image names, newest first, one every 10 minutes over the last 4 hours
        ZonedDateTime now = ZonedDateTime.now(TAIPEI).withSecond(0).withNano(0);
        now = now.withMinute(now.getMinute() / 10 * 10);
        List<String> images = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            images.add("CV1_3600_" + now.minusMinutes(10L * i).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
        }
        String header = "<span class=\"graytitle\">" + p.get("county").getAsString() + " " + p.get("district").getAsString()
                + " 兩小時降雨</span>";
        String footer = "<p class=\"footer\">" + now.format(DateTimeFormatter.ofPattern("HH:mm")) + " 更新</p>";
        r.text(200, "text/plain", json + "xradax" + String.join("@", images) + "xradax" + header + "xradax" + footer);
    }

    static void service(StandInServer.Request r) throws IOException {
        if (!r.path.equals("/warning")) {
            r.notFound();
            return;
        }
        String county = String.valueOf(r.param("ct"));
        StringBuilder html = new StringBuilder("<html><body><h3>" + county + " 天氣警特報</h3><ul>");
        List<String> seen = new ArrayList<>();
        for (JsonObject p : Places.ALL) {
            if (!p.get("county").getAsString().equals(county)) continue;
            p.getAsJsonArray("warnings").forEach(w -> {
                if (!seen.contains(w.getAsString())) seen.add(w.getAsString());
            });
        }
        for (String w : seen) html.append("<li>").append(w).append("</li>");
        if (seen.isEmpty()) html.append("<li>目前無警特報</li>");
        r.text(200, "text/html", html.append("</ul></body></html>").toString());
    }

    // Google geocoding XML for the held place nearest latlng (within 15 km), else ZERO_RESULTS
    static void geocode(StandInServer.Request r) throws IOException {
        if (!r.path.equals("/maps/api/geocode/xml")) {
            r.notFound();
            return;
        }
        String[] latLng = String.valueOf(r.param("latlng")).split(",");
        Double lat = latLng.length == 2 ? Places.number(latLng[0]) : null;
        Double lon = latLng.length == 2 ? Places.number(latLng[1]) : null;
        JsonObject p = lat == null || lon == null ? null : Places.nearest(lat, lon, 15);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>");
        if (p == null) {
            xml.append("<status>ZERO_RESULTS</status>");
        } else {
            // Each result here holds only address components, while a real Google geocoding XML
            // result also carries formatted_address and geometry. Parameters other than latlng,
            // such as key or language, are ignored here, whereas the real service answers
            // REQUEST_DENIED when the key is missing or invalid.
            xml.append("<status>OK</status><result>")
                    .append(component(p.get("postcode").getAsString(), p.get("postcode").getAsString(), "postal_code"))
                    .append(component(p.get("district").getAsString(), p.get("district").getAsString(), "administrative_area_level_3"))
                    .append(component(p.get("county").getAsString(), p.get("county").getAsString(), "administrative_area_level_1"))
                    .append(component("台灣", "TW", "country"))
                    .append("</result>");
        }
        r.text(200, "application/xml", xml.append("</GeocodeResponse>").toString());
    }

    private static String component(String longName, String shortName, String type) {
        return "<address_component><long_name>" + longName + "</long_name><short_name>" + shortName
                + "</short_name><type>" + type + "</type><type>political</type></address_component>";
    }
}
