/*
 * Result of a photo compression: the data URI, or a readable failure reason.
 */
package br.com.lanrovio.checklist.util

sealed class ResultadoCompressao {
    data class Sucesso(val dataUri: String) : ResultadoCompressao()
    data class Falha(val motivo: String) : ResultadoCompressao()
}
