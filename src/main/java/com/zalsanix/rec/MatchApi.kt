/*
 * Wraps a JSON-over-HTTP referee API in one stateless object: each public call builds a URL under
 * DEFAULT_BASE, sends it through request, and maps the reply into plain data classes using opt*
 * defaults, so a missing field never throws. discover, discoverAll, verify, fetchMatchups and
 * fetchScoreEvents catch every Throwable and report failure as ok=false, an empty list or null.
 * fetch instead lets IOException and RuntimeException reach the caller. discoverAll falls back to
 * discover when the venue directory is empty or fails and coordinates are known. fetch turns one
 * live matchup into two ScoreData views, one by court side and one by team A/B.
 */
package com.zalsanix.rec

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// 获取系统比分 + 发现附近/全网比赛 + 口令校验 + 得分事件
object MatchApi {

    /**
     * Every endpoint path is appended to this with a leading slash, so it must not end with one.
     */
    val DEFAULT_BASE: String get() = Servers.at("https://scores.example/referee/api")

    /** 附近发现：坐标 → 候选比赛（含场地）。容错：任何网络/解析异常返回 ok=false + error，绝不抛进调用方。 */
    fun discover(lat: Double, lng: Double): Discover {
        // The early return inside try exits with the failure Discover directly; the catch only
        // sees exceptions from request or parsing.
        return try {
            val j = request(
                "$DEFAULT_BASE/discover",
                method = "POST",
                body = JSONObject().put("lat", lat).put("lng", lng),
            )
            if (!j.optBoolean("ok", false)) {
                return Discover(ok = false, error = j.optString("error", "定位失败，请到球馆内再试"))
            }
            // When the venue object is absent, venueId falls to 0, every distanceM is null and
            // venueCount is 0, yet ok stays true.
            val venue = j.optJSONObject("venue")
            val tArr = j.optJSONArray("tournaments") ?: JSONArray()
            // Non-object entries are dropped here, and entries whose id is missing or blank are
            // dropped by the trailing filter.
            val list = (0 until tArr.length()).mapNotNull { i ->
                val o = tArr.optJSONObject(i) ?: return@mapNotNull null
                val courts = mutableListOf<Int>()
                val cArr = o.optJSONArray("courts") ?: JSONArray()
                // Non-numeric entries read as 0 and are removed with zeros by the filter below,
                // e.g. [3,"x",0,5] gives [3,5].
                for (k in 0 until cArr.length()) courts.add(cArr.optInt(k, 0))
                // All tournaments share the single venue's id and distance, because this endpoint
                // returns one venue for the whole list.
                FoundMatch(
                    id = o.optString("id", ""),
                    name = o.optString("name", "未命名比赛"),
                    status = o.optString("status", ""),
                    venueName = o.optString("venue_name", ""),
                    courts = courts.filter { it > 0 },
                    matchCount = o.optInt("match_count", 0),
                    venueId = venue?.optLong("id", 0L) ?: 0L,
                    distanceM = if (venue != null && venue.has("dist_m")) venue.optInt("dist_m", 0) else null,
                )
            }.filter { it.id.isNotBlank() }
            // Ongoing matches come first, then larger match_count; e.g. a pending match with 10
            // games sorts after an ongoing one with 2.
            Discover(
                ok = true,
                venueId = venue?.optLong("id", 0L) ?: 0L,
                venueName = venue?.optString("name", "") ?: "",
                matches = list.sortedWith(compareByDescending<FoundMatch> { it.status == "ongoing" }
                    .thenByDescending { it.matchCount }),
                venueCount = if (venue != null) 1 else 0,
                via = "near",
            )
        } catch (t: Throwable) {
            Discover(ok = false, error = "连不上 124：${t.message ?: "网络异常"}")
        }
    }

