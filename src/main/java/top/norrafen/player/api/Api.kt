/*
 * Exposes the app's HTTP backend as a singleton of blocking OkHttp calls, so every method must run
 * off Android's main thread. Each public method builds a request against baseUrl and executes it
 * synchronously. Non-200 responses are turned into ApiException by exceptionOf, and IOExceptions
 * become ApiException with code 0. TokenStore is the state shared between calls: authenticated
 * requests read the bearer token from it, the calls that require a token clear it on 401, and
 * successful responses write the session, profile or credit balance back into it. Online-song
 * lyrics are converted into line-level and word-level LRC text by buildLrc and stamp.
 */
package top.norrafen.player.api

import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import top.norrafen.player.tr
import top.norrafen.player.trf

object Api {
    /**
     * Prefix for every endpoint path below. Because it is a var, reassigning it redirects all
     * later calls. download takes absolute URLs and does not use it.
     */
    var baseUrl = "https://api.example"
    /**
     * A single client serves every call. Connecting may take 15 s, but writing may take 300 s and
     * reading 600 s. This leaves room for the multipart audio upload in extract and for responses
     * the server is slow to produce.
     */
    private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .build()

    /** 将 HTTP 错误响应体转成 ApiException（含额度/扣费错误的结构化字段）。 */
    private fun exceptionOf(body: String?, code: Int): ApiException {
        // Example: a 402 response with body {"detail":{"message":"Not
        // enough","required_cost":5,"credits":3}} updates the cached balance to 3 and yields
        // ApiException(402, "Not enough", 5, 0.0, 3). A plain string detail becomes just the
        // message.
        if (!body.isNullOrEmpty()) {
            try {
                // JSONObject throws on a body that is not JSON. The empty catch swallows that, so
                // such bodies fall through to the truncated raw text below.
                val detail = JSONObject(body).opt("detail")
                when (detail) {
                    is JSONObject -> {
                        // -1 marks an absent credits field. In that case the cached balance is
                        // left alone, but -1 is still passed into the exception.
                        val credits = detail.optInt("credits", -1)
                        if (credits >= 0) TokenStore.credits = credits
                        return ApiException(
                            code,
                            detail.optString("message", detail.toString()),
                            detail.optInt("required_cost", 0),
                            detail.optDouble("duration_seconds", 0.0),
                            credits
                        )
                    }
                    is String -> if (detail.isNotEmpty())
                        return ApiException(code, detail)
                }
            } catch (e: Exception) {}
            // Reached for non-JSON bodies, for a missing or empty detail, and for a detail of any
            // other type. Only the first 200 characters of the body are kept as the message.
            return ApiException(code, body.take(200))
        }
        // A null or empty body leaves only the status code, for example "HTTP 503".
        return ApiException(code, "HTTP $code")
    }

    /**
     * fallbackName fills username when the response omits it. login passes the name the user
     * typed, and the other callers get the currently cached name.
     */
    private fun userInfo(u: JSONObject, fallbackName: String = TokenStore.username): UserInfo = UserInfo(
        id = u.optInt("id", 0),
        username = u.optString("username", fallbackName),
        credits = u.optInt("credits", 0),
        role = u.optString("role", "user"),
        googleLinked = u.optBoolean("google_linked", false),
        googleEmail = u.optString("google_email", ""),
        billingId = u.optString("billing_id", ""),
    )

    /**
     * Copies each profile field into TokenStore without touching the token. me uses this, whereas
     * the sign-in paths store the token and profile together through saveSession.
     */
    private fun updateCachedUser(info: UserInfo) {
        TokenStore.userId = info.id
        TokenStore.username = info.username
        TokenStore.credits = info.credits
        TokenStore.role = info.role
        TokenStore.googleLinked = info.googleLinked
        TokenStore.googleEmail = info.googleEmail
        TokenStore.billingId = info.billingId
    }

