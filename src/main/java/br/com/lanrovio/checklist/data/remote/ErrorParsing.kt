package br.com.lanrovio.checklist.data.remote

import br.com.lanrovio.checklist.data.remote.dto.ApiErrorDto
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Transforma uma exceção de rede do Retrofit em uma mensagem amigável em português.
 * Tenta extrair o campo "detail" do corpo da resposta de erro;
 * se não houver, usa uma mensagem genérica baseada no código HTTP.
 */
fun HttpException.mensagemAmigavel(): String {
    var corpoTexto: String? = null
    try {
        // string() consumes the body, which can be read only once, so the text is kept here.
        corpoTexto = response()?.errorBody()?.string()
    } catch (_: Exception) {
        // Ignorado: fallback para mensagem genérica abaixo.
    }

    corpoTexto?.let {
        try {
            // Unknown keys are ignored so an error body carrying more fields than detail still
            // parses.
            val json = Json { ignoreUnknownKeys = true }
            val detalhe = json.decodeFromString<ApiErrorDto>(it).detail
            // A null or blank detail falls through to the code-based message, e.g. {"detail": ""}
            // with 404 gives "Não encontrado.".
            if (!detalhe.isNullOrBlank()) return detalhe
        } catch (_: Exception) {
            // Corpo não era o JSON de erro esperado — usa fallback.
        }
    }

    return when (code()) {
        401 -> "Sessão expirada. Faça login novamente."
        400 -> "Dados inválidos. Verifique as informações e tente novamente."
        403 -> "Você não tem permissão para esta ação."
        404 -> "Não encontrado."
        in 500..599 -> "Erro no servidor. Tente novamente em instantes."
        else -> "Ocorreu um erro inesperado (código ${code()})."
    }
}
