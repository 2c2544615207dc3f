/*
 * Talks to the reports backend over HTTP and turns its JSON replies into the app's model objects.
 * Every request carries a "c" command parameter and goes through publicRequest, which sends no
 * credentials, or authRequest, which adds Firebase ID and App Check tokens. Both switch to the IO
 * dispatcher and call executeRequest, which sends a GET with query parameters or a POST form body
 * and hands the reply to parseResponse. parseResponse throws ApiException unless the reply is JSON
 * with "ok": true. The callers then read fields with lenient opt getters and helpers that turn
 * empty strings into null and complete relative media paths into full URLs.
 */
package com.norrator.getweatherAPP.report

import android.os.Build
import android.util.Log
import com.norrator.base.RetrofitClient
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

object ReportApiClient {
    private val baseUrl = "https://reports.example"
    /**
     * Built once, when the object is first initialised, so every request sends the same client
     * header for the life of the process.
     */
    private val userAgent: String = buildUserAgent()
    /**
     * Lazy, so the shared client is only built on the first request rather than at object
     * initialisation.
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    suspend fun memberInit(): MemberProfile {
        // getJSONObject throws a JSONException, not an ApiException, if the reply has no "data"
        // object.
        val data = authRequest("/api/member/account", mapOf("c" to "init")).getJSONObject("data")
        return parseMember(data)
    }

    suspend fun memberPosts(uid: String, type: String?, month: String?, page: Int): List<MyPost> {
        val params = hashMapOf("c" to "member", "uid" to uid, "page" to page.toString())
        // A type of "all" is treated like no filter and is left out of the query.
        if (!type.isNullOrEmpty() && type != "all") params["type"] = type
        if (!month.isNullOrEmpty()) params["month"] = month
        // A missing "posts" array yields an empty list, while a missing "data" object still
        // throws.
        val posts = publicRequest("/api/posts", params).getJSONObject("data").optJSONArray("posts") ?: return emptyList()
        return buildList {
            for (i in 0 until posts.length()) {
                val post = posts.getJSONObject(i)
                add(
                    MyPost(
                    id = post.optLong("id"),
                    weatherType = post.optString("weather_type", "cloudy"),
                    feeling = post.optNonBlankString("feeling"),
                    content = post.optNonBlankString("content"),
                    photoUrl = post.optNonBlankString("photo_url").resolveMediaUrl(),
                    videoUrl = post.optNonBlankString("video_url").resolveMediaUrl(),
                    visibility = post.optNonBlankString("visibility"),
                    phenomena = post.parseStringList("phenomena"),
                    weatherChange = post.optNonBlankString("weather_change"),
                    likeCount = post.optInt("like_count", 0),
                    createdAt = post.optLong("created_at"),
                    status = post.optInt("status", 1),
                    rejectReason = post.optNonBlankString("reject_reason")
                )
            )
            }
        }
    }

    suspend fun memberProfile(): MemberProfile {
        val data = authRequest("/api/member/account", mapOf("c" to "profile")).getJSONObject("data")
        return parseMember(data)
    }

    suspend fun memberUpdate(
        nickname: String? = null,
        avatarUrl: String? = null,
        bio: String? = null,
        showOnMap: Boolean? = null,
        tosAgreed: Boolean? = null
    ): MemberProfile {
        // Only the arguments that are non-null are sent, so a null argument leaves that field
        // unchanged in the request rather than clearing it.
        val params = hashMapOf("c" to "update")
        nickname?.let { params["nickname"] = it }
        avatarUrl?.let { params["avatar_url"] = it }
        bio?.let { params["bio"] = it }
        // Booleans go over the wire as "1" or "0", for example showOnMap = false sends
        // show_on_map=0.
        showOnMap?.let { params["show_on_map"] = if (it) "1" else "0" }
        tosAgreed?.let { params["tos_agree"] = if (it) "1" else "0" }
        // form = true makes this a POST with the fields in the body instead of the query string.
        val data = authRequest("/api/member/account", params, form = true).getJSONObject("data")
        return parseMember(data)
    }

    suspend fun pointHistory(page: Int): List<PointRecord> {
        // Unlike the post endpoints, the history rows sit directly in a "data" array; a missing
        // array gives an empty list.
        val data = authRequest("/api/member/point", mapOf("c" to "history", "page" to page.toString())).optJSONArray("data") ?: return emptyList()
        return buildList {
            for (i in 0 until data.length()) {
                val row = data.getJSONObject(i)
                add(PointRecord(row.optString("type"), row.optInt("delta"), row.optInt("balance_after"), row.optLong("created_at")))
            }
        }
    }

    suspend fun postDetail(id: String): PostDetail {
        val post = publicRequest("/api/posts", mapOf("c" to "detail", "id" to id)).getJSONObject("data")
        return PostDetail(
            id = post.optLong("id"),
            uid = post.optString("uid"),
            nickname = post.optString("nickname", ""),
            avatarUrl = post.optNonBlankString("avatar_url").resolveMediaUrl(),
            memberNo = post.optNonBlankString("member_no"),
            content = post.optNonBlankString("content"),
            photoUrl = post.optNonBlankString("photo_url").resolveMediaUrl(),
            videoUrl = post.optNonBlankString("video_url").resolveMediaUrl(),
            weatherType = post.optString("weather_type", "cloudy"),
            feeling = post.optNonBlankString("feeling"),
            visibility = post.optNonBlankString("visibility"),
            phenomena = post.parseStringList("phenomena"),
            weatherChange = post.optNonBlankString("weather_change"),
            locationName = post.optNonBlankString("location_name"),
            district = post.optNonBlankString("district"),
            likeCount = post.optInt("like_count", 0),
            liked = post.optBoolean("liked", false),
            createdAt = post.optLong("created_at"),
            level = post.optInt("level", 1),
            code = post.optNonBlankString("code"),
            precise = post.optInt("precise", 0) == 1,
            lat = if (post.has("lat")) post.optDouble("lat") else null,
            lng = if (post.has("lng")) post.optDouble("lng") else null
        )
    }

    suspend fun redeem(itemId: Int): Int {
        val data = authRequest("/api/member/point", mapOf("c" to "redeem", "item" to itemId.toString()), form = true).getJSONObject("data")
        // Returns the points balance after redeeming, or 0 if the reply leaves it out.
        return data.optInt("points_balance", 0)
    }

    suspend fun redeemItems(): List<RedeemItem> {
        val data = authRequest("/api/member/point", mapOf("c" to "items")).optJSONArray("data") ?: return emptyList()
        return buildList {
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                add(RedeemItem(item.optInt("id"), item.optString("name"), item.optInt("cost"), item.optInt("stock")))
            }
        }
    }

    suspend fun reportPost(id: Long, reason: String?) {
        val params = hashMapOf("c" to "report", "id" to id.toString())
        reason?.let { params["reason"] = it }
        authRequest("/api/member/post", params, form = true)
    }

    /**
     * Like, unlike and delete share postAction, which differs only in the command sent.
     */
    suspend fun unlikePost(postId: Long) = postAction("unlike", postId)

