/*
 * Request body for creating a checklist, encoded as JSON by kotlinx.serialization with snake_case
 * keys taken from @SerialName.
 */
package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only observacaoGeral has a default, so callers may leave it out.
 */
@Serializable
data class ChecklistCreateRequest(
    @SerialName("veiculo_id")       val veiculoId: Int,
    @SerialName("km_atual")         val kmAtual: Int,
    @SerialName("observacao_geral") val observacaoGeral: String? = null,
    val itens: List<ChecklistItemInputDto>,
    @SerialName("fotos_veiculo") val fotosVeiculo: Map<String, String>
)
