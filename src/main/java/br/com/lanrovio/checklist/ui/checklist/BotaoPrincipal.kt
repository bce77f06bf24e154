/*
 * Draws the full-width primary action button shared by the login, search and form screens. While
 * ocupado is true the button shows a small white spinner instead of its label.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Botão de ação da tela (Entrar, Buscar, Enviar); enquanto [ocupado] mostra o progresso e não aceita toque. */
@Composable
fun BotaoPrincipal(texto: String, ocupado: Boolean, onClick: () -> Unit) {
    // enabled follows !ocupado, so repeated taps cannot start the same action twice while the view
    // model is still working.
    Button(
        onClick = onClick,
        enabled = !ocupado,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Tw.blue700)
    ) {
        // The spinner is 20 dp, so the button keeps its 48 dp height in both states.
        if (ocupado) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        } else {
            Text(texto, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}
