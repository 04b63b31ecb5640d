/*
 * Holds fixed descriptive text for seven climate regions, keyed by region name, and exposes an
 * ordered list of names plus a lookup. orderedRegions sets the display order and the map holds the
 * content. The two are kept separately, so adding a region means updating both.
 */
package com.example.androidemptyproject.data

/** 七个气候分区的说明 */
object RegionClimate {

    /**
     * Every name here is a key of map below, so info returns non-null for each listed region.
     */
    val orderedRegions: List<String> = listOf("华北", "华东", "华中", "华南", "西南", "东北", "西北")

    /**
     * Each entry repeats its key as the region field of its RegionClimateInfo.
     */
    private val map: Map<String, RegionClimateInfo> = mapOf(
        "华北" to RegionClimateInfo(
            "华北",
            "🌳",
            "华北：河南、山东、河北、山西、北京、天津、陕西中部",
            "花期家札：耐寒约 5–6 区，牡丹丁香露地春开旺；盛夏控水保花芽分化，莫让盆地通宵渍水。",
        ),
        "华东" to RegionClimateInfo(
            "华东",
            "🌧️",
            "华东：江苏、安徽、浙江、上海、江西、福建",
            "花期家札：雨热同季，茶花、栀子花期前控氮增磷钾；台风季架稳残花及时掐，续花期更有谱。",
        ),
        "华中" to RegionClimateInfo(
            "华中",
            "🔥",
            "华中：湖北、湖南、河南南部",
            "花期家札：早花至晚花可衔接百日，月季与荷花并列管理；秋播草花记日照长度，勿误春化。",
        ),
        "华南" to RegionClimateInfo(
            "华南",
            "🌴",
            "华南：广东、广西、海南、港澳",
            "花期家札：冬春三角梅、炮仗花易成景；越夏以耐阴香花为主，短日照品种慎选。",
        ),
        "西南" to RegionClimateInfo(
            "西南",
            "⛰️",
            "西南：四川、重庆、云南、贵州、西藏",
            "花期家札：海拔差带来错季花，坝子早春、高原夏花可分工；杜鹃类喜酸土，花期后轻剪。",
        ),
        "东北" to RegionClimateInfo(
            "东北",
            "❄️",
            "东北：辽宁、吉林、黑龙江",
            "花期家札：露地花期压缩，球宿与宿根春花可期；温室促成勿超温催花，徒长难调。",
        ),
        "西北" to RegionClimateInfo(
            "西北",
            "🏜️",
            "西北：陕西北部、甘肃、宁夏、青海、新疆",
            "花期家札：干旱下花期易短，根部保墒喷叶面；薰衣草、芍药类喜全日照，花后及时去残。",
        ),
    )

    /**
     * Returns null for any string that is not one of the seven exact keys.
     */
    fun info(region: String): RegionClimateInfo? = map[region]
}
