// Stand-in for the SDK's backend, which can't be had here: a small working server on 127.0.0.1,
// written from RensarixAPIClient's calls and the response classes' fromJson. It keeps giveaways,
// coin drops, balances, claims, pending claims, positions and linked accounts in memory and
// computes every answer from them. The phone code is a sign-in service and so only a plain
// stand-in: a fresh 6-digit code per number, which the caller reads from [codes].
package com.rensarix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.random.Random

class BackendStub(
    var coinsEnabled: Boolean = true,
    var coinName: String = "YayCoin",
    var coinIconURL: String? = null,
) {
    class Giveaway(
        val id: Int,
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val amount: Double = 10.0,
        val description: String = "",
        val rules: String = "",
        val condition: String = "claim",
        val mediaType: String = "image",
        val imageURL: String? = null,
        val startsAt: Date = Date(System.currentTimeMillis() - 3_600_000),
        val expiresAt: Date = Date(System.currentTimeMillis() + 7_200_000),
        var currentEntries: Int = 0,
        val maxEntries: Int = 10,
        val distanceToClaimInFeet: Double = 0.0,
        val claimCostInCoins: Int = 0,
        val giftCardName: String? = null,
        val giftCardPin: String? = null,
    )

    class CoinDrop(
        val id: String,
        val amount: Int,
        val latitude: Double,
        val longitude: Double,
        val expiresAt: Date = Date(System.currentTimeMillis() + 600_000),
        val distanceToClaimInFeet: Double = 0.0,
        val droppedAt: Date = Date(),
    )

    class Claim(
        val id: String,
        var userId: String,
        val giveaway: Giveaway,
        val createdAt: Date = Date(),
        val expiresAt: Date = Date(System.currentTimeMillis() + 30L * 86_400_000),
        var used: Boolean = false,
        var usedAt: Date? = null,
        var reaction: ByteArray? = null,
    )

    class Pending(val id: Int, val userId: String, val giveaway: Giveaway)

    val giveaways = mutableMapOf<Int, Giveaway>()
    val coinDrops = mutableMapOf<String, CoinDrop>()
    val balances = mutableMapOf<String, Int>()
    val claims = mutableListOf<Claim>()
    val pendingClaims = mutableMapOf<Int, Pending>()
    val positions = mutableMapOf<String, Pair<Double, Double>>()
    /** The last code sent to each phone number. */
    val codes = mutableMapOf<String, String>()
    /** Linked phone number, by user id. */
    val links = mutableMapOf<String, String>()
    /** Every request as "METHOD path", with the headers it carried. */
    val requests = mutableListOf<Pair<String, Map<String, String>>>()
    val pageSize = 10

    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseURL: String get() = "http://127.0.0.1:${server.address.port}/v1/"

    fun addGiveaway(giveaway: Giveaway): Giveaway = synchronized(this) { giveaway.also { giveaways[it.id] = it } }
    fun addCoinDrop(drop: CoinDrop): CoinDrop = synchronized(this) { drop.also { coinDrops[it.id] = it } }
    fun claimsOf(userId: String): List<Claim> = synchronized(this) { claims.filter { it.userId == userId } }

    fun start(): BackendStub {
        server.createContext("/v1/") { ex ->
            val (status, body) = try {
                synchronized(this) { handle(ex) }
            } catch (e: ApiError) {
                e.status to JSONObject().put("error", e.message)
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private class ApiError(val status: Int, message: String, val reason: String? = null) : Exception(message)

    private fun handle(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path.removePrefix("/v1/")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val headers = ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
        requests.add("${ex.requestMethod} $path" to headers)
        val body = ex.requestBody.readBytes()
        if (headers["x-api-key"].isNullOrEmpty()) throw ApiError(401, "Missing API key.")
        val user = headers["x-user-id"]
        val json = { JSONObject(String(body).ifEmpty { "{}" }) }
        val seg = path.split("/")
        val ids = seg.mapIndexed { i, it -> if (it.all(Char::isDigit) || i == 1 && seg[0] == "coin_drop_locations") "*" else it }
        val route = "${ex.requestMethod} " + ids.joinToString("/")
        return 200 to when (route) {
            "GET map/giveaways" -> mapGiveaways(query, user)
            "GET giveaways/*" -> JSONObject()
                .put("giveaway", giveawayJson(giveaway(seg[1]), user))
                .put("coin_balance", balances[user] ?: 0)
            "POST giveaways/*/claim" -> claimResponse(makeClaim(needUser(user), giveaway(seg[1])))
            "POST giveaways/*/pending_claim" -> {
                val g = giveaway(seg[1])
                refusal(g, needUser(user))?.let { throw it }
                val pending = Pending(nextId++, user!!, g).also { pendingClaims[it.id] = it }
                JSONObject().put("pending_claim_id", pending.id)
            }
            "DELETE giveaways/pending_claims/*" -> {
                pendingClaims.remove(seg[2].toInt()) ?: throw ApiError(404, "Pending claim not found.")
                JSONObject()
            }
            "POST giveaways/pending_claims/*/claim" -> {
                val pending = pendingClaims[seg[2].toInt()]?.takeIf { it.userId == user }
                    ?: throw ApiError(404, "Pending claim not found.")
                val reaction = multipartField(body, headers["content-type"].orEmpty(), "reaction")
                    ?: throw ApiError(422, "A reaction video is required.")
                val claim = makeClaim(pending.userId, pending.giveaway).also { it.reaction = reaction }
                pendingClaims.remove(pending.id)
                claimResponse(claim)
            }
            "GET giveaway_claims" -> {
                val me = needUser(user)
                val mine = claims.filter { it.userId == me }.reversed()
                val page = query["page"]?.toIntOrNull() ?: 1
                val arr = JSONArray()
                mine.drop((page - 1) * pageSize).take(pageSize).forEach { arr.put(claimJson(it)) }
                JSONObject().put("giveaway_claims", arr).put("current_page", page)
                    .put("total_pages", maxOf(1, (mine.size + pageSize - 1) / pageSize))
            }
            "GET giveaway_claims/*" -> JSONObject().put("giveaway_claim", claimJson(claim(seg[1], user)))
            "POST giveaway_claims/*/use" -> {
                val claim = claim(seg[1], user)
                claim.used = true
                claim.usedAt = Date()
                JSONObject().put("giveaway_claim", claimJson(claim))
            }
            "POST users/position" -> {
                val p = json()
                positions[needUser(user)] = p.getDouble("latitude") to p.getDouble("longitude")
                JSONObject()
            }
            "POST coin_drop_locations/*/claim" -> {
                val drop = coinDrops[seg[1]] ?: throw ApiError(404, "Coin drop not found.")
                if (drop.expiresAt <= Date()) throw ApiError(422, "This coin drop has expired.")
                coinDrops.remove(drop.id)
                val balance = (balances[needUser(user)] ?: 0) + drop.amount
                balances[user!!] = balance
                JSONObject().put("coin_balance", balance)
            }
            "POST account/send_otp" -> {
                needUser(user)
                val phone = json().getString("phone_number")
                codes[phone] = "%06d".format(Random.nextInt(1_000_000))
                JSONObject().put("otp_sent", true)
            }
            "POST account/verify" -> {
                val p = json()
                val phone = p.getString("phone_number")
                if (codes[phone] == null || codes[phone] != p.getString("otp_code")) {
                    throw ApiError(422, "The code is not valid.")
                }
                codes.remove(phone)
                links[needUser(user)] = phone
                // The user's claims move to the account, along with those of earlier users of it.
                val linkedUsers = links.filterValues { it == phone }.keys
                val synced = claims.filter { it.userId in linkedUsers }
                synced.forEach { it.userId = user!! }
                JSONObject().put("linked", true).put("rensarix_user", accountJson(phone))
                    .put("claims_synced", synced.size)
            }
            "GET account/status" -> {
                val phone = links[needUser(user)]
                JSONObject().put("linked", phone != null).put("rensarix_user", phone?.let(::accountJson) ?: JSONObject.NULL)
            }
            "DELETE account/link" -> {
                links.remove(needUser(user)) ?: throw ApiError(404, "No linked account.")
                JSONObject()
            }
            else -> throw ApiError(404, "Not found.")
        }
    }

    private fun needUser(user: String?): String = user ?: throw ApiError(401, "A user is required.")

    private fun giveaway(id: String) = giveaways[id.toInt()] ?: throw ApiError(404, "Giveaway not found.")

    private fun claim(id: String, user: String?) =
        claims.find { it.id == id && it.userId == user } ?: throw ApiError(404, "Claim not found.")

    /** Why [user] may not claim [g]: the status the client maps, the message and the reason code. */
    private fun refusal(g: Giveaway, user: String): ApiError? = when {
        claims.any { it.giveaway === g && it.userId == user } ->
            ApiError(409, "You've already claimed this giveaway.", "already_claimed")
        g.expiresAt <= Date() -> ApiError(422, "This giveaway has expired.", "expired")
        g.currentEntries >= g.maxEntries -> ApiError(422, "This giveaway is full.", "full")
        (balances[user] ?: 0) < g.claimCostInCoins ->
            ApiError(422, "You need ${g.claimCostInCoins} $coinName to claim this.", "not_enough_coins")
        else -> null
    }

    private fun makeClaim(user: String, g: Giveaway): Claim {
        refusal(g, user)?.let { throw it }
        g.currentEntries++
        balances[user] = (balances[user] ?: 0) - g.claimCostInCoins
        return Claim("${nextId++}", user, g).also { claims.add(it) }
    }

    private fun claimResponse(claim: Claim) = JSONObject()
        .put("giveaway_claim", claimJson(claim))
        .put("coin_balance", balances[claim.userId] ?: 0)

    private fun mapGiveaways(q: Map<String, String>, user: String?): JSONObject {
        val lat = q.getValue("latitude").toDouble()
        val lng = q.getValue("longitude").toDouble()
        val latSpan = q.getValue("latitude_delta").toDouble() / 2
        val lngSpan = q.getValue("longitude_delta").toDouble() / 2
        val inside = { la: Double, lo: Double -> abs(la - lat) <= latSpan && abs(lo - lng) <= lngSpan }
        val pins = JSONArray()
        giveaways.values.filter { inside(it.latitude, it.longitude) }.forEach { g ->
            pins.put(giveawayJson(g, null).put("latitude", g.latitude).put("longitude", g.longitude))
        }
        val drops = JSONArray()
        coinDrops.values.filter { inside(it.latitude, it.longitude) }.forEach { d ->
            drops.put(JSONObject().put("id", d.id).put("amount", d.amount).put("dropped_at", iso(d.droppedAt))
                .put("expires_at", iso(d.expiresAt)).put("latitude", d.latitude).put("longitude", d.longitude)
                .put("distance_to_claim_in_feet", d.distanceToClaimInFeet))
        }
        val config = JSONObject().put("yaycoin_enabled", coinsEnabled).put("coin_balance", balances[user] ?: 0)
            .put("coin_name", coinName).put("coin_icon_url", coinIconURL ?: JSONObject.NULL)
        return JSONObject().put("giveaways", pins).put("coin_drops", drops).put("coin_config", config)
    }

    private fun giveawayJson(g: Giveaway, user: String?): JSONObject {
        val refusal = user?.let { refusal(g, it) }
        val reason = refusal?.reason
        return JSONObject().put("id", g.id).put("name", g.name).put("description", g.description)
            .put("amount", g.amount).put("type", g.mediaType).put("condition", g.condition)
            .put("medium_large", g.imageURL ?: JSONObject.NULL)
            .put("starts_at", iso(g.startsAt)).put("expires_at", iso(g.expiresAt))
            .put("current_entries", g.currentEntries).put("maximum_entries", g.maxEntries)
            .put("location", JSONObject().put("id", "loc-${g.id}").put("latitude", "${g.latitude}")
                .put("longitude", "${g.longitude}").put("country", "US").put("postal_code", "30303")
                .put("locality", "Atlanta").put("thoroughfare", "Peachtree St").put("sub_thoroughfare", "${g.id}"))
            .put("distance_to_claim_in_feet", g.distanceToClaimInFeet)
            .put("claim_cost_in_coins", g.claimCostInCoins).put("rules", g.rules)
            .put("can_claim", user != null && reason == null)
            .put("did_claimed", reason == "already_claimed")
            .put("cannot_claim_reason", reason ?: JSONObject.NULL)
            .put("cannot_claim_message", refusal?.message ?: JSONObject.NULL)
    }

    private fun claimJson(c: Claim): JSONObject {
        val g = c.giveaway
        val json = JSONObject().put("id", c.id).put("name", g.name).put("description", g.description)
            .put("amount", g.amount).put("created_at", iso(c.createdAt)).put("expiration_date", iso(c.expiresAt))
            .put("used", c.used).put("used_date", c.usedAt?.let(::iso) ?: JSONObject.NULL)
            .put("giveaway_claim_type", if (g.giftCardName != null) "gift_card" else "giveaway")
            .put("medium_medium", g.imageURL ?: JSONObject.NULL).put("qr", "claim:${c.id}")
            .put("company", JSONObject().put("id", "company-${g.id}").put("name", "Shop ${g.id}")
                .put("description", "").put("website", ""))
        g.giftCardName?.let { name ->
            json.put("giveaway_gift_card", JSONObject().put("id", c.id.toInt()).put("name", name)
                .put("description", "").put("pin", g.giftCardPin ?: "").put("qr", "gift:${c.id}"))
        }
        return json
    }

    private fun accountJson(phone: String) = JSONObject().put("phone_number", phone)

    /** The bytes of the multipart field [name], or null when the body has none. */
    private fun multipartField(body: ByteArray, contentType: String, name: String): ByteArray? {
        val boundary = contentType.substringAfter("boundary=", "").ifEmpty { return null }
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").find { it.contains("name=\"$name\"") } ?: return null
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        return content.toByteArray(Charsets.ISO_8859_1)
    }

    private fun iso(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
