/*
 * Builds the inspection form from ChecklistViewModel state. It shows a vehicle header, the current
 * KM with its error or warning, one camera slot per required vehicle photo, an accordion per item
 * category, and the send button. A photo flows from the camera Uri through
 * comprimirParaDataUriAsync, on this screen's coroutine scope, and then to setFotoVeiculo or
 * registrarErroCapturaFoto, so only the data URI and the original Uri reach the view model.
 * Validation and sending also live in the view model, and the screen only wires callbacks and
 * navigation.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lanrovio.checklist.data.remote.dto.FotoVeiculoTemplateDto
import br.com.lanrovio.checklist.util.ResultadoCompressao
import br.com.lanrovio.checklist.util.comprimirParaDataUriAsync
import kotlinx.coroutines.launch

/**
 * Etapa 2: dados do veículo, KM atual, fotos obrigatórias do veículo e os itens por categoria.
 * "Enviar" valida e envia pelo view model; [onItensOk] leva à confirmação.
 */
@Composable
fun ChecklistFormScreen(
    viewModel: ChecklistViewModel,
    nomeMotorista: String?,
    onItensOk: () -> Unit,
    onVoltar: () -> Unit,
    onLogout: () -> Unit
) {
    // The same context feeds the compressor here and the category accordions, which capture photos
    // in the same way.
    val context = LocalContext.current
    // Compression coroutines run in this scope, which is cancelled when the form leaves the
    // composition, and an unfinished compression's coroutine is cancelled with it.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        ChecklistHeader(nomeMotorista = nomeMotorista, onLogout = onLogout)

        // imePadding is applied before verticalScroll, so the keyboard shrinks the scrollable area
        // and lower fields can still be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {
            // voltarParaBusca runs before onVoltar, which is why the form can see veiculo turn
            // null while it is still on screen.
            TextButton(
                onClick = {
                    viewModel.voltarParaBusca()
                    onVoltar()
                },
                modifier = Modifier.padding(horizontal = 8.dp)
            ) { Text("← Voltar", color = Tw.blue700, fontSize = 13.sp) }

            // voltarParaBusca limpa o veículo antes de a navegação terminar: sem veículo não há formulário.
            val veiculo = viewModel.veiculo ?: return@Column

            // ── Veículo ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .background(Tw.blue50, RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                Text(veiculo.placa, color = Tw.blue900, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // descricao wins when present. Otherwise marca and modelo are joined with nulls
                // skipped: with only marca set the line is just marca, and with both null the
                // joined string is blank, so "Veículo" is shown.
                val descricao = veiculo.descricao
                    ?: listOfNotNull(veiculo.marca, veiculo.modelo).joinToString(" ").ifBlank { "Veículo" }
                Text(descricao, color = Tw.gray500, fontSize = 13.sp)
                veiculo.ultimoKm?.let { Text("Último KM: $it km", color = Tw.blue800, fontSize = 12.sp) }
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ── KM atual ──
                OutlinedTextField(
                    value = viewModel.kmAtual,
                    onValueChange = viewModel::onKmAtualChange,
                    label = { Text("KM atual") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                // A KM validation error takes precedence, and the live hint from getAvisoKmLive
                // appears only when there is no error, so the two never stack.
                val kmErro = viewModel.kmErro
                if (kmErro != null) {
                    Text(kmErro, color = Tw.red600, fontSize = 12.sp)
                } else {
                    viewModel.getAvisoKmLive()?.let { Text(it, color = Tw.orange700, fontSize = 12.sp) }
                }

                // ── Fotos do veículo (obrigatórias) ──
                Text("Fotos do veículo", color = Tw.blue900, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // key(tpl.id) ties each slot's remembered camera state to its template, so a
                // pending photo stays with the right slot if the template list changes order.
                viewModel.fotosVeiculoTemplates.forEach { tpl ->
                    key(tpl.id) {
                        FotoVeiculoSlot(tpl, viewModel.fotosVeiculo[tpl.id],
                            onFoto = { uri ->
                                scope.launch {
                                    // On success the data URI is stored with the original Uri
                                    // under this template id. On failure the reason goes to
                                    // erroCapturaFoto, which is shown below the photos.
                                    when (val resultado = comprimirParaDataUriAsync(context, uri)) {
                                        is ResultadoCompressao.Sucesso -> viewModel.setFotoVeiculo(tpl.id, FotoCapturada(resultado.dataUri, uri))
                                        is ResultadoCompressao.Falha -> viewModel.registrarErroCapturaFoto(resultado.motivo)
                                    }
                                }
                            },
                            onRemover = { viewModel.removeFotoVeiculo(tpl.id) }
                        )
                    }
                }
                // This follows the same precedence as KM: a required-photo error hides the
                // getAvisoFotosLive hint.
                val fotosVeiculoErro = viewModel.fotosVeiculoErro
                if (fotosVeiculoErro != null) {
                    Text(fotosVeiculoErro, color = Tw.red600, fontSize = 12.sp)
                } else {
                    viewModel.getAvisoFotosLive()?.let { Text(it, color = Tw.orange700, fontSize = 12.sp) }
                }
                // Capture errors are shown independently of the required-photo error, so both can
                // appear at once.
                viewModel.erroCapturaFoto?.let { Text(it, color = Tw.red600, fontSize = 12.sp) }

                // Below this heading, groupBy keeps the first-appearance order of categories and
                // items, and a null categoria goes to "Outros". For example, categories [Motor,
                // null, Motor] give Motor and then Outros. A category missing from categoriaAberta
                // starts open, and the damaged count skips items that have no itemStates entry.
                Text("Itens", color = Tw.blue900, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            // ── Itens por categoria (ordem em que aparecem; sem categoria vai para "Outros") ──
            viewModel.templates.groupBy { it.categoria ?: "Outros" }.forEach { (categoria, itens) ->
                CategoriaAccordion(
                    viewModel = viewModel,
                    categoria = categoria,
                    aberta = viewModel.categoriaAberta[categoria] ?: true,
                    itensDaCategoria = itens,
                    avariadosDaCategoria = itens.count { viewModel.itemStates[it.id]?.status == STATUS_AVARIADO },
                    scope = scope,
                    context = context
                )
            }

            // ── Envio ──
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                viewModel.erroEnvio?.let {
                    Text(it, color = Tw.red600, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                }
                // onItensOk is handed to enviarChecklist, which decides when to navigate, and
                // enviando keeps the button disabled while a send is running.
                BotaoPrincipal("Enviar Checklist", ocupado = viewModel.enviando) { viewModel.enviarChecklist(onItensOk) }
            }
        }
    }
}

/** Uma foto obrigatória do veículo: tirar, ver a miniatura, trocar ou remover. */
@Composable
private fun FotoVeiculoSlot(
    template: FotoVeiculoTemplateDto,
    foto: FotoCapturada?,
    onFoto: (android.net.Uri) -> Unit,
    onRemover: () -> Unit
) {
    // Each slot gets its own camera launcher and pending Uri, so photos taken from different slots
    // cannot be mixed up.
    val abrirCamera = rememberCamera(onFoto)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The thumbnail's ✕ calls onRemover, which removes only this template's photo.
        if (foto != null) MiniaturaFoto(foto, descricao = "Foto ${template.nome}", onRemover = onRemover)
        Text(template.nome, modifier = Modifier.weight(1f), color = Tw.gray800, fontSize = 14.sp)
        OutlinedButton(onClick = abrirCamera) {
            // Once a photo exists the label becomes "Trocar", and a new capture goes through the
            // same onFoto path.
            Text(if (foto == null) "📷 Tirar foto" else "Trocar", fontSize = 12.sp)
        }
    }
}
