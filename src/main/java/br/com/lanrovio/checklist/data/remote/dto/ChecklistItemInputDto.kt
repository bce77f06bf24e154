/*
 * Serializable payload for one checklist item; templateId and nomeItem map to snake_case JSON
 * keys.
 */
package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing categoria, descricao or fotos falls back to its default; the other
 * fields are required.
 */
@Serializable
data class ChecklistItemInputDto(
    @SerialName("template_id") val templateId: Int,
    @SerialName("nome_item") val nomeItem: String,
    val categoria: String? = null,
    val status: String,
    val descricao: String = "",
    val fotos: List<String> = emptyList(),
)
