package com.example.androidemptyproject.data

/**
 * 养护分类的父类型：服务器给出类型编码，这里给出分组键、排序与展示名。
 */
object CareParentTypeLabels {

    private const val OTHER = "other"

    /**
     * Known type codes in chip order; any other code, or none, groups under OTHER, shown last.
     */
    private val labels = linkedMapOf(
        "1" to "观花植物",
        "2" to "观叶植物",
        "3" to "多肉植物",
        "4" to "果蔬",
    )

    fun groupKey(parentTypeValue: Int?): String =
        parentTypeValue?.toString()?.takeIf { it in labels } ?: OTHER

    fun sortKeys(keys: Collection<String>): List<String> {
        val order = labels.keys.toList()
        return keys.sortedBy { key -> order.indexOf(key).takeIf { it >= 0 } ?: order.size }
    }

    fun label(key: String): String = labels[key] ?: "其他"
}
