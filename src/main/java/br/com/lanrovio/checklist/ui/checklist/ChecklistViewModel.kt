package br.com.lanrovio.checklist.ui.checklist

/**
 * Status values are plain strings; ItemFormState defaults to STATUS_OK.
 */
const val STATUS_OK = "ok"
const val STATUS_AVARIADO = "avariado"