    /** 全网未完赛（进行中+待开始）比赛目录，按场馆聚合，经全网接口 /venues(having=1)，有坐标时带上坐标。
     *  目录为空或出错时，有坐标则退回附近发现 /discover。任何异常绝不抛出（降级 ok=false）。 */
    fun discoverAll(lat: Double?, lng: Double?): Discover {
        // Makes one directory GET plus one sequential GET per venue, so up to 21 blocking
        // requests, each bounded by the timeouts below.
        return try {
            var vUrl = "$DEFAULT_BASE/venues?having=1&limit=20"
            // Coordinates are sent only when both are present, letting the server fill the
            // distance field read below.
            if (lat != null && lng != null) vUrl += "&lat=$lat&lng=$lng"
            val vj = request(vUrl, "GET", null)
            // A reply with ok=false is treated exactly like an empty directory.
            val venues = if (vj.optBoolean("ok", false)) (vj.optJSONArray("venues") ?: JSONArray()) else JSONArray()
            if (venues.length() == 0) {
                // 目录为空 → 有坐标走附近发现兜底，否则直接返回无比赛
                return if (lat != null && lng != null) discover(lat, lng)
                else Discover(ok = false, error = "云端暂时没有进行中比赛，可手输比赛号")
            }
            val vb = mutableListOf<VenueBrief>()
            val all = mutableListOf<FoundMatch>()
            for (i in 0 until venues.length()) {
                val v = venues.optJSONObject(i) ?: continue
                val vid = v.optLong("id", 0L)
                // Venues without a positive id get no request and no VenueBrief, so they are not
                // counted in venueCount.
                if (vid <= 0) continue
                val vname = v.optString("name", "")
                // The has check keeps "unknown" (null) apart from 0, so venues with no distance
                // sort last rather than first.
                val dist = if (v.has("distance")) v.optInt("distance", 0) else null
                val liveCnt = v.optInt("live_count", 0)
                vb.add(VenueBrief(vid, vname, dist, liveCnt))
                // If this request throws, the whole loop aborts into the catch and every match
                // gathered so far is discarded.
                val jj = request(
                    "$DEFAULT_BASE/venue/tournaments?venue_id=$vid&status=ongoing,pending&limit=20",
                    "GET", null,
                )
                // A venue whose tournament query fails still counts in venueCount but adds no
                // matches.
                val tArr = if (jj.optBoolean("ok", false)) (jj.optJSONArray("tournaments") ?: JSONArray()) else JSONArray()
                for (k in 0 until tArr.length()) {
                    val o = tArr.optJSONObject(k) ?: continue
                    val courts = mutableListOf<Int>()
                    val cArr = o.optJSONArray("courts") ?: JSONArray()
                    for (c in 0 until cArr.length()) courts.add(cArr.optInt(c, 0))
                    all.add(FoundMatch(
                        id = o.optString("id", ""),
                        name = o.optString("name", "未命名比赛"),
                        status = o.optString("status", ""),
                        venueName = o.optString("venue_name", "").ifBlank { vname },
                        courts = courts.filter { it > 0 },
                        matchCount = o.optInt("n_matchup", 0),
                        accessCode = o.optString("access_code", ""),
                        groupName = o.optString("group_name", ""),
                        dateText = o.optString("date_text", ""),
                        createdAt = o.optString("created_at", ""),
                        venueId = vid,
                        distanceM = dist,
                    ))
                }
            }
            // distinctBy keeps the first copy, in directory order. Sorting puts ongoing first,
            // then nearest (null acts as Int.MAX_VALUE), then createdAt descending by string
            // order. E.g. ongoing at 800 m, ongoing with no distance, pending at 100 m keep that
            // order.
            val matches = all.filter { it.id.isNotBlank() }
                .distinctBy { it.id }
                .sortedWith(compareByDescending<FoundMatch> { it.status == "ongoing" }
                    .thenBy { it.distanceM ?: Int.MAX_VALUE }
                    .thenByDescending { it.createdAt })
            // venueId and venueName describe the first directory venue, which need not be the
            // venue of the top sorted match.
            Discover(
                ok = true,
                venueId = vb.firstOrNull()?.id ?: 0L,
                venueName = vb.firstOrNull()?.name ?: "",
                matches = matches,
                venueCount = vb.size,
                via = "multi",
            )
        } catch (t: Throwable) {
            // 目录异常 → 有坐标就走附近发现兜底；没坐标只返回无比赛
            if (lat != null && lng != null) discover(lat, lng)
            else Discover(ok = false, error = "连不上 124：${t.message ?: "网络异常"}")
        }
    }

