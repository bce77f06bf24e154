package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Item a vistoriar do tipo de checklist do veículo; sem categoria ele fica em "Outros".
 */
@Serializable
data class ChecklistTemplateDto(
    val id: Int,
    val nome: String,
    val categoria: String? = null,
)

/** Foto obrigatória do veículo (ex.: frente, traseira). */
@Serializable
data class FotoVeiculoTemplateDto(
    val id: Int,
    val nome: String,
)
