/*
 * Draws a full-width top bar. On the left it shows a bold title and, under it, the driver name
 * when one is given. On the right it shows a logout text button.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ChecklistHeader(
    nomeMotorista: String?,
    onLogout: () -> Unit
) {
    // Modifier order matters here. The background is applied before statusBarsPadding, so the
    // colour fills the status-bar area, while the inset and the 16/12 dp padding push the content
    // below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Tw.blue900)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column {
            Text(
                text = "Vistoria Veicular",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
            // A null or blank name removes the second line entirely, so the title stands alone and
            // stays vertically centred in the row.
            if (!nomeMotorista.isNullOrBlank()) {
                Text(
                    text = nomeMotorista,
                    fontSize = 11.sp,
                    color = Tw.blue300
                )
            }
        }
        // The button only forwards the click; whatever logging out involves happens in the
        // caller's onLogout.
        TextButton(onClick = onLogout) {
            Text("Sair", color = Color.White, fontSize = 12.sp)
        }
    }
}
