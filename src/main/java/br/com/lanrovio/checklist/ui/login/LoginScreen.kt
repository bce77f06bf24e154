/*
 * Draws the login card over a blue gradient and binds it to LoginViewModel. The fields write
 * through onUsernameChange and onSenhaChange, Entrar calls entrar with onLoginSucesso, and erro
 * and entrando flow back as state. Whether to show the expired-session notice is decided once per
 * screen instance, by asking the view model whether sessaoExpiradaEvent is newer than the last
 * event shown.
 */
package br.com.lanrovio.checklist.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lanrovio.checklist.R
import br.com.lanrovio.checklist.ui.checklist.BotaoPrincipal
import br.com.lanrovio.checklist.ui.checklist.Tw

/**
 * Login do motorista. Um [sessaoExpiradaEvent] novo quer dizer que a sessão anterior expirou
 * (401), e a tela avisa isso uma vez, acima do formulário.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    sessaoExpiradaEvent: Int,
    onLoginSucesso: () -> Unit
) {
    // rememberSaveable computes this once and restores the saved answer after rotation or
    // recreation. Asking again would return false, because avisoSessaoPendente records the event
    // as seen, and the notice would vanish. For example, event 2 after a last-seen 1 gives true,
    // and a recreated screen keeps that true.
    val avisarSessaoExpirada = rememberSaveable { viewModel.avisoSessaoPendente(sessaoExpiradaEvent) }

    // systemBarsPadding and imePadding come before the outer padding, so the card stays clear of
    // the system bars and rises above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Tw.blue950, Tw.blue900, Tw.blue800)))
            .systemBarsPadding()
            .imePadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps the card at 360 dp on wide screens but still lets it shrink on narrow ones.
        Card(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.lanrovio_logo), contentDescription = "LanroVio", modifier = Modifier.size(56.dp))
                // The wordmark has no content description because the logo above it already
                // announces the name.
                Image(painterResource(R.drawable.lanrovio_wordmark), contentDescription = null, modifier = Modifier.height(24.dp))
                Text("Vistoria Veicular", color = Tw.gray800, fontSize = 20.sp, fontWeight = FontWeight.Bold)

                if (avisarSessaoExpirada) {
                    Text(
                        "Sua sessão expirou. Entre novamente.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Tw.orange50, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Tw.orange700,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // The field starts filled when the view model loaded saved credentials.
                OutlinedTextField(
                    value = viewModel.username,
                    onValueChange = viewModel::onUsernameChange,
                    label = { Text("Usuário") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The password keyboard type and masking affect only input and display, while the
                // value itself stays plain text in the view model.
                OutlinedTextField(
                    value = viewModel.senha,
                    onValueChange = viewModel::onSenhaChange,
                    label = { Text("Senha") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )

                // Editing either field clears erro in the view model, so this message disappears
                // as soon as the user types.
                viewModel.erro?.let {
                    Text(it, color = Tw.red600, fontSize = 12.sp, textAlign = TextAlign.Center)
                }

                Spacer(Modifier.height(4.dp))
                // entrando disables the button while the login request is in flight.
                BotaoPrincipal("Entrar", ocupado = viewModel.entrando) { viewModel.entrar(onLoginSucesso) }
            }
        }
    }
}
