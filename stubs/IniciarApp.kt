/*
 * O início do app aqui, onde não há aparelho: o Robolectric faz o papel do Android. Instala o stand-in do
 * Keystore, sobe o stand-in do servidor em 127.0.0.1, abre a MainActivity como o launcher abriria,
 * imprime os textos da primeira tela e grava uma imagem dela em target/tela-inicial.png.
 *   mvn -q test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package br.com.lanrovio.checklist.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import br.com.lanrovio.checklist.MainActivity
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IniciarApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun iniciar() {
        ActivityScenario.launch(MainActivity::class.java).use { cenario ->
            compose.waitForIdle()
            println("== Servidor da API (stand-in): ${servidor.url}")
            println("== Tela:")
            textos(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            cenario.onActivity { activity ->
                val tela = activity.window.decorView
                val bitmap = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
                tela.draw(Canvas(bitmap))
                val arquivo = File("target/tela-inicial.png")
                arquivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Imagem da tela: ${arquivo.absolutePath}")
            }
        }
    }

    private fun textos(no: SemanticsNode): List<String> =
        listOfNotNull(
            no.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[imagem] $it" },
            no.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            no.config.getOrNull(SemanticsProperties.EditableText)?.let { "[campo] $it" },
        ) + no.children.flatMap { textos(it) }

    companion object {
        private lateinit var servidor: ServidorApiStub

        // Antes de o Robolectric criar o LanroVioApp: o onCreate dele já lê o token (Keystore) e monta a API.
        @JvmStatic
        @BeforeClass
        fun prepararAparelho() {
            AndroidKeyStoreStub.instalar()
            servidor = ServidorApiStub().apply { iniciar() }
        }

        @JvmStatic
        @AfterClass
        fun desligar() = servidor.parar()
    }
}
