/*
 * Per-item form entry, defaulting to STATUS_OK, empty description, no photos.
 */
package br.com.lanrovio.checklist.ui.checklist

data class ItemFormState(
    val status: String = STATUS_OK,
    val descricao: String = "",
    val fotos: List<FotoCapturada> = emptyList()
)
