package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Resumo do veículo: só id+placa+descricao, com descricao opcional.
 */
@Serializable
data class VeiculoResumoDto(
    val id: Int,
    val placa: String,
    val descricao: String? = null,
)
