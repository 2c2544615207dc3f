package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * reports.example (the report API: posts, members, points, devices) and media.reports.example (the media the
 * members uploaded), answered from the posts and members this server holds: those of data/reports.json at start,
 * then whatever the app or a test adds.
 * <p>
 * Answers are the envelope {"ok": true, "data": ...} or {"ok": false, "error": "..."} with the HTTP status.
 * Tests seed and clear the store with {@link #reset()} and {@link #addPost}.
 * <p>
 * /api/member/* calls need a valid App Check token (X-Firebase-AppCheck, for this app's package; else 403 "app check
 * failed") and a valid ID token (Authorization: Bearer; else 401), both signed as StandInTokens says; the member is
 * the token's uid, and its email / verified state follow the token. Media go up by PUT to the signed URL that
 * c=uploadurl gives and are served back from media.reports.example/&lt;object path&gt;.
 */
public final class ReportsHost {
    /** The weather names in the order the map's "weather" number counts them (1 = 晴). */
    static final List<String> WEATHERS = Arrays.asList("晴", "多雲", "陰", "零星小雨", "小雨", "大雨", "豪雨", "雷雨", "霧",
            "小雪", "大雪", "冰雹");
    /** Posts older than this are no longer on the map. */
    static final long MAP_WINDOW_SEC = 24 * 3600;

    static final JsonObject DATA = JsonParser.parseReader(new InputStreamReader(
            ReportsHost.class.getResourceAsStream("/data/reports.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    static final String APP_PACKAGE = "com.norrator.getweatherAPP";
    static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    static final int PAGE = 20;
    /** The server's own key for the upload URLs it signs (not shared with the app). */
    static final byte[] UPLOAD_KEY = "reports-standin-upload-signing".getBytes(StandardCharsets.UTF_8);

    static final class Member {
        String uid, memberNo, nickname, email, avatar, bio;
        boolean showOnMap = true, tosAgreed, bound, verified;
        int points, earned;
        /** Taipei dates of the check-ins. */
        Set<String> checkins = new LinkedHashSet<>();
        /** Newest last: {type, delta, balance_after, created_at}. */
        List<JsonObject> history = new ArrayList<>();
    }

    /** An object uploaded (or still awaited) at a signed URL. */
    static final class Media {
        String uid, kind, thumbPath, contentType;
        byte[] bytes;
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
    /** Object path to the media granted or uploaded there. */
    static final Map<String, Media> MEDIA = new HashMap<>();
    /** Push token to the uid that registered it. */
    static final Map<String, String> DEVICES = new HashMap<>();
    static final Map<Integer, Integer> STOCK = new HashMap<>();
    static long nextPostId;
    static int nextMemberNo;

    static {
        reset();
    }

    private ReportsHost() {
    }

    static void register(StandInServer server) {
        server.host("reports.example", ReportsHost::api);
        server.host("media.reports.example", ReportsHost::media);
    }

    // ---- for tests ----

    /** Back to the start: the members and posts of data/reports.json only. */
    public static void reset() {
        synchronized (LOCK) {
            POSTS.clear();
            MEMBERS.clear();
            MEDIA.clear();
            DEVICES.clear();
            STOCK.clear();
            for (JsonElement e : DATA.getAsJsonArray("items")) {
                STOCK.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("stock").getAsInt());
            }
            nextPostId = 1001;
            nextMemberNo = 100001;
            for (JsonElement e : DATA.getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                Member member = member(m.get("uid").getAsString());
                member.nickname = m.get("nickname").getAsString();
                member.bio = str(m, "bio");
                addPoints(member, "admin", m.get("points").getAsInt(), now());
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

    /** The post's share code (the detail answers by it as well as by id). */
    public static String code(long postId) {
        synchronized (LOCK) {
            return POSTS.get(postId).code;
        }
    }

    /** Gives the post a photo or a video (kind "photo" / "video"), stored and served as if its member had uploaded it. */
    public static void addMedia(long postId, String kind, byte[] bytes) {
        synchronized (LOCK) {
            Post p = POSTS.get(postId);
            String path = kind + "/" + p.uid + "/" + UUID.randomUUID().toString().replace("-", "") + (kind.equals("video") ? ".mp4" : ".jpg");
            Media media = grant(path, p.uid, kind);
            media.bytes = bytes;
            media.contentType = kind.equals("video") ? "video/mp4" : "image/jpeg";
            if (kind.equals("video")) p.video = path;
            else p.photo = path;
        }
    }

    /** The post deleted by its member (from another device). */
    public static void remove(long postId) {
        synchronized (LOCK) {
            POSTS.get(postId).deleted = true;
        }
    }

    /** The member's show-on-map setting (as c=update show_on_map sets it): off gives the member's map posts hide=1. */
    public static void setShowOnMap(String uid, boolean show) {
        synchronized (LOCK) {
            member(uid).showOnMap = show;
        }
    }

    // ---- reports.example ----

    static void api(StandInServer.Request r) throws IOException {
        Map<String, String> f = r.method.equals("POST") ? r.form() : r.query;
        String c = String.valueOf(f.get("c"));
        synchronized (LOCK) {
            switch (r.path) {
                case "/api/posts":
                    if (c.equals("map")) ok(r, map());
                    else if (c.equals("detail")) detail(r, f);
                    else if (c.equals("member")) memberPosts(r, f);
                    else fail(r, 400, "unknown c=" + c);
                    return;
                case "/api/member/account":
                case "/api/member/point":
                case "/api/member/post":
                case "/api/member/device":
                    JsonObject id = signedIn(r);
                    if (id == null) return;
                    String uid = str(id, "uid");
                    if (r.path.endsWith("/account")) account(r, c, id, f);
                    else if (r.path.endsWith("/point")) point(r, c, uid, f);
                    else if (r.path.endsWith("/post")) memberPost(r, c, uid, f);
                    else device(r, c, uid, f);
                    return;
                default:
                    r.notFound();
            }
        }
    }

    /** The payload of a valid ID token, after a valid App Check token; else answers 403 / 401 and gives null. */
    static JsonObject signedIn(StandInServer.Request r) throws IOException {
        JsonObject check = verifyToken(r.header("X-Firebase-AppCheck"));
        if (check == null || !"appcheck".equals(str(check, "typ")) || !APP_PACKAGE.equals(str(check, "app"))) {
            fail(r, 403, "app check failed");
            return null;
        }
        String auth = r.header("Authorization");
        JsonObject id = auth != null && auth.startsWith("Bearer ") ? verifyToken(auth.substring(7)) : null;
        if (id == null || !"id".equals(str(id, "typ")) || str(id, "uid") == null) {
            fail(r, 401, "invalid id token");
            return null;
        }
        Member m = MEMBERS.get(str(id, "uid"));
        if (m != null) claims(m, id);
        return id;
    }

    /** The member's email and its bound / verified state, as the ID token tells them. */
    static void claims(Member m, JsonObject id) {
        m.email = str(id, "email");
        m.bound = m.email != null && !id.get("anon").getAsBoolean();
        m.verified = id.get("email_verified").getAsBoolean();
    }

    /** The payload of a token signed as StandInTokens says (HMAC-SHA256 with its KEY) and not expired, else null. */
    static JsonObject verifyToken(String token) {
        // Real Firebase ID and App Check tokens are three-part JWTs (header.payload.signature)
        // signed with RS256 by Google and checked against its public keys. The Firebase verifiers
        // also check the token's issuer and audience (the project), as well as its expiry. This
        // stub does less: it takes everything before the first dot as the body and everything
        // after it as an HMAC signature made with a shared key. It then checks only that signature
        // and "exp".
        if (token == null || token.indexOf('.') <= 0) return null;
        String body = token.substring(0, token.indexOf('.'));
        try {
            byte[] sig = Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1));
            if (!MessageDigest.isEqual(sig, hmac(com.google.firebase.StandInTokens.KEY.getBytes(StandardCharsets.UTF_8), body))) {
                return null;
            }
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return payload.get("exp").getAsLong() > now() ? payload : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- /api/posts (public) ----

    /** By numeric id or by code; gone, hidden or rejected posts are 404. */
    static void detail(StandInServer.Request r, Map<String, String> f) throws IOException {
        String key = String.valueOf(f.get("id"));
        Post p = null;
        for (Post q : POSTS.values()) {
            if (String.valueOf(q.id).equals(key) || q.code.equalsIgnoreCase(key)) p = q;
        }
        if (p == null || p.deleted || p.status != 1) {
            fail(r, 404, "post not found");
            return;
        }
        Member m = MEMBERS.get(p.uid);
        JsonObject o = postJson(p);
        o.addProperty("uid", p.uid);
        o.addProperty("nickname", m.nickname);
        o.addProperty("avatar_url", m.avatar);
        o.addProperty("member_no", m.memberNo);
        o.addProperty("location_name", p.loc);
        o.addProperty("district", p.district);
        String auth = r.header("Authorization");
        JsonObject id = auth != null && auth.startsWith("Bearer ") ? verifyToken(auth.substring(7)) : null;
        o.addProperty("liked", id != null && p.likes.contains(str(id, "uid")));
        o.addProperty("level", level(m));
        o.addProperty("code", p.code);
        o.addProperty("precise", p.precise ? 1 : 0);
        if (p.precise) {
            o.addProperty("lat", p.lat);
            o.addProperty("lng", p.lng);
        }
        ok(r, o);
    }

    /** A member's own posts (any status, not deleted), newest first, 20 a page from page 0; type photo|video|none, month yyyyMM (Taipei). */
    static void memberPosts(StandInServer.Request r, Map<String, String> f) throws IOException {
        String uid = f.get("uid"), type = f.get("type"), month = f.get("month");
        int page = Math.max(0, Places.number(f.get("page")) == null ? 0 : Places.number(f.get("page")).intValue());
        List<Post> mine = new ArrayList<>();
        for (Post p : POSTS.values()) {
            if (p.deleted || !p.uid.equals(uid)) continue;
            String media = p.video != null ? "video" : p.photo != null ? "photo" : "none";
            if (type != null && !type.equals(media)) continue;
            if (month != null && !month.equals(YearMonth.from(Instant.ofEpochSecond(p.createdAt).atZone(TAIPEI))
                    .toString().replace("-", ""))) continue;
            mine.add(p);
        }
        mine.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        JsonArray list = new JsonArray();
        for (int i = page * PAGE; i < Math.min(mine.size(), (page + 1) * PAGE); i++) {
            Post p = mine.get(i);
            JsonObject o = postJson(p);
            o.addProperty("status", p.status);
            o.addProperty("reject_reason", p.rejectReason);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("posts", list);
        ok(r, data);
    }

    static JsonObject postJson(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("weather_type", p.weather);
        o.addProperty("feeling", p.feeling);
        o.addProperty("content", p.content);
        o.addProperty("photo_url", p.photo != null ? p.photo : p.thumb);
        o.addProperty("video_url", p.video);
        o.addProperty("visibility", p.visibility);
        JsonArray ph = new JsonArray();
        p.phenomena.forEach(ph::add);
        o.add("phenomena", ph);
        o.addProperty("weather_change", p.change);
        o.addProperty("like_count", p.likes.size());
        o.addProperty("created_at", p.createdAt);
        return o;
    }

    // ---- /api/member/account ----

    static void account(StandInServer.Request r, String c, JsonObject id, Map<String, String> f) throws IOException {
        String uid = str(id, "uid");
        if (c.equals("init")) {
            Member m = member(uid);
            claims(m, id);
            ok(r, profile(m));
            return;
        }
        Member m = MEMBERS.get(uid);
        if (m == null) {
            fail(r, 404, "member not found");
        } else if (c.equals("profile")) {
            ok(r, profile(m));
        } else if (c.equals("update")) {
            String nick = f.get("nickname"), avatar = f.get("avatar_url");
            if (nick != null && (nick.trim().isEmpty() || nick.trim().length() > 30)) {
                fail(r, 400, "nickname must be 1-30 characters");
                return;
            }
            if (avatar != null && !uploaded(avatar, uid, "avatar")) {
                fail(r, 400, "avatar not uploaded");
                return;
            }
            if (nick != null) m.nickname = nick.trim();
            if (avatar != null) m.avatar = avatar;
            if (f.containsKey("bio")) m.bio = f.get("bio").isEmpty() ? null : f.get("bio");
            if (f.containsKey("show_on_map")) m.showOnMap = f.get("show_on_map").equals("1");
            if (f.containsKey("tos_agree")) m.tosAgreed = f.get("tos_agree").equals("1");
            ok(r, profile(m));
        } else if (c.equals("delete")) {
            MEMBERS.remove(uid);
            for (Post p : POSTS.values()) {
                if (p.uid.equals(uid)) p.deleted = true;
            }
            MEDIA.values().removeIf(media -> media.uid.equals(uid));
            DEVICES.values().removeIf(uid::equals);
            JsonObject data = new JsonObject();
            data.addProperty("deleted", true);
            ok(r, data);
        } else {
            fail(r, 400, "unknown c=" + c);
        }
    }

    static JsonObject profile(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", m.uid);
        o.addProperty("email", m.email);
        o.addProperty("nickname", m.nickname);
        o.addProperty("member_no", m.memberNo);
        o.addProperty("avatar_url", m.avatar);
        o.addProperty("bio", m.bio);
        o.addProperty("points_balance", m.points);
        o.addProperty("show_on_map", m.showOnMap ? 1 : 0);
        o.addProperty("bound", m.bound);
        o.addProperty("tos_agreed", m.tosAgreed ? 1 : 0);
        o.addProperty("level", level(m));
        o.addProperty("email_verified", m.verified);
        return o;
    }

    // ---- /api/member/point ----

    static void point(StandInServer.Request r, String c, String uid, Map<String, String> f) throws IOException {
        Member m = MEMBERS.get(uid);
        if (m == null) {
            fail(r, 404, "member not found");
        } else if (c.equals("history")) {
            int page = Math.max(0, Places.number(f.get("page")) == null ? 0 : Places.number(f.get("page")).intValue());
            JsonArray list = new JsonArray();
            for (int i = m.history.size() - 1 - page * PAGE; i >= 0 && i > m.history.size() - 1 - (page + 1) * PAGE; i--) {
                list.add(m.history.get(i));
            }
            ok(r, list);
        } else if (c.equals("items")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : DATA.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.addProperty("stock", STOCK.get(item.get("id").getAsInt()));
                list.add(item);
            }
            ok(r, list);
        } else if (c.equals("redeem")) {
            JsonObject item = null;
            for (JsonElement e : DATA.getAsJsonArray("items")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(f.get("item"))) item = e.getAsJsonObject();
            }
            if (item == null) {
                fail(r, 404, "item not found");
            } else if (!m.bound) {
                fail(r, 409, "bind an email before redeeming");
            } else if (STOCK.get(item.get("id").getAsInt()) <= 0 || m.points < item.get("cost").getAsInt()) {
                fail(r, 409, "not enough points or out of stock");
            } else {
                STOCK.merge(item.get("id").getAsInt(), -1, Integer::sum);
                addPoints(m, "redeem", -item.get("cost").getAsInt(), now());
                ok(r, balance(m));
            }
        } else if (c.equals("checkin")) {
            if (!m.checkins.add(LocalDate.now(TAIPEI).toString())) {
                fail(r, 409, "already checked in today");
                return;
            }
            addPoints(m, "checkin", rule("points", "checkin"), now());
            ok(r, balance(m));
        } else {
            fail(r, 400, "unknown c=" + c);
        }
    }

    static void addPoints(Member m, String type, int delta, long at) {
        m.points += delta;
        if (delta > 0 && !type.equals("redeem")) m.earned += delta;
        JsonObject row = new JsonObject();
        row.addProperty("type", type);
        row.addProperty("delta", delta);
        row.addProperty("balance_after", m.points);
        row.addProperty("created_at", at);
        m.history.add(row);
    }

    static JsonObject balance(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("points_balance", m.points);
        return o;
    }

    static int rule(String group, String key) {
        return DATA.getAsJsonObject(group).get(key).getAsInt();
    }

    // ---- /api/member/post ----

    static void memberPost(StandInServer.Request r, String c, String uid, Map<String, String> f) throws IOException {
        Member m = MEMBERS.get(uid);
        if (m == null) {
            fail(r, 404, "member not found");
            return;
        }
        if (c.equals("uploadurl")) {
            uploadUrl(r, uid, String.valueOf(f.get("kind")));
            return;
        }
        if (c.equals("create")) {
            create(r, m, f);
            return;
        }
        Post p = POSTS.get(Places.number(f.get("id")) == null ? -1L : Places.number(f.get("id")).longValue());
        if (p == null || p.deleted || (p.status != 1 && !p.uid.equals(uid))) {
            fail(r, 404, "post not found");
            return;
        }
        Member owner = MEMBERS.get(p.uid);
        switch (c) {
            case "like":
                if (p.uid.equals(uid)) fail(r, 403, "cannot like your own post");
                else if (!p.likes.add(uid)) fail(r, 409, "already liked");
                else {
                    addPoints(owner, "like_received", rule("points", "like_received"), now());
                    ok(r, likes(p));
                }
                return;
            case "unlike":
                if (!p.likes.remove(uid)) fail(r, 409, "not liked");
                else {
                    addPoints(owner, "like_received", -rule("points", "like_received"), now());
                    ok(r, likes(p));
                }
                return;
            case "report":
                if (p.uid.equals(uid)) fail(r, 403, "cannot report your own post");
                else if (!p.reporters.add(uid)) fail(r, 409, "already reported");
                else {
                    if (p.reporters.size() >= DATA.get("reports_to_hide").getAsInt()) p.status = 2;
                    ok(r, new JsonObject());
                }
                return;
            case "delete":
                if (!p.uid.equals(uid)) fail(r, 403, "not your post");
                else {
                    p.deleted = true;
                    JsonObject data = new JsonObject();
                    data.addProperty("deleted", true);
                    ok(r, data);
                }
                return;
            default:
                fail(r, 400, "unknown c=" + c);
        }
    }

    static JsonObject likes(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("like_count", p.likes.size());
        return o;
    }

    /** A signed PUT URL for a new object of this kind (avatar, photo, video + its thumbnail). */
    static void uploadUrl(StandInServer.Request r, String uid, String kind) throws IOException {
        if (!kind.equals("avatar") && !kind.equals("photo") && !kind.equals("video")) {
            fail(r, 400, "unknown kind " + kind);
            return;
        }
        String name = kind + "/" + uid + "/" + UUID.randomUUID().toString().replace("-", "");
        String path = name + (kind.equals("video") ? ".mp4" : ".jpg");
        Media media = grant(path, uid, kind);
        JsonObject o = new JsonObject();
        o.addProperty("upload_url", signedUrl(path));
        o.addProperty("object_path", path);
        if (kind.equals("video")) {
            media.thumbPath = name + ".jpg";
            grant(media.thumbPath, uid, "thumb");
            o.addProperty("thumb_upload_url", signedUrl(media.thumbPath));
            o.addProperty("thumb_path", media.thumbPath);
        }
        ok(r, o);
    }

    static Media grant(String path, String uid, String kind) {
        Media media = new Media();
        media.uid = uid;
        media.kind = kind;
        MEDIA.put(path, media);
        return media;
    }

    static String signedUrl(String path) {
        long exp = now() + 900;
        return "https://media.reports.example/" + path + "?exp=" + exp + "&sig=" + sign(path, exp);
    }

    static String sign(String path, long exp) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hmac(UPLOAD_KEY, "PUT\n" + path + "\n" + exp)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** An object of this kind that member uid has uploaded. */
    static boolean uploaded(String path, String uid, String kind) {
        Media media = MEDIA.get(path);
        return media != null && media.bytes != null && media.uid.equals(uid) && media.kind.equals(kind);
    }

    /**
     * A new post; rejected (status -2, no points) when the moderation signals mark it: blocked text, a screenshot,
     * a large face, a QR code link, or a photo a day old. Shown posts earn points up to the daily cap of posts.
     */
    static void create(StandInServer.Request r, Member m, Map<String, String> f) throws IOException {
        String weather = f.get("weather"), photo = f.get("photo"), video = f.get("video");
        Double lat = Places.number(f.get("lat")), lng = Places.number(f.get("lng"));
        if (!WEATHERS.contains(weather)) {
            fail(r, 400, "unknown weather " + weather);
            return;
        }
        if (lat == null || lng == null) {
            fail(r, 400, "location required");
            return;
        }
        if ((photo != null && !uploaded(photo, m.uid, "photo")) || (video != null && !uploaded(video, m.uid, "video"))) {
            fail(r, 400, "media not uploaded");
            return;
        }
        Post p = newPost(m.uid, weather, lat, lng, f.get("content"));
        p.feeling = f.get("feeling");
        p.photo = photo;
        p.video = video;
        p.thumb = video == null ? null : MEDIA.get(video).thumbPath;
        p.precise = "1".equals(f.get("precise"));
        p.visibility = f.get("visibility");
        p.change = f.get("weather_change");
        if (f.get("phenomena") != null) p.phenomena.addAll(Arrays.asList(f.get("phenomena").split(",")));
        p.loc = f.get("loc");
        p.district = f.get("district");
        JsonObject place = Places.nearest(lat, lng, 30);
        if (place != null && p.loc == null) p.loc = place.get("county").getAsString();
        if (place != null && p.district == null) p.district = place.get("district").getAsString();
        p.rejectReason = rejectReason(f);
        if (p.rejectReason != null) p.status = -2;

        int earned = 0;
        boolean capped = false;
        if (p.status == 1) {
            String today = LocalDate.now(TAIPEI).toString();
            int earning = 0;
            for (JsonObject row : m.history) {
                if (row.get("type").getAsString().equals("post") && Instant.ofEpochSecond(row.get("created_at").getAsLong())
                        .atZone(TAIPEI).toLocalDate().toString().equals(today)) earning++;
            }
            capped = earning >= rule("points", "post_daily_cap");
            if (!capped) {
                earned = rule("points", "post");
                addPoints(m, "post", earned, p.createdAt);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("post_id", p.id);
        o.addProperty("points_earned", earned);
        o.addProperty("points_capped", capped);
        o.addProperty("points_balance", m.points);
        o.addProperty("rejected", p.status != 1);
        o.addProperty("reject_reason", p.rejectReason);
        ok(r, o);
    }

    static String rejectReason(Map<String, String> f) {
        Double text = Places.number(f.get("text_conf")), shot = Places.number(f.get("shot_conf"));
        Double person = Places.number(f.get("person_conf")), fresh = Places.number(f.get("fresh_conf"));
        if (text != null && text <= rule("reject", "text_conf_max")) return "文字內容不當";
        if (shot != null && shot >= rule("reject", "shot_conf_min")) return "疑似螢幕截圖";
        if (person != null && person >= rule("reject", "person_conf_min")) return "人像佔比過大";
        if ("1".equals(f.get("qr_link"))) return "含有條碼連結";
        if (fresh != null && fresh <= rule("reject", "fresh_conf_max")) return "非近期拍攝";
        return null;
    }

    // ---- /api/member/device ----

    static void device(StandInServer.Request r, String c, String uid, Map<String, String> f) throws IOException {
        String token = f.get("token");
        if (token == null || token.isEmpty()) {
            fail(r, 400, "token required");
            return;
        }
        JsonObject o = new JsonObject();
        if (c.equals("register")) {
            DEVICES.put(token, uid);
            o.addProperty("registered", true);
        } else if (c.equals("unregister")) {
            o.addProperty("unregistered", DEVICES.remove(token) != null);
        } else {
            fail(r, 400, "unknown c=" + c);
            return;
        }
        ok(r, o);
    }

    /** For tests: the uid a push token is registered to, or null. */
    public static String deviceOwner(String token) {
        synchronized (LOCK) {
            return DEVICES.get(token);
        }
    }

    // ---- media.reports.example ----

    /** PUT to a signed URL stores the object; GET serves it. */
    static void media(StandInServer.Request r) throws IOException {
        String path = r.path.substring(1);
        synchronized (LOCK) {
            Media media = MEDIA.get(path);
            if (r.method.equals("PUT")) {
                Long exp = Places.number(r.param("exp")) == null ? null : Places.number(r.param("exp")).longValue();
                if (media == null || exp == null || exp < now() || !sign(path, exp).equals(r.param("sig"))) {
                    r.text(403, "text/plain", "bad signature");
                    return;
                }
                media.bytes = r.body();
                media.contentType = String.valueOf(r.header("Content-Type"));
                r.send(200, "text/plain", new byte[0]);
            } else if (media != null && media.bytes != null) {
                r.send(200, media.contentType, media.bytes);
            } else {
                r.notFound();
            }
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
