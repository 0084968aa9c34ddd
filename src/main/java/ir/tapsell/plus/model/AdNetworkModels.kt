/*
 * Gson-mapped ad server models. Property names match the JSON keys and enum values match by name,
 * so {"adNetwork":"ADMOB","params":{"appId":"a","appKey":"k"}} reads as ADMOB with those params.
 */
package ir.tapsell.plus.model

/** The ad networks a network list may name; the primary network comes first. */
enum class AdNetworkEnum {
    TAPSELL, ADMOB, APPLOVIN, UNITY_ADS, CHARTBOOST, ADCOLONY, VUNGLE
}

/** The keys an ad network is started with. */
data class AdNetworkParamsModel(val appId: String, val appKey: String)

data class AdNetworkModel(val adNetwork: AdNetworkEnum, val params: AdNetworkParamsModel)

/** The ad server's answer: the networks to start. */
data class AdNetworkListModel(val adNets: List<AdNetworkModel>)
