package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * reports.example (the report API: posts, members, points, devices) and media.reports.example (the media the
 * members uploaded), answered from the posts and members this server holds: those of data/reports.json at start,
 * then whatever the app or a test adds.
 * <p>
 * Answers are the envelope {"ok": true, "data": ...} or {"ok": false, "error": "..."} with the HTTP status.
 * Tests seed and clear the store with {@link #reset()} and {@link #addPost}.
 */
public final class ReportsHost {
    /** The weather names in the order the map's "weather" number counts them (1 = 晴). */
    static final List<String> WEATHERS = Arrays.asList("晴", "多雲", "陰", "零星小雨", "小雨", "大雨", "豪雨", "雷雨", "霧",
            "小雪", "大雪", "冰雹");
    /** Posts older than this are no longer on the map. */
    static final long MAP_WINDOW_SEC = 24 * 3600;

    static final JsonObject DATA = JsonParser.parseReader(new InputStreamReader(
            ReportsHost.class.getResourceAsStream("/data/reports.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    static final class Member {
        String uid, memberNo, nickname, email, avatar, bio;
        boolean showOnMap = true, tosAgreed, bound, verified;
        int points, earned;
    }

    static final class Post {
        long id;
        String code, uid, weather, feeling, content, photo, video, thumb, loc, district, visibility, change, rejectReason;
        double lat, lng;
        boolean precise, deleted;
        List<String> phenomena = new ArrayList<>();
        Set<String> likes = new LinkedHashSet<>();
        Set<String> reporters = new LinkedHashSet<>();
        /** 1 shown; -2 rejected by the moderation rule; 2 hidden after enough reports. */
        int status = 1;
        long createdAt;
    }

    static final Object LOCK = new Object();
    static final Map<Long, Post> POSTS = new LinkedHashMap<>();
    static final Map<String, Member> MEMBERS = new LinkedHashMap<>();
    static long nextPostId;
    static int nextMemberNo;

    static {
        reset();
    }

    private ReportsHost() {
    }

    static void register(StandInServer server) {
        server.host("reports.example", ReportsHost::api);
    }

    // ---- for tests ----

    /** Back to the start: the members and posts of data/reports.json only. */
    public static void reset() {
        synchronized (LOCK) {
            POSTS.clear();
            MEMBERS.clear();
            nextPostId = 1001;
            nextMemberNo = 100001;
            for (JsonElement e : DATA.getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                Member member = member(m.get("uid").getAsString());
                member.nickname = m.get("nickname").getAsString();
                member.bio = str(m, "bio");
                member.points = m.get("points").getAsInt();
                member.earned = member.points;
            }
            long now = now();
            for (JsonElement e : DATA.getAsJsonArray("posts")) {
                JsonObject p = e.getAsJsonObject();
                Post post = newPost(p.get("uid").getAsString(), p.get("weather").getAsString(), p.get("lat").getAsDouble(),
                        p.get("lng").getAsDouble(), str(p, "content"));
                post.loc = str(p, "loc");
                post.district = str(p, "district");
                post.feeling = str(p, "feeling");
                post.visibility = str(p, "visibility");
                post.createdAt = now - p.get("age_min").getAsLong() * 60;
            }
        }
    }

    /**
     * A post made now by member uid (made a member when new), shown on the map; returns its id. The post's other
     * fields keep their defaults (no media, no place name).
     */
    public static long addPost(String uid, String weather, double lat, double lng, String content) {
        synchronized (LOCK) {
            return newPost(uid, weather, lat, lng, content).id;
        }
    }

    static Post newPost(String uid, String weather, double lat, double lng, String content) {
        member(uid);
        Post post = new Post();
        post.id = nextPostId++;
        post.code = Long.toString(post.id * 7919L, 36).toUpperCase();
        post.uid = uid;
        post.weather = weather;
        post.lat = lat;
        post.lng = lng;
        post.content = content;
        post.createdAt = now();
        POSTS.put(post.id, post);
        return post;
    }

    // ---- reports.example ----

    static void api(StandInServer.Request r) throws IOException {
        if (r.path.equals("/api/posts")) posts(r);
        else r.notFound();
    }

    static void posts(StandInServer.Request r) throws IOException {
        String c = String.valueOf(r.param("c"));
        synchronized (LOCK) {
            if (c.equals("map")) ok(r, map());
            else fail(r, 400, "unknown c=" + c);
        }
    }

    /** Every shown post of the last 24 hours, newest first, with the notices and the moderation words. */
    static JsonObject map() {
        JsonArray list = new JsonArray();
        long since = now() - MAP_WINDOW_SEC;
        List<Post> newest = new ArrayList<>(POSTS.values());
        newest.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        for (Post p : newest) {
            if (p.deleted || p.status != 1 || p.createdAt < since) continue;
            Member m = MEMBERS.get(p.uid);
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("code", p.code);
            o.addProperty("lat", p.lat);
            o.addProperty("lng", p.lng);
            o.addProperty("weather", WEATHERS.indexOf(p.weather) + 1);
            o.addProperty("media", p.video != null ? 2 : p.photo != null ? 1 : 0);
            o.addProperty("txt", p.content);
            o.addProperty("like", p.likes.size());
            o.addProperty("time", p.createdAt);
            o.addProperty("photo_url", p.photo != null ? p.photo : p.thumb);
            o.addProperty("video_url", p.video);
            o.addProperty("lt", p.loc);
            o.addProperty("dt", p.district);
            o.addProperty("name", m.nickname);
            o.addProperty("level", level(m));
            o.addProperty("hide", m.showOnMap ? 0 : 1);
            o.addProperty("no", m.memberNo);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("posts", list);
        data.add("notice_map", DATA.get("notice_map"));
        data.add("notice_compose", DATA.get("notice_compose"));
        data.add("mod_words", DATA.get("mod_words"));
        return data;
    }

    // ---- members ----

    /** The member keyed by uid, made (with the next member number) when new. */
    static Member member(String uid) {
        Member m = MEMBERS.get(uid);
        if (m == null) {
            m = new Member();
            m.uid = uid;
            m.memberNo = String.valueOf(nextMemberNo++);
            m.nickname = "會員" + m.memberNo;
            MEMBERS.put(uid, m);
        }
        return m;
    }

    /** Level 1 to 25, one more for every level_step points earned. */
    static int level(Member m) {
        return Math.min(25, 1 + m.earned / DATA.getAsJsonObject("points").get("level_step").getAsInt());
    }

    // ---- answers ----

    static void ok(StandInServer.Request r, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.add("data", data);
        r.json(200, o.toString());
    }

    static void fail(StandInServer.Request r, int status, String error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", error);
        r.json(status, o.toString());
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
