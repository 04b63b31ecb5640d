package com.example.androidemptyproject.net.api

/**
 * The guide server's JSON shapes, with the fields the screens read.
 */
data class FlowerModuleDto(
    val code: String,
    val label: String,
    val title: String,
    val sort: Int,
)

/**
 * parentTypeValue is the care type's code (see CareParentTypeLabels); null for wiki categories.
 */
data class FlowerCategoryDto(
    val id: Int,
    val name: String,
    val icon: String?,
    val imageUrl: String?,
    val parentTypeValue: Int?,
)

/**
 * List items carry id, title and coverUrl; the detail adds the counts and contentHtml.
 */
data class FlowerArticleDto(
    val id: Int,
    val title: String,
    val coverUrl: String?,
    val viewCount: Int = 0,
    val likeCount: Int = 0,
    val contentHtml: String? = null,
)

data class FlowerArticlePageDto(
    val items: List<FlowerArticleDto>,
)

/**
 * Each action is a list of plant names joined by "、".
 */
data class FlowerCalendarRowDto(
    val month: Int,
    val sowing: String?,
    val planting: String?,
    val cutting: String?,
    val transplant: String?,
    val harvest: String?,
)