    /** 验证比赛号+密码 → 场地列表；不对返回 ok=false。任何异常绝不抛出。 */
    fun verify(code: String, pwd: String): Verify {
        return try {
            // Both values are URL-encoded so spaces or & in them cannot break the query.
            val url = "$DEFAULT_BASE/courts?code=${enc(code)}&pwd=${enc(pwd)}"
            val j = request(url, "GET", null)
            if (!j.optBoolean("ok", false)) {
                return Verify(ok = false, error = j.optString("error", "比赛号或密码不对"))
            }
            val t = j.optJSONObject("tournament")
            val cArr = j.optJSONArray("courts") ?: JSONArray()
            // Non-numeric and non-positive court numbers are dropped.
            val courts = (0 until cArr.length()).map { cArr.optInt(it, 0) }.filter { it > 0 }
            // A missing tournament object still yields ok=true, with zero venueId and empty names.
            Verify(
                ok = true, courts = courts,
                venueId = t?.optLong("venue_id", 0L) ?: 0L,
                venueName = t?.optString("venue_name", "") ?: "",
                title = t?.optString("name", "") ?: "",
            )
        } catch (t: Throwable) {
            Verify(ok = false, error = "连不上 124：${t.message ?: "网络异常"}")
        }
    }

    /**
     * Built only by discoverAll; distanceM is null when the directory gave no distance.
     */
    data class VenueBrief(val id: Long, val name: String, val distanceM: Int?, val liveCount: Int)
    /**
     * When ok is false only error carries meaning; the other fields keep their defaults.
     */
    data class Verify(
        val ok: Boolean,
        val error: String = "", val courts: List<Int> = emptyList(),
        val venueId: Long = 0, val venueName: String = "", val title: String = "",
    )

