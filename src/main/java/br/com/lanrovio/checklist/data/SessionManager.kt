package br.com.lanrovio.checklist.data

import br.com.lanrovio.checklist.data.local.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gerenciador de sessão: decide se o usuário está logado e notifica quando o
 * token expira (401).
 */
class SessionManager(private val tokenStore: TokenStore) {

    /**
     * The initial state comes only from a token that survived the last run; saved credentials
     * alone do not count as logged in.
     */
    private val _isLoggedIn = MutableStateFlow(tokenStore.token != null)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Contador que incrementa a cada expiração de sessão (401).
     */
    private val _sessaoExpiradaEvent = MutableStateFlow(0)
    /**
     * This is a counter rather than a Boolean because StateFlow drops equal values, so every
     * expiry must change the value to be seen. Two expiries give 2.
     */
    val sessaoExpiradaEvent: StateFlow<Int> = _sessaoExpiradaEvent.asStateFlow()

    /** Nome do motorista salvo no último login. */
    fun nomeMotorista(): String? = tokenStore.nomeMotorista

    /** Credenciais salvas no último login. Retornamos null se faltar
     *  qualquer campo — evita tentar login com dados pela metade. */
    fun credenciaisSalvas(): Pair<String, String>? {
        val u = tokenStore.usernameSalvo ?: return null
        val s = tokenStore.senhaSalva ?: return null
        return u to s
    }

    fun login(token: String, nomeMotorista: String, username: String, senha: String) {
        tokenStore.saveToken(token)
        tokenStore.saveNomeMotorista(nomeMotorista)
        tokenStore.salvarCredenciais(username, senha)
        _isLoggedIn.value = true
    }

    fun logout() {
        tokenStore.clear()
        _isLoggedIn.value = false
    }

    /**
     * Força o logout ao detectar HTTP 401, disparando o evento de sessão expirada.
     * Se a sessão JÁ está inválida (não logado), não registra novo evento, para que
     * o aviso apareça uma única vez.
     */
    @Synchronized
    fun forceLogout() {
        // With @Synchronized, parallel 401s are serialised and only the first one increments the
        // counter; later ones see false and return.
        if (!_isLoggedIn.value) return
        tokenStore.clear()
        _isLoggedIn.value = false
        _sessaoExpiradaEvent.value = _sessaoExpiradaEvent.value + 1
    }
}
