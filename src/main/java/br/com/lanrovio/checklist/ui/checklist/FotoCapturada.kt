/*
 * Pairs a captured photo's data URI, sent on submit, with its source Uri.
 */
package br.com.lanrovio.checklist.ui.checklist

import android.net.Uri

data class FotoCapturada(
    val dataUri: String,
    val arquivoOriginal: Uri
)
