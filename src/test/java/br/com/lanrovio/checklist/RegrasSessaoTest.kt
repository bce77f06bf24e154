/*
 * Tests the session rules directly, without going through the screen. It covers how a 401 ends a
 * session, how logout differs from expiry, how HTTP errors become user messages, and how
 * safeApiCall turns each kind of failure into an AppResult. Expiry is made to happen by setting
 * servidor.validadeTokenMs to 0, and it is observed through the sessaoExpiradaEvent counter.
 */
package br.com.lanrovio.checklist

import br.com.lanrovio.checklist.data.local.TokenStore
import br.com.lanrovio.checklist.data.remote.mensagemAmigavel
import br.com.lanrovio.checklist.util.AppResult
import br.com.lanrovio.checklist.util.safeApiCall
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** As regras em que login, logout e expiração se apoiam: interceptor, forceLogout, mensagens de erro. */
class RegrasSessaoTest : AppTeste() {

    private val sessao get() = app.sessionManager

    @Test
    fun erro401SemTokenNaoDerrubaSessao_comTokenDerrubaUmaVezSo() = runBlocking {
        // A 401 on login, when there is no token yet, returns the server detail and does not count
        // as an expired session.
        assertEquals(AppResult.Error("Usuário ou senha inválidos."), app.authRepository.login("joao.silva", "errada"))
        assertEquals(0, sessao.sessaoExpiradaEvent.value)

        app.authRepository.login("joao.silva", "frota123")
        // A validity of 0 ms makes the new token expire right away, so the next authenticated
        // calls get 401.
        servidor.validadeTokenMs = 0
        // Dois 401 ao mesmo tempo contam como uma só expiração.
        val resultados = listOf("ABC1D23", "CAM2B45").map { placa ->
            async(Dispatchers.IO) { app.checklistRepository.buscarVeiculo(placa) }
        }.awaitAll()
        assertTrue(resultados.all { it is AppResult.Error })
        assertFalse(sessao.isLoggedIn.value)
        // Two concurrent 401s still add only one to the counter, and the saved token is erased.
        assertEquals(1, sessao.sessaoExpiradaEvent.value)
        assertNull(TokenStore(app).token)

        // Logout comum não é expiração.
        app.authRepository.login("joao.silva", "frota123")
        sessao.logout()
        // forceLogout after a normal logout finds no session to end, so the counter stays at 1.
        sessao.forceLogout()
        assertEquals(1, sessao.sessaoExpiradaEvent.value)
    }

    /**
     * Builds the Retrofit exception that a failed call with this status and body would throw.
     */
    private fun httpErro(codigo: Int, corpo: String) = HttpException(Response.error<Any>(codigo, corpo.toResponseBody()))

    @Test
    fun mensagemAmigavelUsaDetailOuOCodigo() {
        // A non-empty "detail" wins. A blank detail or a non-JSON body falls back to the message
        // for the status code, and an unknown code shows its number.
        assertEquals("KM inválido", httpErro(400, """{"detail":"KM inválido","extra":1}""").mensagemAmigavel())
        assertEquals("Não encontrado.", httpErro(404, """{"detail":""}""").mensagemAmigavel())
        assertEquals("Erro no servidor. Tente novamente em instantes.", httpErro(502, "<html>").mensagemAmigavel())
        assertEquals("Sessão expirada. Faça login novamente.", httpErro(401, "").mensagemAmigavel())
        assertEquals("Ocorreu um erro inesperado (código 418).", httpErro(418, "{}").mensagemAmigavel())
    }

    @Test
    fun safeApiCallConverteCadaFalha() = runBlocking {
        assertEquals(AppResult.Success(7), safeApiCall { 7 })
        assertEquals(AppResult.Error("Placa inválida"), safeApiCall { throw httpErro(400, """{"detail":"Placa inválida"}""") })
        assertEquals(
            AppResult.Error("Sem conexão com o servidor. Verifique a internet e tente novamente."),
            safeApiCall { throw IOException("sem rede") },
        )
        // Any other exception, here the IllegalStateException from error(), becomes the
        // unexpected-response message.
        assertEquals(AppResult.Error("Resposta inesperada do servidor. Tente novamente."), safeApiCall { error("json") })
        // A CancellationException is rethrown instead of being turned into an Error, so a
        // cancelled coroutine really stops.
        val cancelou = try {
            safeApiCall { throw CancellationException("nova busca") }
            false
        } catch (_: CancellationException) {
            true
        }
        assertEquals(true, cancelou)
    }
}
