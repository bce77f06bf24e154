/*
 * Keeps the login form's state as Compose mutable state and runs the login through AuthRepository
 * in viewModelScope. Fields start from the saved credentials, and editing a field clears the
 * error. entrar validates locally, launches the request, and then either calls onSucesso or fills
 * erro. A static weak map keyed by the repository remembers the last expired-session event already
 * shown.
 */
package br.com.lanrovio.checklist.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.lanrovio.checklist.data.repository.AuthRepository
import br.com.lanrovio.checklist.util.AppResult
import java.util.WeakHashMap
import kotlinx.coroutines.launch

/** Estado da tela de login: campos, envio e erro. */
class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {

    var username by mutableStateOf("")
        private set
    var senha by mutableStateOf("")
        private set
    var entrando by mutableStateOf(false)
        private set
    var erro by mutableStateOf<String?>(null)
        private set

    init {
        // Usuário e senha do último login (se houver) já vêm preenchidos, ex.: após sessão expirada.
        val (usernameSalvo, senhaSalva) = authRepository.credenciaisSalvas()
        username = usernameSalvo ?: ""
        senha = senhaSalva ?: ""
    }

    fun onUsernameChange(value: String) {
        username = value
        erro = null
    }

    fun onSenhaChange(value: String) {
        senha = value
        erro = null
    }

    /**
     * Diz se a expiração de sessão [evento] ainda não foi avisada nesta execução do app, e a marca
     * como avisada: a tela de login é recriada a cada logout, e um logout comum não repete o aviso.
     */
    fun avisoSessaoPendente(evento: Int): Boolean {
        // An event counts as new only if it is greater than the stored one, and a missing entry
        // counts as 0, so event 0 is never pending while event 1 is on the first call. Every call
        // overwrites the stored value, even with a smaller event.
        val pendente = evento > (eventosAvisados[authRepository] ?: 0)
        eventosAvisados[authRepository] = evento
        return pendente
    }

    /** Campos vazios são barrados aqui, sem chamar o servidor. */
    fun entrar(onSucesso: () -> Unit) {
        // The username must contain non-blank text, but the password only has to be non-empty, so
        // a password made of spaces is accepted.
        if (username.isBlank() || senha.isEmpty()) {
            erro = "Informe usu\u00e1rio e senha."
            return
        }
        entrando = true
        erro = null
        viewModelScope.launch {
            when (val result = authRepository.login(username, senha)) {
                is AppResult.Success -> {
                    entrando = false
                    onSucesso()
                }
                is AppResult.Error -> {
                    entrando = false
                    erro = result.message
                }
            }
        }
    }

    private companion object {
        /** Último evento de sessão expirada já avisado, por app (o AuthRepository é um só por app). */
        val eventosAvisados = WeakHashMap<AuthRepository, Int>()
    }
}
