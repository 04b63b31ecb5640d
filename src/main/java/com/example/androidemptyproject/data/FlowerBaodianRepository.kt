/*
 * Fetches the flower guide's modules, categories, article pages, single articles and planting
 * calendars from the guide server through one Retrofit client per repository. Every public method
 * passes its API call to call. That method wraps the decoded body in NetworkResult.Success and
 * turns an HTTP error or I/O failure into NetworkResult.Failure with a message to show, so callers
 * branch on the result instead of catching. The server address comes from baseUrl when the
 * repository is constructed.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.api.FlowerArticlePageDto
import com.example.androidemptyproject.net.api.FlowerBaodianApi
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.NetworkResult
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 花卉宝典内容：模块、分类、文章与种植日历，来自宝典服务器。
 */
class FlowerBaodianRepository {

    /**
     * Built at construction, so a guide.base.url set later only reaches repositories created after
     * it; Gson maps the JSON onto the Dto classes.
     */
    private val api: FlowerBaodianApi = Retrofit.Builder()
        .baseUrl(baseUrl())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FlowerBaodianApi::class.java)

    suspend fun modules(): NetworkResult<List<FlowerModuleDto>> = call { api.modules() }

    suspend fun categories(module: String): NetworkResult<List<FlowerCategoryDto>> =
        call { api.categories(module) }

    suspend fun articles(
        channel: String? = null,
        categoryId: Int? = null,
        pageSize: Int = 20,
    ): NetworkResult<FlowerArticlePageDto> = call { api.articles(channel, categoryId, pageSize) }

    suspend fun article(id: Int): NetworkResult<FlowerArticleDto> = call { api.article(id) }

    /**
     * A null month asks for the whole year.
     */
    suspend fun calendar(
        module: String,
        month: Int? = null,
        region: String,
    ): NetworkResult<List<FlowerCalendarRowDto>> = call { api.calendar(module, month, region) }

    /**
     * An HTTP error gives the server's message; an unreachable server gives the I/O error.
     */
    private suspend fun <T> call(block: suspend () -> T): NetworkResult<T> = try {
        // Any other exception is not caught here and reaches the caller.
        NetworkResult.Success(block())
    } catch (e: HttpException) {
        // A blank or missing error body falls back to the status code, e.g. a 404 with an empty
        // body gives "服务器错误 404".
        NetworkResult.Failure(e.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "服务器错误 ${e.code()}")
    } catch (e: java.io.IOException) {
        NetworkResult.Failure("网络不可用：${e.message}")
    }

    companion object {
        /**
         * The setting guide.base.url; by default the guide server on this machine.
         */
        fun baseUrl(): String = System.getProperty("guide.base.url") ?: "http://127.0.0.1:8091/"
    }
}
