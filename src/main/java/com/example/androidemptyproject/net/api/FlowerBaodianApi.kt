/*
 * Declares the guide server's GET endpoints for Retrofit. FlowerBaodianRepository creates the
 * implementation, and each suspend function returns the decoded body or throws HttpException on an
 * error status.
 */
package com.example.androidemptyproject.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The guide server's endpoints; null query values are left out of the request.
 */
interface FlowerBaodianApi {
    @GET("modules")
    suspend fun modules(): List<FlowerModuleDto>

    @GET("categories")
    suspend fun categories(@Query("module") module: String): List<FlowerCategoryDto>

    @GET("articles")
    suspend fun articles(
        @Query("channel") channel: String?,
        @Query("categoryId") categoryId: Int?,
        @Query("pageSize") pageSize: Int,
    ): FlowerArticlePageDto

    /**
     * The id fills the path segment, e.g. 3 requests articles/3.
     */
    @GET("articles/{id}")
    suspend fun article(@Path("id") id: Int): FlowerArticleDto

    @GET("calendar")
    suspend fun calendar(
        @Query("module") module: String,
        @Query("month") month: Int?,
        @Query("region") region: String,
    ): List<FlowerCalendarRowDto>
}