    /**
     * Unlike the other lookups, failures surface to the caller: I/O problems as IOException,
     * ok=false as RuntimeException carrying the server text, and a reply with neither matchup nor
     * data as null.
     */
    @Throws(IOException::class)
    fun fetch(code: String, court: Int, pwd: String): Snapshot? {
        val j = request(
            "$DEFAULT_BASE/current-matchup?code=${enc(code)}&court=$court&pwd=${enc(pwd)}",
            "GET", null,
        )
        if (!j.optBoolean("ok", false)) {
            val err = j.optString("error", "取比分失败（比赛号或密码不对）")
            throw RuntimeException(err)
        }
        // 优先取 matchup 对象，没有再取 data
        val m = j.optJSONObject("matchup") ?: j.optJSONObject("data") ?: return null

        /**
         * Prefers the explicit side name; otherwise sideName maps the left_team letter to the A or
         * B team name.
         */
        val leftTeam = m.optString("left_team_name").ifBlank { sideName(m, m.optString("left_team"), true) }
        val rightTeam = m.optString("right_team_name").ifBlank { sideName(m, m.optString("right_team"), false) }
        val pos = m.optJSONObject("positions")
        /**
         * Names are listed court-left then court-right for the left side, and the reverse for the
         * right side, before joining with "/". Blank and placeholder names are removed.
         */
        val lPlayers = listOf(
            nameOf(pos, "left_court_left_player"), nameOf(pos, "left_court_right_player"),
        ).filter { it.isNotBlank() }
        val rPlayers = listOf(
            nameOf(pos, "right_court_right_player"), nameOf(pos, "right_court_left_player"),
        ).filter { it.isNotBlank() }
        val sObj = m.optJSONObject("server")
        val serverId = if (sObj != null) sObj.optString("id").ifBlank { m.optString("server_id") }
            else m.optString("server_id")
        val lIds = listOf(idOf(pos, "left_court_left_player"), idOf(pos, "left_court_right_player"))
        val rIds = listOf(idOf(pos, "right_court_right_player"), idOf(pos, "right_court_left_player"))
        /**
         * The server id is compared with the raw position ids, e.g. server "p7" found in rIds
         * gives "right". A blank server id skips matching, so empty position ids can never match.
         */
        val serveSide = if (serverId.isBlank()) "" else when {
            lIds.contains(serverId) -> "left"
            rIds.contains(serverId) -> "right"
            else -> ""
        }
        val war = m.optJSONObject("war")
        /**
         * Uses game_no when positive, otherwise games won plus one: wa=1 and wb=0 give 2, and a
         * missing war object gives 1.
         */
        val setNo = m.optInt("game_no", 0).takeIf { it > 0 }
            ?: ((war?.optInt("wa", 0) ?: 0) + (war?.optInt("wb", 0) ?: 0) + 1)
        /**
         * leftIsA is true when the left side is team A, including when left_team is missing,
         * because the default is "A".
         */
        val leftIsA = m.optString("left_team", "A").equals("A", ignoreCase = true)

        // 左右分
        val score = ScoreBurner.ScoreData(
            leftTeam, lPlayers.joinToString("/"), m.optInt("score_left", 0),
            rightTeam, rPlayers.joinToString("/"), m.optInt("score_right", 0),
            serveSide == "left", serveSide == "right",
        )
        // 按 A/B 队排列的比分
        val lS = m.optInt("score_left", 0); val rS = m.optInt("score_right", 0)
        /**
         * Explicit A/B names win; otherwise they are taken from the side names according to
         * leftIsA.
         */
        val aName = m.optString("team_a_name").ifBlank { if (leftIsA) leftTeam else rightTeam }
        val bName = m.optString("team_b_name").ifBlank { if (leftIsA) rightTeam else leftTeam }
        val aPl = strList(m.optJSONArray("team_a_players"))
        val bPl = strList(m.optJSONArray("team_b_players"))
        /**
         * Explicit A/B player arrays win; empty ones fall back to the side lists already filtered
         * above.
         */
        val abPlayersA = aPl.ifEmpty { if (leftIsA) lPlayers else rPlayers }
        val abPlayersB = bPl.ifEmpty { if (leftIsA) rPlayers else lPlayers }
        /**
         * Turns the court side into a team letter, e.g. leftIsA with the right side serving gives
         * "B".
         */
        val abServing = when {
            serveSide == "left" -> if (leftIsA) "A" else "B"
            serveSide == "right" -> if (leftIsA) "B" else "A"
            else -> ""
        }
        /**
         * With left_team "B", score_left 15 and score_right 12, leftIsA is false, so A shows 12
         * and B shows 15.
         */
        val abScore = ScoreBurner.ScoreData(
            aName, abPlayersA.joinToString("/"), if (leftIsA) lS else rS,
            bName, abPlayersB.joinToString("/"), if (leftIsA) rS else lS,
            abServing == "A", abServing == "B",
        )

        /**
         * A target of zero or below falls back to 21.
         */
        val tgtRaw = m.optInt("target_score", 21)
        return Snapshot(
            score, abScore,
            status = m.optString("status", ""),
            matchNo = m.optInt("match_no", 0),
            gameNo = setNo,
            matchupId = m.optString("id", ""),
            tournamentId = m.optString("tournament_id", ""),
            title = m.optString("tournament_name", ""),
            serveSide = serveSide,
            leftTeam = m.optString("left_team", ""),
            targetScore = if (tgtRaw <= 0) 21 else tgtRaw,
            winBy2 = m.optBoolean("win_by_2", true),
        )
    }