    suspend fun uploadUrl(kind: String): UploadUrl {
        val data = authRequest("/api/member/post", mapOf("c" to "uploadurl", "kind" to kind)).getJSONObject("data")
        // The thumbnail fields are nullable and are null when the server sends them empty or as
        // JSON null.
        return UploadUrl(
            uploadUrl = data.optString("upload_url"),
            objectPath = data.optString("object_path"),
            thumbUploadUrl = data.optNonBlankString("thumb_upload_url"),
            thumbObjectPath = data.optNonBlankString("thumb_path")
        )
    }

    suspend fun checkin(): Int {
        val data = authRequest("/api/member/point", mapOf("c" to "checkin"), form = true).getJSONObject("data")
        return data.optInt("points_balance", 0)
    }

    suspend fun createPost(params: CreatePostParams): CreatePostResult {
        val body = hashMapOf("c" to "create", "weather" to params.weather)
        params.feeling?.let { body["feeling"] = it }
        params.content?.let { body["content"] = it }
        params.photoObject?.let { body["photo"] = it }
        params.videoObject?.let { body["video"] = it }
        params.lat?.let { body["lat"] = it.toString() }
        params.lng?.let { body["lng"] = it.toString() }
        params.locationName?.let { body["loc"] = it }
        // precise is sent only when true; a false value is left out entirely.
        if (params.precise) body["precise"] = "1"
        params.district?.let { body["district"] = it }
        params.visibility?.let { body["visibility"] = it }
        params.weatherChange?.let { body["weather_change"] = it }
        // Phenomena are joined into one comma-separated field, for example ["rain", "wind"]
        // becomes "rain,wind"; an empty list sends nothing.
        if (params.phenomena.isNotEmpty()) body["phenomena"] = params.phenomena.joinToString(",")
        body["plat"] = "android"
        params.textConf?.let { body["text_conf"] = it.toString() }
        params.textCat?.let { body["text_cat"] = it }
        params.mediaConf?.let { body["media_conf"] = it.toString() }
        params.personConf?.let { body["person_conf"] = it.toString() }
        params.freshConf?.let { body["fresh_conf"] = it.toString() }
        params.shotConf?.let { body["shot_conf"] = it.toString() }
        // qrLink has three states: null omits the field, true sends "1" and false sends "0".
        params.qrLink?.let { body["qr_link"] = if (it) "1" else "0" }
        // mod_ver and plat are always sent, whatever the other fields hold.
        body["mod_ver"] = params.modVer.toString()
        val data = authRequest("/api/member/post", body, form = true).getJSONObject("data")
        return CreatePostResult(data.optLong("post_id"), data.optInt("points_earned", 0), data.optBoolean("points_capped", false), data.optInt("points_balance", 0), data.optBoolean("rejected", false), data.optNonBlankString("reject_reason"))
    }

