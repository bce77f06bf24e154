/*
 * Deserializes a reply holding a veiculo and two template lists; no field has a default, so each
 * must appear in the JSON.
 */
package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BuscaVeiculoResponse(
    val veiculo: VeiculoDto,
    val templates: List<ChecklistTemplateDto>,
    @SerialName("fotos_veiculo_templates") val fotosVeiculoTemplates: List<FotoVeiculoTemplateDto>,
)
