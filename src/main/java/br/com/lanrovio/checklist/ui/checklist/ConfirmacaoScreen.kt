/*
 * Shows the success card after a checklist is sent, built from the send result, the count of
 * damaged items and the vehicle read from ChecklistViewModel. When a vehicle is present, a button
 * copies the view model's templates, item states, photos and km into local values. It then builds
 * a PDF from those copies on the IO dispatcher with gerarPdfChecklist and passes the file to
 * compartilharPdf. Any exception from either step becomes an error message kept in local state
 * under the button. The last button hands control back to the caller through onNovoChecklist.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateResponse
import br.com.lanrovio.checklist.data.remote.dto.VeiculoDto
import br.com.lanrovio.checklist.util.compartilharPdf
import br.com.lanrovio.checklist.util.gerarPdfChecklist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ConfirmacaoScreen(
  viewModel: ChecklistViewModel,
  nomeMotorista: String?,
  onNovoChecklist: () -> Unit
) {
  // resultadoEnvio is nullable, and when it is null the protocol line below is simply not shown.
  val resultado   = viewModel.resultadoEnvio
  // Only the size is kept; for example, 3 damaged items produce "3 item(ns) avariado(s) aguardam
  // aprovação do gestor.", and 0 hides the orange notice entirely.
  val avariados   = viewModel.getItensAvariados().size
  val veiculo     = viewModel.veiculo
  val context     = LocalContext.current
  // This scope is bound to the composition, so leaving the screen cancels a PDF job that is still
  // running.
  val scope       = rememberCoroutineScope()
  // Falha ao gerar ou compartilhar o PDF, mostrada abaixo do botão
  var erroPdf     by remember { mutableStateOf<String?>(null) }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Brush.verticalGradient(listOf(Tw.blue950, Tw.blue900, Tw.blue800)))
      .padding(24.dp),
    contentAlignment = Alignment.Center
  ) {
    // The 360 dp width cap keeps the card compact on wide screens while the outer Box centres it.
    Card(
      modifier  = Modifier.widthIn(max = 360.dp),
      shape     = RoundedCornerShape(24.dp),
      colors    = CardDefaults.cardColors(containerColor = Color.White),
      elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Box(
          modifier = Modifier.size(64.dp).border(3.dp, Tw.green500, CircleShape),
          contentAlignment = Alignment.Center
        ) { Text("✓", color = Tw.green500, fontSize = 30.sp, fontWeight = FontWeight.Bold) }

        Spacer(Modifier.height(16.dp))
        Text("Vistoria Enviada!", color = Tw.gray800, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // it.numero is read only inside let, so the protocol number is never touched when there is
        // no result.
        resultado?.let {
          Spacer(Modifier.height(6.dp))
          Text("Protocolo #${it.numero}", color = Tw.gray500, fontSize = 13.sp)
        }

        if (avariados > 0) {
          Spacer(Modifier.height(12.dp))
          Text(
            "$avariados item(ns) avariado(s) aguardam aprovação do gestor.",
            modifier  = Modifier
              .background(Tw.orange50, RoundedCornerShape(10.dp))
              .padding(horizontal = 12.dp, vertical = 8.dp),
            color     = Tw.orange700,
            fontSize  = 11.sp,
            textAlign = TextAlign.Center
          )
        }

        // ── Botão gerar PDF (após envio) ──────────────────────────────────
        if (veiculo != null) {
          // veiculo is a local val, so this null check lets it be passed as non-null inside both
          // the click lambda and the coroutine.
          Spacer(Modifier.height(12.dp))
          OutlinedButton(
            onClick  = {
              // Copia o estado atual antes de gerar o PDF em background
              val currentTemplates = viewModel.templates
              val currentItemStates = viewModel.itemStates.toMap() // toMap cria um snapshot
              val currentFotosVeiculoState = viewModel.fotosVeiculo.toMap() // toMap cria um snapshot de mutableStateMap
              val currentFotosVeiculoTemplates = viewModel.fotosVeiculoTemplates
              val currentKm = viewModel.kmAtual
              erroPdf = null

              scope.launch {
                // A single try covers generation and sharing, so a failure in either shows the
                // same message; erroPdf was cleared just before launch, so a retry hides the
                // earlier error.
                try {
                  // Passa o snapshot (cópia imutável) do estado para a função executada no background
                  val file = withContext(Dispatchers.IO) {
                    gerarPdfChecklist(
                      context           = context,
                      veiculo           = veiculo,
                      templates         = currentTemplates,
                      itemStates        = currentItemStates,
                      kmAtual           = currentKm,
                      motoristaNome     = nomeMotorista,
                      fotosVeiculoTemplates = currentFotosVeiculoTemplates,
                      fotosVeiculo      = currentFotosVeiculoState
                    )
                  }
                  // Sharing starts only after the file exists and runs back on the scope's own
                  // dispatcher rather than on IO.
                  compartilharPdf(context, file)
                } catch (e: Exception) {
                  erroPdf = "Não foi possível gerar ou compartilhar o PDF."
                }
              }
            },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            colors   = ButtonDefaults.outlinedButtonColors(contentColor = Tw.blue700)
          ) {
            Text("📄 Gerar PDF do Checklist", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
          }
          // This text appears only while erroPdf holds a message, which happens after a caught
          // exception and lasts until the next click.
          erroPdf?.let { Text(it, color = Tw.red600, fontSize = 12.sp, textAlign = TextAlign.Center) }
        }

        Spacer(Modifier.height(12.dp))
        // onNovoChecklist is passed through unchanged, so this screen does not reset the view
        // model itself.
        Button(
          onClick = onNovoChecklist,
          modifier = Modifier.fillMaxWidth().height(48.dp),
          shape    = RoundedCornerShape(12.dp),
          colors   = ButtonDefaults.buttonColors(containerColor = Tw.blue700)
        ) { Text("Voltar para Minhas Frotas", fontWeight = FontWeight.Bold, fontSize = 14.sp) }
      }
    }
  }
}
