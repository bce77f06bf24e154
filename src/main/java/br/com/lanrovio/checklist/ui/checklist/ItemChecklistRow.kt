/*
 * Provides the per-item checklist row and the photo pieces it shares with the form: the
 * OK/Avariado toggle, the damage description, thumbnails, the camera launcher and the item-photo
 * compression step. rememberCamera creates a cache file, exposes it through FileProvider and hands
 * its Uri to the caller only after the camera reports success. Callers then compress that Uri, as
 * processItemFoto does, and the view model stores the resulting FotoCapturada. Thumbnails decode
 * the stored data URI back into a bitmap and do not read the file.
 */
package br.com.lanrovio.checklist.ui.checklist

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import br.com.lanrovio.checklist.data.remote.dto.ChecklistTemplateDto
import br.com.lanrovio.checklist.util.ResultadoCompressao
import br.com.lanrovio.checklist.util.comprimirParaDataUriAsync
import br.com.lanrovio.checklist.util.dataUriParaBitmap
import java.io.File

// ── Linha de um item do checklist ─────────────────────────────────────────────

/**
 * Nome do item e o seletor OK/Avariado; um item avariado mostra ainda a descrição e as fotos,
 * tiradas com a câmera ([onPickFoto] recebe o Uri da foto) e removidas uma a uma.
 */
@Composable
internal fun ItemChecklistRow(
    template: ChecklistTemplateDto,
    state: ItemFormState,
    onToggleStatus: () -> Unit,
    onSetDescricao: (String) -> Unit,
    onPickFoto: (Uri) -> Unit,
    onRemoverFoto: (Int) -> Unit
) {
    // The description field and photo row exist only in the avariado state, so switching back to
    // OK hides them. Whether they are kept or discarded is up to the view model.
    val avariado = state.status == STATUS_AVARIADO
    val abrirCamera = rememberCamera(onPickFoto)

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(template.nome, modifier = Modifier.weight(1f), color = Tw.gray800, fontSize = 14.sp)
            // Tocar na opção já marcada não muda nada; a outra alterna o status.
            OpcaoStatus("OK", selecionada = !avariado, cor = Tw.green500) { if (avariado) onToggleStatus() }
            OpcaoStatus("Avariado", selecionada = avariado, cor = Tw.red600) { if (!avariado) onToggleStatus() }
        }

        if (avariado) {
            OutlinedTextField(
                value = state.descricao,
                onValueChange = onSetDescricao,
                label = { Text("Descrição da avaria") },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            )
            Row(
                modifier = Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Removal is by list index, so after photo 1 of 3 is removed the others shift down
                // and their labels renumber from "Foto 1".
                state.fotos.forEachIndexed { index, foto ->
                    MiniaturaFoto(foto, descricao = "Foto ${index + 1} de ${template.nome}", onRemover = { onRemoverFoto(index) })
                }
                // Each tap opens the camera again, and this row sets no limit on the number of
                // photos per item.
                OutlinedButton(onClick = abrirCamera) { Text("📷 Adicionar foto", fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Pill-shaped option that is filled with cor with white text when selected, and outlined in cor
 * otherwise. RoundedCornerShape(50) gives fully rounded ends.
 */
@Composable
private fun OpcaoStatus(texto: String, selecionada: Boolean, cor: Color, onClick: () -> Unit) {
    // clickable comes before the inner padding, so the whole pill takes the tap and not just the
    // text.
    Text(
        texto,
        modifier = Modifier
            .padding(start = 6.dp)
            .background(if (selecionada) cor else Color.White, RoundedCornerShape(50))
            .border(1.dp, cor, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selecionada) Color.White else cor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/** Miniatura de uma foto tirada, com o "✕" que a remove. */
@Composable
internal fun MiniaturaFoto(foto: FotoCapturada, descricao: String, onRemover: () -> Unit) {
    // Decoding is keyed on dataUri, so it runs once per photo instead of on every recomposition. A
    // null result leaves the grey 72 dp box empty, but the ✕ still works.
    val bitmap = remember(foto.dataUri) { dataUriParaBitmap(foto.dataUri)?.asImageBitmap() }
    Box(modifier = Modifier.size(72.dp).background(Tw.gray100, RoundedCornerShape(8.dp))) {
        if (bitmap != null) {
            Image(bitmap, contentDescription = descricao, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp))
        }
        Text(
            "✕",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .background(Tw.red600, RoundedCornerShape(50))
                .clickable(onClick = onRemover)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Abre o app de câmera pedindo que ele grave num arquivo novo de cacheDir/fotos, compartilhado
 * pelo FileProvider; [onFoto] recebe o Uri desse arquivo quando a foto é tirada.
 */
@Composable
internal fun rememberCamera(onFoto: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The pending Uri uses rememberSaveable because the activity may be destroyed and recreated
    // while the camera app is open. Without it, the result would arrive with no Uri and the photo
    // would be ignored.
    var uriPendente by rememberSaveable { mutableStateOf<Uri?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { tirada ->
        val uri = uriPendente
        // The Uri is cleared before the result is checked, so a cancelled capture does not leave a
        // stale Uri for the next launch.
        uriPendente = null
        // tirada is false when the user backs out of the camera. In that case onFoto is not called
        // and the temp file in cacheDir/fotos is left unused.
        if (tirada && uri != null) onFoto(uri)
    }
    return {
        // mkdirs does nothing if the folder already exists, and createTempFile gives each capture
        // a unique name, so repeated photos never overwrite each other.
        val pasta = File(context.cacheDir, "fotos").apply { mkdirs() }
        // The authority must match a FileProvider declared for this package with a path covering
        // cacheDir/fotos, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            File.createTempFile("foto-", ".jpg", pasta),
        )
        // The Uri is stored before launching so that the result callback knows which file to
        // report.
        uriPendente = uri
        launcher.launch(uri)
    }
}

/** Comprime a foto tirada para um item e a anexa a ele, ou registra o motivo da falha. */
internal suspend fun processItemFoto(
    context: Context,
    uri: Uri,
    viewModel: ChecklistViewModel,
    template: ChecklistTemplateDto
) {
    // This follows the same flow as the vehicle-photo slots, except that the result goes to
    // addItemFoto under the item's template id.
    when (val resultado = comprimirParaDataUriAsync(context, uri)) {
        is ResultadoCompressao.Sucesso -> viewModel.addItemFoto(template.id, FotoCapturada(resultado.dataUri, uri))
        is ResultadoCompressao.Falha -> viewModel.registrarErroCapturaFoto(resultado.motivo)
    }
}
