package com.example.androidemptyproject.util

/**
 * Finds images in article HTML.
 */
object HtmlImageUtil {

    private val IMG_SRC = Regex("""<img\b[^>]*?\bsrc\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    /**
     * The src of the first img tag, or null when there is none.
     */
    fun firstImageUrl(html: String?): String? =
        html?.let { IMG_SRC.find(it)?.groupValues?.get(1)?.trim() }
}