    /** 登录成功后返回 token，并持久化到 TokenStore。 */
    fun login(username: String, password: String): String {
        // Credentials go as a JSON body with no Authorization header, so this call works with an
        // empty TokenStore.
        val json = JSONObject().put("username", username).put("password", password)
        val req = Request.Builder()
            .url("$baseUrl/api/login")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val data = JSONObject(body ?: "{}")
                val token = data.optString("token")
                // Both the token and the user object must be present before anything is saved.
                // Otherwise an ApiException with code 0 is thrown and the stored session stays as
                // it was.
                if (token.isEmpty()) throw ApiException(0, tr("服务器未返回登录凭证", "Server did not return a login token"))
                val u = data.optJSONObject("user") ?: throw ApiException(0, tr("服务器未返回用户信息", "Server did not return user information"))
                TokenStore.saveSession(token, userInfo(u, username))
                return token
            }
        } catch (e: IOException) {
            // Connection failures and timeouts surface as code 0, which callers can tell apart
            // from HTTP statuses and the local 401 guards.
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** Google 登录。 */
    fun googleLogin(idToken: String, nonce: String): UserInfo =
        googleAuth("/api/v1/auth/google", idToken, nonce)

    /** 当前已登录账户绑定 Google。 */
    fun bindGoogle(idToken: String, nonce: String): UserInfo =
        googleAuth("/api/v1/auth/google/bind", idToken, nonce)

    /**
     * Shared by googleLogin and bindGoogle, which differ only in path. Both replace the stored
     * session with whatever token and user the server returns.
     */
    private fun googleAuth(path: String, idToken: String, nonce: String): UserInfo {
        val json = JSONObject().put("idToken", idToken).put("nonce", nonce)
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
        // The bearer header is added only when a session exists. The bind endpoint depends on it
        // to know which account to link, while a first Google sign-in goes out without it.
        if (TokenStore.token.isNotEmpty())
            req.header("Authorization", "Bearer ${TokenStore.token}")
        try {
            client.newCall(req.build()).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val data = JSONObject(body ?: "{}")
                val token = data.optString("token")
                // The user object is checked before the token, and both failures share one
                // message, so the message does not reveal which part was missing.
                val u = data.optJSONObject("user")
                    ?: throw ApiException(0, tr("服务器未返回完整账号信息", "Server returned incomplete account information"))
                if (token.isEmpty()) throw ApiException(0, tr("服务器未返回完整账号信息", "Server returned incomplete account information"))
                return userInfo(u).also { info -> TokenStore.saveSession(token, info) }
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** 服务端维护的 Google Play 充值商品清单。 */
    fun playProducts(): List<PlayProduct> {
        // Unauthenticated GET, so the product list can load before sign-in.
        val req = Request.Builder().url("$baseUrl/api/v1/billing/play/products").build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                // A missing products array yields an empty list rather than an error.
                val products = JSONObject(body ?: "{}").optJSONArray("products")
                    ?: return emptyList()
                return (0 until products.length()).map { index ->
                    val item = products.getJSONObject(index)
                    // These getters are strict: an item lacking productId or credits throws
                    // JSONException. That aborts the whole list instead of skipping the item.
                    PlayProduct(item.getString("productId"), item.getInt("credits"))
                }
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** Google Play 完成交易后，由服务端复核 purchaseToken 并返回额度。 */
    fun verifyPlayPurchase(productId: String, purchaseToken: String): PlayVerifyResult {
        val token = TokenStore.token
        // Without a token the call fails locally with 401 and never reaches the network. The same
        // guard opens each method that requires a token.
        if (token.isEmpty()) throw ApiException(401, tr("未登录", "Not signed in"))
        val json = JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
        val req = Request.Builder().url("$baseUrl/api/v1/billing/play/verify")
            .header("Authorization", "Bearer $token")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                // The session is cleared here, but execution still continues into exceptionOf. The
                // message therefore comes from the response body, not from the fixed
                // session-expired text used by the other token-requiring calls.
                if (resp.code == 401) { TokenStore.clear() }
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val data = JSONObject(body ?: "{}")
                // If the server omits credits, the cached balance is kept, so the write on the
                // next line leaves it unchanged.
                val credits = data.optInt("credits", TokenStore.credits)
                TokenStore.credits = credits
                return PlayVerifyResult(
                    data.optBoolean("alreadyCredited", false),
                    data.optInt("addedCredits", 0),
                    credits,
                )
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("验单连接失败：%1\$s", "Purchase verification connection failed: %1\$s", e.message))
        }
    }

    /** 已登录用户自己的额度/扣费历史。 */
    fun creditHistory(limit: Int = 100): List<CreditRecord> {
        val token = TokenStore.token
        if (token.isEmpty()) throw ApiException(401, tr("未登录", "Not signed in"))
        // limit is placed into the query string as given, for example ?limit=100 by default.
        val req = Request.Builder()
            .url("$baseUrl/api/v1/credits/history?limit=$limit")
            .header("Authorization", "Bearer $token")
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code == 401) { TokenStore.clear(); throw ApiException(401, tr("登录已失效，请重新登录", "Session expired, please sign in again")) }
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                // A missing records array means no history and returns an empty list.
                val arr = JSONObject(body ?: "{}").optJSONArray("records") ?: return emptyList()
                return (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Absent fields take the opt defaults: 0 for id, delta and balance_after, an
                    // empty string for kind and detail, and 0.0 for created_at.
                    CreditRecord(
                        o.optLong("id"),
                        o.optInt("delta"),
                        o.optInt("balance_after"),
                        o.optString("kind"),
                        o.optString("detail"),
                        o.optDouble("created_at", 0.0)
                    )
                }
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** 查询服务端是否有新版本；连接失败或非 200 时返回 null。 */
    fun appVersion(pkg: String): UpdateInfo? {
        val req = Request.Builder()
            .url("$baseUrl/api/app/version?pkg=$pkg")
            .build()
        // Unlike the other calls, this one never throws for a non-200 status or a connection
        // failure. Both return null, so a failed update check stays silent.
        return try {
            client.newCall(req).execute().use { resp ->
                if (resp.code != 200) return null
                val d = JSONObject(resp.body?.string() ?: "{}")
                // Fields missing from the response become 0 or an empty string rather than making
                // the result null.
                UpdateInfo(
                    versionCode = d.optInt("versionCode", 0),
                    versionName = d.optString("versionName"),
                    notes = d.optString("notes"),
                    url = d.optString("url"),
                )
            }
        } catch (e: IOException) {
            null
        }
    }

    /** 服务端会话校验：成功时刷新本地缓存的用户资料（余额等）；令牌失效时清空并抛 401。 */
    fun me(): UserInfo {
        val token = TokenStore.token
        if (token.isEmpty()) throw ApiException(401, tr("未登录", "Not signed in"))
        val req = Request.Builder()
            .url("$baseUrl/api/me")
            .header("Authorization", "Bearer $token")
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                // A 401 is the only status that wipes the local session. Other errors leave the
                // cached profile in place.
                if (resp.code == 401) {
                    TokenStore.clear()
                    throw ApiException(401, tr("登录已失效，请重新登录", "Session expired, please sign in again"))
                }
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val u = JSONObject(body ?: "{}")
                // The parsed profile refreshes every cached field, including the balance, before
                // it is returned.
                return userInfo(u).also { updateCachedUser(it) }
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** 请求服务端注销当前账号。 */
    fun deleteAccount() {
        val token = TokenStore.token
        if (token.isEmpty()) throw ApiException(401, tr("未登录", "Not signed in"))
        val req = Request.Builder()
            .url("$baseUrl/api/me/delete")
            .header("Authorization", "Bearer $token")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code == 401) {
                    TokenStore.clear()
                    throw ApiException(401, tr("登录已失效，请重新登录", "Session expired, please sign in again"))
                }
                // On success nothing in TokenStore is changed. Callers receive no result and no
                // local sign-out happens here.
                if (resp.code != 200) throw exceptionOf(body, resp.code)
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** 上传本地音频识别歌词，返回逐行与逐字歌词。 */
    fun extract(fileName: String, bytes: ByteArray, mime: String, confirmedCost: Int): ExtractResult {
        val token = TokenStore.token
        if (token.isEmpty()) throw ApiException(401, tr("未登录", "Not signed in"))
        // mime must be a valid media type string. Otherwise toMediaType throws before any request
        // is built. confirmed_cost sends the cost the user already agreed to, so the server can
        // check it against the actual charge.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
            .addFormDataPart("confirmed_cost", confirmedCost.toString())
            .addFormDataPart("isolate_by_user", "1")
            .build()
        val req = Request.Builder()
            .url("$baseUrl/api/v1/lrc/extract")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val respBody = resp.body?.string()
                // An expired session is cleared and reported with the fixed message before any
                // body parsing.
                if (resp.code == 401) { TokenStore.clear(); throw ApiException(401, tr("登录已失效，请重新登录", "Session expired, please sign in again")) }
                if (resp.code != 200) throw exceptionOf(respBody, resp.code)
                val data = JSONObject(respBody ?: "{}")
                val word = data.optString("word")
                // Word-level lyrics are required. A response without them fails even if line-level
                // text is present.
                if (word.isEmpty()) throw ApiException(0, tr("服务器未返回逐字歌词", "Server did not return word-level lyrics"))
                val credits = data.optInt("credits", TokenStore.credits)
                TokenStore.credits = credits
                // If the server omits cost, the confirmed cost is reported instead. Line-level
                // text may be empty.
                return ExtractResult(data.optString("line"), word, data.optInt("cost", confirmedCost), credits)
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("上传/识别失败：%1\$s", "Upload/recognition failed: %1\$s", e.message))
        }
    }

    /** AI 生成封面：成功返回图片字节，并更新余额。 */
    fun generateCover(prompt: String, size: String = "1024*1024"): CoverResult {
        // Image generation requires a session. The default size string is sent as-is in the JSON
        // body.
        val token = TokenStore.token
        if (token.isEmpty()) throw ApiException(401, tr("未登录", "Not signed in"))
        val json = JSONObject().put("prompt", prompt).put("size", size)
        val req = Request.Builder()
            .url("$baseUrl/api/v1/cover/generate")
            .header("Authorization", "Bearer $token")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code == 401) { TokenStore.clear(); throw ApiException(401, tr("登录已失效，请重新登录", "Session expired, please sign in again")) }
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val data = JSONObject(body ?: "{}")
                val b64 = data.optString("image_b64")
                if (b64.isEmpty()) throw ApiException(0, tr("服务器未返回封面", "Server did not return a cover"))
                // Android's Base64.decode throws IllegalArgumentException on malformed input. That
                // exception is not an IOException, so the catch below does not convert it.
                val image = Base64.decode(b64, Base64.DEFAULT)
                val credits = data.optInt("credits", TokenStore.credits)
                TokenStore.credits = credits
                // Unlike extract, a missing cost is reported as 0 here.
                return CoverResult(image, data.optInt("cost", 0), credits)
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("生成封面失败：%1\$s", "Cover generation failed: %1\$s", e.message))
        }
    }

    /** 服务端歌库。 */
    fun onlineSongs(): List<OnlineSong> {
        // The song catalogue is public: no token is read or sent.
        val req = Request.Builder().url("$baseUrl/api/online-songs").build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val arr = JSONObject(body ?: "{}").optJSONArray("songs") ?: return emptyList()
                return (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    OnlineSong(
                            o.optInt("id"),
                            o.optString("track_id"),
                            o.optString("title"),
                            o.optString("artist"),
                            (o.optDouble("duration", 0.0) * 1000).toLong(),
                            o.optString("cover_url"),
                    )
                }
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("连接服务器失败：%1\$s", "Cannot reach server: %1\$s", e.message))
        }
    }

    /** 解析在线歌曲播放地址 + 拼好的 LRC。 */
    fun resolveOnline(id: Int): OnlineTrack {
        // Resolving a track is a POST with an empty JSON object and no Authorization header.
        val req = Request.Builder()
                .url("$baseUrl/api/online-songs/$id/play")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (resp.code != 200) throw exceptionOf(body, resp.code)
                val data = JSONObject(body ?: "{}")
                val url = data.optString("audio_url")
                if (url.isEmpty()) throw ApiException(0, tr("服务器未返回播放地址", "Server did not return a stream URL"))
                val song = data.optJSONObject("song")
                // A null or missing lyrics array yields two empty strings, so the track still
                // plays without lyrics.
                val (plain, word) = buildLrc(data.optJSONArray("lyrics"))
                // The cover URL falls back to an empty string when the response has no song
                // object.
                return OnlineTrack(url, plain, word, song?.optString("cover_url") ?: "")
            }
        } catch (e: IOException) {
            throw ApiException(0, trf("获取播放地址失败：%1\$s", "Failed to get stream URL: %1\$s", e.message))
        }
    }

    /** 下载 URL 的内容字节；失败时返回 null。 */
    fun download(url: String): ByteArray? {
        if (url.isEmpty()) return null
        // The broad catch also covers an unparsable URL rejected by the request builder. Any
        // failure, like any non-200 status, yields null.
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { if (it.code == 200) it.body?.bytes() else null }
        } catch (e: Exception) { null }
    }

    /** 歌词 JSON → (逐行 LRC, 逐字 LRC)：保留句级和字级时间戳。 */
    private fun buildLrc(sentences: JSONArray?): Pair<String, String> {
        // Example: sentence text "Hello world" at startMs 1500, with words "Hello" at 1500 and
        // "world" at 2000. The line output is "[00:01.50]Hello world". The word output is
        // "[00:01.50]Hello [00:02.00]world".
        if (sentences == null) return "" to ""
        val lines = StringBuilder()
        val words = StringBuilder()
        for (i in 0 until sentences.length()) {
            val sentence = sentences.optJSONObject(i) ?: continue
            val text = sentence.optString("text").trim()
            // A sentence with blank text is dropped entirely, including its words, so both outputs
            // stay aligned on the same sentences.
            if (text.isEmpty()) continue
            val sentenceStart = sentence.optLong("startMs")
            lines.append(stamp(sentenceStart)).append(text).append('\n')

            // A sentence without a words array still gets its line entry but adds nothing to the
            // word-level output.
            val wordsJson = sentence.optJSONArray("words") ?: continue
            val encoded = StringBuilder()
            for (j in 0 until wordsJson.length()) {
                val word = wordsJson.optJSONObject(j) ?: continue
                val wordText = word.optString("text")
                if (wordText.isEmpty()) continue
                // This is the text after the last timestamp, that is, the previous word. A space
                // is inserted only between two ASCII letters or digits. CJK or punctuation
                // neighbours therefore join without a gap.
                val previous = encoded.toString().substringAfterLast(']')
                if (previous.isNotEmpty() && previous.last().isAsciiWord() &&
                        wordText.first().isAsciiWord()) {
                    encoded.append(' ')
                }
                // A word without startMs inherits its sentence's start time.
                encoded.append(stamp(word.optLong("startMs", sentenceStart))).append(wordText)
            }
            if (encoded.isNotEmpty()) words.append(encoded).append('\n')
        }
        // trim drops the trailing newline left by the last appended sentence.
        return lines.toString().trim() to words.toString().trim()
    }

    /**
     * Only ASCII letters and digits count, so accented or CJK characters never trigger the space.
     */
    private fun Char.isAsciiWord(): Boolean = isLetterOrDigit() && code < 0x80

    private fun stamp(ms: Long): String {
        // Milliseconds are converted to centiseconds. Negative times clamp to zero, rendering as
        // [00:00.00].
        val cs = (ms / 10).toInt().coerceAtLeast(0) // 厘秒
        val m = cs / 6000
        val s = (cs % 6000) / 100
        // Example: 83456 ms gives cs 8345, so m = 1, s = 2345 / 100 = 23 and the remainder is 45,
        // giving [01:23.45]. Locale.ROOT keeps the digits ASCII whatever the device locale. %02d
        // is only a minimum width, so 100 or more minutes print with three digits.
        return "[%02d:%02d.%02d]".format(java.util.Locale.ROOT, m, s, cs % 100)
    }
}
