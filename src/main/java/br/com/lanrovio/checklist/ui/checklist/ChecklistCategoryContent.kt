/*
 * Renders one collapsible checklist category: a tappable header with the category name, a
 * damaged-count badge and an arrow, then one row per template item when open. The view model holds
 * the shared state. The header click calls toggleCategoria, but the open state arrives as `aberta`
 * rather than being read here. Each row reads its form state from viewModel.itemStates and sends
 * edits back to the view model by template id.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lanrovio.checklist.data.remote.dto.ChecklistTemplateDto
import kotlinx.coroutines.launch

// ── Composable de categoria colapsável ────────────────────────────────────────

@Composable
internal fun CategoriaAccordion(
    viewModel: ChecklistViewModel,
    categoria: String,
    aberta: Boolean,
    itensDaCategoria: List<ChecklistTemplateDto>,
    avariadosDaCategoria: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context
) {
    // The column stacks the header above the optional item list.
    Column {
        // Cabeçalho clicável
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Tw.blue50)
                .clickable { viewModel.toggleCategoria(categoria) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(categoria, color = Tw.blue800, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The badge appears only for a positive count, so zero hides it.
                if (avariadosDaCategoria > 0) {
                    Text(
                        "$avariadosDaCategoria avariado(s)",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .background(Tw.red100, RoundedCornerShape(50))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Tw.red600, fontSize = 10.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            // The arrow points up while the section is open and down while it is closed.
            Text(if (aberta) "▲" else "▼", color = Tw.blue800, fontSize = 12.sp)
        }

        // When closed, no item rows are composed at all.
        if (aberta) {
            // Dividers go only before rows after the first, so three items get two dividers.
            itensDaCategoria.forEachIndexed { index, template ->
                if (index > 0) HorizontalDivider(color = Tw.gray100)
                // An item with no entry yet is drawn from a fresh default ItemFormState, and that
                // default is not stored in the map.
                val state = viewModel.itemStates[template.id] ?: ItemFormState()
                // Photo picks start processItemFoto in a coroutine on the given scope, so the work
                // runs outside composition.
                ItemChecklistRow(
                    template = template,
                    state = state,
                    onToggleStatus = { viewModel.toggleStatus(template.id) },
                    onSetDescricao = { desc -> viewModel.setItemDescricao(template.id, desc) },
                    onPickFoto = { uri ->
                        scope.launch { processItemFoto(context, uri, viewModel, template) }
                    },
                    onRemoverFoto = { idx -> viewModel.removeItemFoto(template.id, idx) }
                )
            }
        }
    }
}