    /**
     * score is ordered by court side and abScore by team A/B; both come from the same matchup.
     */
    data class Snapshot(
        val score: ScoreBurner.ScoreData,
        val abScore: ScoreBurner.ScoreData = ScoreBurner.ScoreData(),
        val status: String = "",
        val matchNo: Int = 0,
        val gameNo: Int = 0,
        val matchupId: String = "",
        val tournamentId: String = "",
        val title: String = "",        // 比赛名
        val serveSide: String = "",    // 发球权：left / right，未知为空
        val leftTeam: String = "",     // 左场是 A 还是 B
        val targetScore: Int = 21,     // 目标分
        val winBy2: Boolean = true,    // 是否净胜 2 分
    )

    /**
     * One tournament entry from either discovery path; discover leaves accessCode, groupName,
     * dateText and createdAt empty.
     */
    data class FoundMatch(
        val id: String, val name: String, val status: String,
        val venueName: String, val courts: List<Int>, val matchCount: Int,
        val accessCode: String = "", val groupName: String = "",
        val dateText: String = "", val createdAt: String = "",
        val venueId: Long = 0, val distanceM: Int? = null,
    ) {
        /**
         * Entries without an access code, including every discover result, expose their id as the
         * code.
         */
        val code: String get() = accessCode.ifBlank { id }
        /**
         * Any status other than "ongoing" shows as 待开始. E.g. ongoing, code 8812, no group, courts
         * [1,3], 6 games, name X gives "进行中 · 8812 · 1号场、3号场 · 6局 · X".
         */
        val label: String get() {
            val st = if (status == "ongoing") "进行中" else "待开始"
            var s = "$st · $code"
            if (groupName.isNotBlank()) s += " · $groupName"
            if (courts.isNotEmpty()) s += " · " + courts.joinToString("、") { "${it}号场" }
            s += " · ${matchCount}局 · $name"
            return s
        }
    }

    /**
     * via is "near" for discover and "multi" for discoverAll; venueCount is 0 or 1 on the near
     * path.
     */
    data class Discover(
        val ok: Boolean, val error: String = "",
        val venueId: Long = 0, val venueName: String = "",
        val matches: List<FoundMatch> = emptyList(),
        val venueCount: Int = 0, val via: String = "",
    )

    /** id 超过 7 位时只取末 7 位。 */
    fun mid7(id: String): String = if (id.length > 7) id.takeLast(7) else id