    suspend fun deletePost(postId: Long) = postAction("delete", postId)

    suspend fun deviceRegister(token: String): Boolean {
        val data = authRequest("/api/member/device", mapOf("c" to "register", "token" to token, "platform" to "android"), form = true).getJSONObject("data")
        return data.optBoolean("registered", false)
    }

    suspend fun unregisterDevice(token: String) {
        authRequest("/api/member/device", mapOf("c" to "unregister", "token" to token), form = true)
    }

    suspend fun likePost(postId: Long) = postAction("like", postId)

    suspend fun mapPosts(): MapData {
        val params = hashMapOf("c" to "map", "v" to "1")
        // Location fields are added only when LocationCache has a snapshot; with none, the map
        // request carries just "c" and "v".
        LocationCache.getSnapshot()?.let { snapshot ->
            snapshot.county?.let { params["loc"] = it }
            snapshot.district?.let { params["district"] = it }
            // Latitude and longitude are sent only as a pair and are rounded to three decimals
            // with Locale.US, so 25.03365 becomes "25.034" with a dot even on locales that use a
            // comma.
            snapshot.lat?.let { lat -> snapshot.lng?.let { lng -> params["lat"] = String.format(Locale.US, "%.3f", lat); params["lng"] = String.format(Locale.US, "%.3f", lng) } }
            params["loc_at"] = snapshot.atSec.toString()
        }
        val data = publicRequest("/api/posts", params).getJSONObject("data")
        val noticeMap = data.parseNotice("notice_map")
        val noticeCompose = data.parseNotice("notice_compose")
        val modWords = data.optJSONObject("mod_words")
        // Without a "posts" array the notices and moderation words are still returned, alongside
        // an empty post list.
        val posts = data.optJSONArray("posts") ?: return MapData(emptyList(), noticeMap, noticeCompose, modWords)
        val items = buildList {
            for (i in 0 until posts.length()) {
                val post = posts.getJSONObject(i)
                add(
                    MapPost(
                    post.optLong("id"),
                    post.optDouble("lat"),
                    post.optDouble("lng"),
                    WeatherIconMapper2.instance.getIconNameAt(post.optInt("weather", 0)),
                    post.optInt("media", 0),
                    post.optNonBlankString("txt"),
                    post.optInt("like", 0),
                    post.optLong("time"),
                    post.optNonBlankString("photo_url").resolveMediaUrl(),
                    post.optNonBlankString("video_url").resolveMediaUrl(),
                    post.optNonBlankString("lt"),
                    post.optNonBlankString("dt"),
                    post.optNonBlankString("name"),
                    post.optInt("level", 1),
                    post.optInt("hide", 0) == 1,
                    post.optNonBlankString("no"),
                    post.optNonBlankString("code")
                )
            )
            }
        }
        return MapData(items, noticeMap, noticeCompose, modWords)
    }

