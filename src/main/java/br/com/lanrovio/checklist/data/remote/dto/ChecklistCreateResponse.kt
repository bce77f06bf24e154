/*
 * JSON reply to checklist creation; no field has a default, so each key must be present.
 */
package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistCreateResponse(
    val id: Int,
    val numero: Int,
    val status: String
)
