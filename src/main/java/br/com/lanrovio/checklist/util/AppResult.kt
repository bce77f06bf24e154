/*
 * Wraps API calls so callers get either Success with the data or Error with a Portuguese message,
 * and no exception escapes except cancellation. The catch order matters: HttpException and
 * IOException are matched before the generic Exception branch, which takes anything else, such as
 * an unreadable response.
 */
package br.com.lanrovio.checklist.util

import br.com.lanrovio.checklist.data.remote.mensagemAmigavel
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/** Resultado de uma chamada à API: os dados ou uma mensagem de erro em português. */
sealed class AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>()
    data class Error(val message: String) : AppResult<Nothing>()
}

/**
 * Executa a chamada e converte qualquer falha em [AppResult.Error]: resposta HTTP de erro vira
 * o texto de [mensagemAmigavel]; falta de rede ou resposta ilegível viram mensagens genéricas.
 */
suspend fun <T> safeApiCall(chamada: suspend () -> T): AppResult<T> =
    try {
        AppResult.Success(chamada())
    } catch (e: CancellationException) {
        // O cancelamento (ex.: nova busca de sugestões) continua subindo para a corrotina.
        throw e
    } catch (e: HttpException) {
        AppResult.Error(e.mensagemAmigavel())
    } catch (e: IOException) {
        AppResult.Error("Sem conexão com o servidor. Verifique a internet e tente novamente.")
    } catch (e: Exception) {
        AppResult.Error("Resposta inesperada do servidor. Tente novamente.")
    }
