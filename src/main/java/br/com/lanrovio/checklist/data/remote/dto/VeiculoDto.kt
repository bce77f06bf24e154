package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dados do veículo: placa é OBRIGATÓRIA, demais são opcionais.
 */
@Serializable
data class VeiculoDto(
    val id: Int,
    val placa: String,
    val descricao: String? = null,
    val marca: String? = null,
    val modelo: String? = null,
    @SerialName("ultimo_km") val ultimoKm: Int? = null,
    @SerialName("tipo_checklist") val tipoChecklist: String? = null,
)
