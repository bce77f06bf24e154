/*
 * Tests the session flow through MainActivity: which screen opens first, login, how the token is
 * stored, logout from the search and from the form, and expiry. The start-up test closes the first
 * scenario, saves a token, and runs the app's onCreate again, so the next launch reads that token
 * just as a fresh run of the app would.
 */
package br.com.lanrovio.checklist

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import br.com.lanrovio.checklist.data.SessionManager
import br.com.lanrovio.checklist.data.local.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Início, login, credenciais salvas, logout e sessão expirada, pela MainActivity. */
class SessaoTest : AppTeste() {

    @Test
    fun semTokenAbreNoLogin_comTokenDeExecucaoAnteriorAbreNaBusca() {
        abrirApp()
        esperarTexto("Entrar")
        cenario.close()

        // The token is saved straight through SessionManager, without a server login, to stand for
        // an earlier run of the app.
        SessionManager(TokenStore(app)).login("token-anterior", "Maria Souza", "maria.souza", "frota456")
        app.onCreate() // nova execução do app, que lê o token salvo
        abrirApp()
        esperarTexto("Buscar veículo")
        esperarTexto("Maria Souza")
    }

    @Test
    fun loginGuardaTokenCifradoEMostraMotorista() {
        abrirApp()
        // The spaces around the username are trimmed before login.
        entrar(usuario = "  joao.silva ")
        esperarTexto("Buscar veículo")
        esperarTexto("João da Silva")

        val token = TokenStore(app).token
        assertNotNull(token)
        val arquivo = app.getSharedPreferences("lanrovio_secure_prefs", 0).all.values.joinToString()
        // The token must not appear in plain text among the stored preference values.
        assertFalse("token gravado em claro", arquivo.contains(token!!))
    }

    @Test
    fun senhaErradaMostraDetalheDoServidor_campoVazioNaoChamaServidor() {
        abrirApp()
        entrar(senha = "errada")
        esperarTexto("Usuário ou senha inválidos.")
        compose.onNodeWithText("Entrar").assertExists()

        digitar("Senha", "")
        // The call log is cleared so that only the empty-password attempt is checked.
        servidor.chamadas.clear()
        tocar("Entrar")
        esperarTexto("Informe usuário e senha.")
        assertTrue(servidor.chamadas.isEmpty())
    }

    @Test
    fun sairDaBuscaVoltaAoLoginComCredenciaisPreenchidas() {
        abrirNaBusca()
        tocar("Sair")
        esperarTexto("Entrar")
        compose.onNodeWithText("Usuário").assertTextContains("joao.silva")

        // Both the saved username and the saved password are filled in, so tapping "Entrar" alone
        // logs in again.
        tocar("Entrar") // a senha salva também veio preenchida
        esperarTexto("Buscar veículo")
    }

    @Test
    fun sairDoFormularioVoltaAoLogin_eVoltarNaoRetorna() {
        abrirFormulario()
        tocar("Sair")
        esperarTexto("Entrar")
        assertFalse(app.sessionManager.isLoggedIn.value)

        cenario.onActivity {
            // After logout, Back closes the app instead of returning to the form.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue("Voltar deveria fechar o app", it.isFinishing)
        }
    }

    @Test
    fun tokenExpiradoLevaAoLoginComAvisoDeSessao() {
        abrirNaBusca()
        // The token expires right away, so the search gets a 401 and the app goes back to login
        // with the expiry notice.
        servidor.validadeTokenMs = 0
        digitar("Placa", "ABC1D23")
        tocar("Buscar")
        esperarTexto("Sua sessão expirou. Entre novamente.")
        compose.onNodeWithText("Usuário").assertTextContains("joao.silva")
        assertEquals(1, app.sessionManager.sessaoExpiradaEvent.value)

        // Um logout comum depois não repete o aviso.
        servidor.reiniciarDados()
        tocar("Entrar")
        esperarTexto("Buscar veículo")
        tocar("Sair")
        esperarTexto("Entrar")
        // The expiry notice is not shown after an ordinary logout.
        compose.onNodeWithText("Sua sessão expirou. Entre novamente.").assertDoesNotExist()
    }
}