    /** 某场地的对阵列表，按场次升序；参数无效或任何异常返回空列表，绝不抛出。 */
    fun fetchMatchups(code: String, court: Int): List<MatchupBrief> {
        // Invalid arguments return at once, without a network call.
        if (code.isBlank() || court <= 0) return emptyList()
        return try {
            val j = request("$DEFAULT_BASE/matchups?code=${enc(code)}&court=$court", "GET", null)
            if (!j.optBoolean("ok", false)) return emptyList()
            val arr = j.optJSONArray("matchups") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // The isNull check maps both a missing winner and an explicit JSON null to "".
                // Entries without match_no read as 0 and sort first.
                MatchupBrief(
                    matchNo = o.optInt("match_no", 0),
                    status = o.optString("status", ""),
                    scoreA = o.optInt("score_a", 0),
                    scoreB = o.optInt("score_b", 0),
                    teamAName = o.optString("team_a_name", ""),
                    teamBName = o.optString("team_b_name", ""),
                    teamAPlayers = strList(o.optJSONArray("team_a_players")),
                    teamBPlayers = strList(o.optJSONArray("team_b_players")),
                    entered = o.optBoolean("entered", false),
                    matchupId = o.optString("id", ""),
                    endedAt = o.optString("ended_at", ""),
                    winner = if (o.isNull("winner")) "" else o.optString("winner", ""),
                )
            }.sortedBy { it.matchNo }
        } catch (t: Throwable) {
            emptyList()
        }
    }

    data class MatchupBrief(
        val matchNo: Int = 0, val status: String = "", val scoreA: Int = 0, val scoreB: Int = 0,
        val teamAName: String = "", val teamBName: String = "",
        val teamAPlayers: List<String> = emptyList(), val teamBPlayers: List<String> = emptyList(),
        val entered: Boolean = false, val matchupId: String = "",
        /** 该局结束时间。 */
        val endedAt: String = "",
        /** 该局胜方，未知为空。 */
        val winner: String = "",
    )

    /** 该对阵的得分事件列表；失败返回 null，绝不抛出。 */
    fun fetchScoreEvents(matchupId: String): JSONArray? {
        /**
         * A blank id returns null without a request.
         */
        if (matchupId.isBlank()) return null
        return try {
            // The ok flag is not checked here; any reply lacking an events array also yields null.
            request(
                "$DEFAULT_BASE/video/score_events?matchup_id=${enc(matchupId)}",
                "GET", null,
            ).optJSONArray("events")
        } catch (t: Throwable) {
            null
        }
    }

    /** JSON 字符串数组 → List<String>（容错 null 与空白项）。 */
    private fun strList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val s = arr.optString(i, "").trim()
            if (s.isBlank()) null else s
        }
    }

    /**
     * Only an exact "A" selects team A, and any other value selects B. If that name is blank, the
     * side position decides instead, e.g. a left side with an empty letter tries team_b_name, then
     * team_a_name.
     */
    private fun sideName(m: JSONObject, side: String, left: Boolean): String {
        val fromAB = if (side == "A") m.optString("team_a_name") else m.optString("team_b_name")
        return fromAB.ifBlank { if (left) m.optString("team_a_name") else m.optString("team_b_name") }
    }
    /**
     * A position holds either an object with a name or a bare value; a lone "—" placeholder counts
     * as empty.
     */
    private fun nameOf(pos: JSONObject?, key: String): String {
        val v = pos?.opt(key) ?: return ""
        val s = (if (v is JSONObject) v.optString("name") else v.toString()).trim()
        return if (s == "—") "" else s
    }
    /**
     * Accepts the same two shapes as nameOf, but the result is not trimmed.
     */
    private fun idOf(pos: JSONObject?, key: String): String {
        val v = pos?.opt(key) ?: return ""
        return if (v is JSONObject) v.optString("id") else v.toString()
    }

    @Throws(IOException::class)
    private fun request(url: String, method: String, body: JSONObject?): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        // Redirects are followed, so the final response is the one read below.
        conn.instanceFollowRedirects = true
        conn.requestMethod = method
        conn.setRequestProperty("Cache-Control", "no-cache")
        // Only calls that pass a body (discover's POST) write output; GET calls send none.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        try {
            // 正常流读取失败时改读错误流
            val text = try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            // An empty body from either stream becomes an exception naming the HTTP status.
            if (text.isBlank()) {
                throw RuntimeException("连接失败 HTTP ${conn.responseCode}")
            } else {
                // 非 JSON 响应转成可读的连接错误
                return try {
                    // A non-JSON body, such as an HTML error page, becomes the same status
                    // exception instead of a JSON parse error.
                    JSONObject(text)
                } catch (t: Throwable) {
                    throw RuntimeException("连接失败 HTTP ${conn.responseCode}")
                }
            }
        } finally {
            // Runs on both return and throw once the try is entered, releasing the connection.
            conn.disconnect()
        }
    }

    /**
     * UTF-8 is always available, so in practice this exception never occurs.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Both timeouts are in milliseconds and apply to every request, per connection.
     */
    private const val CONNECT_TIMEOUT = 5000
    private const val READ_TIMEOUT = 8000
}
