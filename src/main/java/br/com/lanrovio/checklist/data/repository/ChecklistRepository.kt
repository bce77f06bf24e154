/*
 * Thin layer over ApiService: each method makes a single API call wrapped in safeApiCall, so
 * callers receive an AppResult for vehicle lookup, vehicle suggestions and checklist submission.
 */
package br.com.lanrovio.checklist.data.repository

import br.com.lanrovio.checklist.data.remote.ApiService
import br.com.lanrovio.checklist.data.remote.dto.BuscaVeiculoResponse
import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateRequest
import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateResponse
import br.com.lanrovio.checklist.data.remote.dto.VeiculoResumoDto
import br.com.lanrovio.checklist.util.AppResult
import br.com.lanrovio.checklist.util.safeApiCall

class ChecklistRepository(private val api: ApiService) {

    /**
     * Plate and query text are trimmed before the call, so surrounding spaces typed by the user
     * never reach the API.
     */
    suspend fun buscarVeiculo(placa: String): AppResult<BuscaVeiculoResponse> =
        safeApiCall { api.buscarVeiculo(placa.trim()) }

    suspend fun buscarSugestoes(query: String): AppResult<List<VeiculoResumoDto>> =
        safeApiCall { api.buscarSugestoesVeiculo(query.trim()) }

    /**
     * The request is forwarded as built by the caller, with no changes.
     */
    suspend fun enviarChecklist(request: ChecklistCreateRequest): AppResult<ChecklistCreateResponse> =
        safeApiCall { api.criarChecklist(request) }
}
