/*
 * Holds the DEBUG flag as a compile-time constant, and here it is always true.
 */
package br.com.lanrovio.checklist

/** No build Android o Gradle gera esta classe; aqui (build Maven, de depuração) ela é escrita à mão. */
object BuildConfig {
    const val DEBUG = true
}