    suspend fun memberDelete(): Boolean {
        val data = authRequest("/api/member/account", mapOf("c" to "delete"), form = true).getJSONObject("data")
        // Defaults to true, so a reply without a "deleted" key counts as a successful deletion.
        return data.optBoolean("deleted", true)
    }

    private suspend fun publicRequest(path: String, params: Map<String, String>): JSONObject {
        return withContext(Dispatchers.IO) {
            executeRequest(path, params, null, false, null)
        }
    }

    private suspend fun authRequest(path: String, params: Map<String, String> = emptyMap(), form: Boolean = false): JSONObject {
        return withContext(Dispatchers.IO) {
            // The ID token is requested without forcing, while the App Check token is requested
            // with force = true on every authenticated call.
            val idToken = FirebaseAuthHelper.getIdToken(force = false)
            val appCheckToken = FirebaseAuthHelper.getAppCheckToken(force = true)
            executeRequest(path, params, idToken, form, appCheckToken)
        }
    }

    private suspend fun executeRequest(
        path: String,
        params: Map<String, String>,
        idToken: String?,
        form: Boolean,
        appCheckToken: String?
    ): JSONObject {
        // Each header is added only when its token is non-null, so a missing token sends the
        // request without that header.
        val request = Request.Builder().apply {
            idToken?.let { header("Authorization", "Bearer $it") }
            appCheckToken?.let { header("X-Firebase-AppCheck", it) }
            // An invalid header value only drops the client header
            try {
                // OkHttp's header() throws IllegalArgumentException on characters it does not
                // allow in header values, which is what the empty catch absorbs.
                header("X-Client", userAgent)
            } catch (e: Exception) {
            }
        }
        if (form) {
            // For form requests the parameters go only into the POST body; the URL is passed
            // through ProManager.appendProParam before use.
            request.url(ProManager.appendProParam((baseUrl + path).toHttpUrl().newBuilder().build().toString())).post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
        } else {
            // For GET requests each parameter is added as a URL-encoded query parameter before the
            // same ProManager step.
            request.url(ProManager.appendProParam((baseUrl + path).toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build().toString())).get()
        }
        val call = httpClient.newCall(request.build())
        // Bridges OkHttp's callback API to a suspend call; cancelling the coroutine cancels the
        // HTTP call as well.
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            // Enqueues the call through Firebase Performance's OkHttp wrapper, so it runs
            // asynchronously and is recorded for performance monitoring.
            FirebasePerfOkHttpClient.enqueue(call, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("ReportApi", "API 網路錯誤 path=$path", e)
                    // Transport failures become ApiException with status 0, which sets them apart
                    // from HTTP error codes.
                    cont.resumeWithException(ApiException(0, "網路連線失敗，請確認網路後再試"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // response.use closes the body even if reading it fails, and runCatching
                    // passes any ApiException from parseResponse to the caller as a failure.
                    cont.resumeWith(runCatching { parseResponse(response.code, response.use { it.body?.string().orEmpty() }) })
                }
            })
        }
    }

    private fun parseResponse(status: Int, body: String): JSONObject {
        val obj = try {
            JSONObject(body)
        } catch (e: Exception) {
            // Only the first 200 characters of a non-JSON body are logged.
            Log.w("ReportApi", "API 回應非 JSON status=$status body=${body.take(200)}")
            throw ApiException(status, "回應格式錯誤")
        }
        // A missing "ok" counts as false, so any JSON reply without "ok": true is treated as an
        // error, whatever its HTTP status.
        if (!obj.optBoolean("ok", false)) {
            var error = obj.optString("error", "server error")
            Log.w("ReportApi", "API 錯誤 status=$status error=$error")
            // A 403 whose error text contains "app check" gets a user-facing message in place of
            // the raw server text.
            if (status == 403 && error.contains("app check")) {
                error = "安全驗證失敗，請更新至最新版官方 App"
            }
            throw ApiException(status, error)
        }
        return obj
    }
    /**
     * Returns null when the notice object is missing or its "txt" is empty; the link stays
     * optional.
     */
    private fun JSONObject.parseNotice(key: String): MapNotice? = optJSONObject(key)?.let { notice -> notice.optString("txt", "").takeIf { it.isNotEmpty() }?.let { MapNotice(it, notice.optNonBlankString("url")) } }
    private fun parseMember(data: JSONObject): MemberProfile {
        return MemberProfile(
            uid = data.optString("uid"),
            email = data.optNonBlankString("email"),
            nickname = data.optString("nickname", ""),
            memberNo = data.optNonBlankString("member_no"),
            avatarUrl = data.optNonBlankString("avatar_url").resolveMediaUrl(),
            bio = data.optNonBlankString("bio"),
            pointsBalance = data.optInt("points_balance", 0),
            showOnMap = data.optInt("show_on_map", 1) != 0,
            bound = data.optBoolean("bound", false),
            tosAgreed = data.optInt("tos_agreed", 0) != 0,
            level = data.optInt("level", 1),
            emailVerified = data.optBoolean("email_verified", false)
        )
    }
    /**
     * Empty entries are dropped and a missing array gives an empty list.
     */
    private fun JSONObject.parseStringList(key: String): List<String> = optJSONArray(key)?.let { arr -> buildList { for (i in 0 until arr.length()) arr.optString(i, "").takeIf { it.isNotEmpty() }?.let { add(it) } } } ?: emptyList()
    /**
     * The isNull check comes first because org.json's optString returns the text "null" for a JSON
     * null. Only empty strings become null here; whitespace-only values are kept.
     */
    private fun JSONObject.optNonBlankString(key: String): String? = if (isNull(key)) null else optString(key, "").takeIf { it.isNotEmpty() }
    /**
     * Empty or null input gives null, and any value containing "http" is used as it stands.
     * Anything else is treated as a path under the media host.
     */
    private fun String?.resolveMediaUrl(): String? = when { this.isNullOrEmpty() -> null; contains("http") -> this; else -> "https://media.reports.example/${this.decodeIfPrefixed()}" }
    /**
     * Only paths starting with '1' are transformed, after that first character is dropped. This
     * call is only reached from resolveMediaUrl after its empty check, because first() throws on
     * an empty string.
     */
    private fun String.decodeIfPrefixed(): String = if (first() == '1') this.substring(1).substituteChars("wK7qGm2ZxV9nBt4L") else this
    private fun String.substituteChars(key: String): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789/_-."
        // Characters outside the 66-character alphabet are copied unchanged. Each other character
        // is shifted backwards in the alphabet by the index of the key character at position i mod
        // the key length, plus i, wrapping modulo 66.
        return buildString(this.length) { this@substituteChars.forEachIndexed { i, ch -> val idx = alphabet.indexOf(ch); if (idx < 0) append(ch) else { val ki = alphabet.indexOf(key[i % key.length]).coerceAtLeast(0); append(alphabet[(idx - ((ki + i) % 66) % 66 + 66) % 66]) } } }
    }

    private suspend fun postAction(action: String, postId: Long) {
        // Sends the action and post id as a POST form and ignores the reply beyond parseResponse's
        // error check.
        authRequest("/api/member/post", mapOf("c" to action, "id" to postId.toString()), form = true)
    }

    private fun buildUserAgent(): String {
        val joined = "android; " + valueOrPlaceholder { appVersion() } + "(" + valueOrPlaceholder { buildCode() } + "); Android " +
            valueOrPlaceholder { osRelease() } + "; " + valueOrPlaceholder { deviceModel() }
        // Keeps only printable ASCII (0x20 to 0x7e) so the value is accepted as a header value,
        // then caps it at 120 characters. If nothing printable is left, it falls back to
        // "android".
        return joined.filter { it.code in 0x20..0x7e }.take(120).ifBlank { "android" }
    }

    private fun valueOrPlaceholder(block: () -> String?): String {
        return try {
            // Null, blank or throwing lookups all become "?", so one bad Build field never stops
            // the header from being built.
            block()?.takeIf { it.isNotBlank() } ?: "?"
        } catch (e: Throwable) {
            "?"
        }
    }

    private fun appVersion(): String = "3.1.00"

    private fun buildCode(): String = "122"

    private fun osRelease(): String? = Build.VERSION.RELEASE

    private fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    private fun createHttpClient(): OkHttpClient {
        // Starts from the shared RetrofitClient's client so that newBuilder reuses its connection
        // pool and interceptors; if that lookup throws, it starts from a fresh default client.
        val base = try { RetrofitClient.getInstance().client } catch (e: Exception) { OkHttpClient() }
        return base.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
