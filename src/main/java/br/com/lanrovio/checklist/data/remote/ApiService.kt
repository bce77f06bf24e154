/*
 * Declares the app's four REST calls as Retrofit suspend functions. Their paths are relative, so
 * each one resolves under the base URL set in NetworkModule. Bodies and responses go through the
 * JSON converter configured there, and non-2xx responses reach callers as HttpException.
 */
package br.com.lanrovio.checklist.data.remote

import br.com.lanrovio.checklist.data.remote.dto.BuscaVeiculoResponse
import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateRequest
import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateResponse
import br.com.lanrovio.checklist.data.remote.dto.LoginRequest
import br.com.lanrovio.checklist.data.remote.dto.LoginResponse
import br.com.lanrovio.checklist.data.remote.dto.VeiculoResumoDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Declaração dos endpoints REST consumidos pelo app. */
interface ApiService {

    /**
     * This call can run with no token stored; AuthInterceptor adds Authorization only when one
     * exists.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * The plate is sent as a query parameter.
     */
    @GET("checklist/veiculo/buscar")
    suspend fun buscarVeiculo(@Query("placa") placa: String): BuscaVeiculoResponse

    /** Sugestões de veículos (GET veiculos?search=...&ativo=true). */
    @GET("veiculos")
    suspend fun buscarSugestoesVeiculo(
        @Query("search") search: String,
        @Query("ativo") ativo: Boolean = true,
    ): List<VeiculoResumoDto>

    @POST("checklist")
    suspend fun criarChecklist(@Body body: ChecklistCreateRequest): ChecklistCreateResponse
}
