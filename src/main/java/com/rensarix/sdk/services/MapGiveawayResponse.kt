/*
 * Turns a map-screen JSON payload into giveaway pins, coin drops and coin settings. Only the
 * giveaways array must be present. Coin drops and coin config fall back to an empty list and fixed
 * defaults, so a payload without coin data still parses.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.models.safeString
import org.json.JSONObject

data class MapGiveawayResponse(
    val giveaways: List<RensarixGiveawayPin>,
    val coinDrops: List<RensarixCoinDrop>,
    val coinConfig: CoinConfig,
) {
    data class CoinConfig(
        val yaycoinEnabled: Boolean,
        val coinBalance: Int,
        val coinName: String,
        val coinIconURL: String?,
    )

    companion object {
        fun fromJson(json: JSONObject): MapGiveawayResponse {
            // getJSONArray throws if giveaways is absent, failing the whole parse.
            val arr = json.getJSONArray("giveaways")
            val giveaways = (0 until arr.length()).map {
                RensarixGiveawayPin.fromJson(arr.getJSONObject(it))
            }

            // optJSONArray returns null when coin_drops is missing or not an array, and that case
            // becomes an empty list instead of an exception.
            val coinDropsArr = json.optJSONArray("coin_drops")
            val coinDrops = if (coinDropsArr != null) {
                (0 until coinDropsArr.length()).map {
                    RensarixCoinDrop.fromJson(coinDropsArr.getJSONObject(it))
                }
            } else emptyList()

            // Each field has two defaults. opt* covers a key missing inside coin_config, and ?:
            // covers coin_config itself being absent. With no coin_config, the result is disabled,
            // balance 0, name YayCoin and no icon.
            val coinConfigJson = json.optJSONObject("coin_config")
            val coinConfig = CoinConfig(
                yaycoinEnabled = coinConfigJson?.optBoolean("yaycoin_enabled", false) ?: false,
                coinBalance = coinConfigJson?.optInt("coin_balance", 0) ?: 0,
                coinName = coinConfigJson?.optString("coin_name", "YayCoin") ?: "YayCoin",
                coinIconURL = coinConfigJson?.safeString("coin_icon_url"),
            )

            return MapGiveawayResponse(giveaways, coinDrops, coinConfig)
        }
    }
}
