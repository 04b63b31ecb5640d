package com.example.androidemptyproject.net.base

/**
 * Outcome of a guide-server call: the decoded data, or a message to show.
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Failure(val message: String) : NetworkResult<Nothing>()
}
