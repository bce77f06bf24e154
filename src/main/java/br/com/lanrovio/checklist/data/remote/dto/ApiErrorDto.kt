/*
 * Deserializes an API error body; detail falls back to null when the JSON omits it.
 */
package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDto(val detail: String? = null)
