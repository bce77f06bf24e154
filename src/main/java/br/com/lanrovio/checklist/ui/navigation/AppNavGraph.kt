/*
 * Builds the app's navigation graph, starting at login or vehicle search depending on the session
 * state. One ChecklistViewModel, created above the NavHost, is passed to the search, form and
 * confirmation screens so the selected vehicle and form state carry across them. Session state
 * from SessionManager picks the start route and, when it turns from logged in to logged out,
 * drives a reset and a return to login.
 */
package br.com.lanrovio.checklist.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.com.lanrovio.checklist.data.SessionManager
import br.com.lanrovio.checklist.data.repository.AuthRepository
import br.com.lanrovio.checklist.data.repository.ChecklistRepository
import br.com.lanrovio.checklist.ui.checklist.BuscaVeiculoScreen
import br.com.lanrovio.checklist.ui.checklist.ChecklistFormScreen
import br.com.lanrovio.checklist.ui.checklist.ChecklistViewModel
import br.com.lanrovio.checklist.ui.checklist.ConfirmacaoScreen
import br.com.lanrovio.checklist.ui.login.LoginScreen
import br.com.lanrovio.checklist.ui.login.LoginViewModel

@Composable
fun AppNavGraph(
    sessionManager: SessionManager,
    authRepository: AuthRepository,
    checklistRepository: ChecklistRepository
) {
    val navController = rememberNavController()
    // Collected as state so the graph recomposes when the session changes; the expiry event is
    // only handed on to LoginScreen.
    val isLoggedIn by sessionManager.isLoggedIn.collectAsState()
    val sessaoExpiradaEvent by sessionManager.sessaoExpiradaEvent.collectAsState()

    // ViewModel do checklist compartilhado entre as telas de fluxo
    val checklistViewModel: ChecklistViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // Called outside the NavHost, so this instance is scoped to the enclosing owner and
            // shared by every route; the cast is unchecked because the factory ignores modelClass.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChecklistViewModel(checklistRepository) as T
        }
    )

    // Monitora mudanças de login para navegar corretamente
    var estavaLogado by remember { mutableStateOf(isLoggedIn) }
    // Reruns on each change of isLoggedIn; estavaLogado keeps the previous value so only a
    // true-to-false change acts, e.g. a login (false to true) just updates it.
    LaunchedEffect(isLoggedIn) {
        if (estavaLogado && !isLoggedIn) {
            // Usuário deslogado: reinicia checklist e vai para login
            checklistViewModel.reiniciar()
            navController.navigate("login") {
                // popUpTo(0) inclusive is used to clear the back stack so Back cannot return to
                // checklist screens after logout.
                popUpTo(0) { inclusive = true }
            }
        }
        // Updated after the check so the next change is compared with this value.
        estavaLogado = isLoggedIn
    }

    val startDestination = when (isLoggedIn) {
        true -> "busca_veiculo"
        else -> "login"
    }

    NavHost(navController = navController, startDestination = startDestination) {

        // ── Tela de Login ──
        composable("login") {
            // Created inside the destination, so it is scoped to the login back stack entry.
            val loginViewModel: LoginViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        LoginViewModel(authRepository) as T
                }
            )
            LoginScreen(
                viewModel = loginViewModel,
                sessaoExpiradaEvent = sessaoExpiradaEvent,
                onLoginSucesso = {
                    navController.navigate("busca_veiculo") {
                        // Removing login means Back from the search screen does not return to it.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        // ── Busca de Veículos ──
        composable("busca_veiculo") {
            val nomeMotorista = sessionManager.nomeMotorista()
            // Logout here only updates the session; the effect watching isLoggedIn does the
            // navigation.
            BuscaVeiculoScreen(
                viewModel = checklistViewModel,
                nomeMotorista = nomeMotorista,
                onVeiculoSelecionado = {
                    navController.navigate("checklist_form")
                },
                onLogout = {
                    sessionManager.logout()
                }
            )
        }

        // ── Formulário de Checklist ──
        composable("checklist_form") {
            val nomeMotorista = sessionManager.nomeMotorista()
            ChecklistFormScreen(
                viewModel = checklistViewModel,
                nomeMotorista = nomeMotorista,
                onItensOk = {
                    navController.navigate("confirmacao") {
                        // Non-inclusive pop drops the form, so Back from confirmation lands on the
                        // search screen.
                        popUpTo("busca_veiculo") { inclusive = false }
                    }
                },
                onVoltar = {
                    navController.popBackStack()
                },
                onLogout = {
                    sessionManager.logout()
                }
            )
        }

        // ── Tela de Confirmação ──
        composable("confirmacao") {
            val nomeMotorista = sessionManager.nomeMotorista()
            ConfirmacaoScreen(
                viewModel = checklistViewModel,
                nomeMotorista = nomeMotorista,
                onNovoChecklist = {
                    checklistViewModel.reiniciar()
                    navController.navigate("busca_veiculo") {
                        // reiniciar runs first so the search starts empty, and the inclusive pop
                        // replaces the old search entry rather than stacking a second one.
                        popUpTo("busca_veiculo") { inclusive = true }
                    }
                }
            )
        }
    }
}
