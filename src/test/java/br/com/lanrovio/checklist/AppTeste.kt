/*
 * Base class for Robolectric UI tests that drive the real MainActivity against ServidorApiStub.
 * The companion installs AndroidKeyStoreStub and starts the server once per class, before the
 * application object exists. Each test resets the server data and the FileProvider cache, opens
 * the activity through abrirApp and closes the scenario afterwards. The helpers build on each
 * other: abrirNaBusca logs in, abrirFormulario searches a plate, and enviarComPneuAvariado fills
 * and sends the form, while responderCamera plays the camera app and jpeg produces real image
 * bytes.
 */
package br.com.lanrovio.checklist

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.lanrovio.checklist.stubs.AndroidKeyStoreStub
import br.com.lanrovio.checklist.ui.checklist.ChecklistViewModel
import br.com.lanrovio.checklist.stubs.ServidorApiStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Base dos testes: o app como o Robolectric o inicia, falando com o stand-in do servidor. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTeste {

    /**
     * An empty compose rule is used because the activity is launched by hand through
     * ActivityScenario and not by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected lateinit var cenario: ActivityScenario<MainActivity>
    protected val app: LanroVioApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun dadosIniciais() {
        servidor.reiniciarDados()
        // O FileProvider guarda as pastas numa cache estática; cada teste do Robolectric tem outro cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun fecharApp() {
        // Tests that never call abrirApp have no scenario, so the isInitialized check avoids
        // UninitializedPropertyAccessException.
        if (::cenario.isInitialized) cenario.close()
    }

    fun abrirApp() {
        cenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /**
     * Polls the semantics tree for up to 5 seconds. With substring true, "Protocolo" would also
     * match "Protocolo #1001".
     */
    fun esperarTexto(texto: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(texto, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun esperarImagem(descricao: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithContentDescription(descricao).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performTextReplacement replaces the whole field content, so pre-filled values such as saved
     * credentials are overwritten rather than appended to.
     */
    fun digitar(campo: String, texto: String) = visivel(campo).performTextReplacement(texto)

    fun tocar(texto: String) = visivel(texto).performClick()

    /** O primeiro nó com o texto; rola até ele quando está numa tela com rolagem (o formulário). */
    private fun visivel(texto: String) = compose.onAllNodesWithText(texto)[0].apply {
        // Walks up the node's parents. If any ancestor supports ScrollBy, the node may be
        // off-screen, so it is scrolled into view before the action.
        if (fetchSemanticsNode().let { no -> generateSequence(no.parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config } }) {
            performScrollTo()
        }
    }

    /** Deixa correr o tempo do relógio do Android (ex.: a espera de 250 ms das sugestões). */
    fun passarTempo(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Espera o view model (fora da tela) ficar como se pede, deixando o looper principal rodar. */
    fun esperar(condicao: () -> Boolean) {
        // Runs up to 200 rounds of 50 ms of looper time, about 10 s in total, before failing.
        repeat(200) {
            passarTempo(50)
            if (condicao()) return
            // The real sleep gives background threads time to make progress between looper
            // advances.
            Thread.sleep(20)
        }
        throw AssertionError("condição não atendida")
    }

    fun entrar(usuario: String = "joao.silva", senha: String = "frota123") {
        digitar("Usuário", usuario)
        digitar("Senha", senha)
        tocar("Entrar")
    }

    fun abrirNaBusca() {
        abrirApp()
        entrar()
        esperarTexto("Buscar veículo")
    }

    fun abrirFormulario(placa: String = "ABC1D23") {
        abrirNaBusca()
        digitar("Placa", placa)
        tocar("Buscar")
        esperarTexto("KM atual")
    }

    /** Faz o papel do app de câmera: grava o JPEG no Uri pedido e devolve RESULT_OK. */
    fun responderCamera(jpeg: ByteArray) {
        compose.waitForIdle()
        // Plays the camera's part on the activity thread, taking the TakePicture request that
        // rememberCamera just started.
        cenario.onActivity { activity ->
            val pedido = shadowOf(activity).nextStartedActivityForResult
            // EXTRA_OUTPUT holds the FileProvider Uri that rememberCamera created for this
            // capture.
            val uri = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // Writing through the content resolver puts the bytes into that cache file, just as a
            // camera app would.
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
            shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent())
        }
    }

    /** View model sobre o repositório do app, já logado no stand-in. */
    fun viewModelLogado(): ChecklistViewModel {
        // Logging in stores the session in the app's repository. The call log is cleared
        // afterwards, so tests see only the requests made by the new view model.
        runBlocking { app.authRepository.login("joao.silva", "frota123") }
        servidor.chamadas.clear()
        return ChecklistViewModel(app.checklistRepository)
    }

    /** O view model do checklist que a MainActivity usa (o mesmo das telas). */
    fun checklistViewModel(): ChecklistViewModel {
        lateinit var vm: ChecklistViewModel
        // ViewModelProvider on the activity returns the instance the screens already hold instead
        // of creating a new one.
        cenario.onActivity { vm = ViewModelProvider(it)[ChecklistViewModel::class.java] }
        return vm
    }

    fun tirarFoto(botao: String, descricaoDaMiniatura: String) {
        tocar(botao)
        responderCamera(jpeg(640, 480))
        esperarImagem(descricaoDaMiniatura)
    }

    /** No formulário com KM preenchido: tira as fotos do veículo, marca "Pneus" avariado com foto e envia. */
    fun enviarComPneuAvariado(descricao: String = "Pneu furado") {
        tirarFoto("📷 Tirar foto", "Foto Frente")
        tirarFoto("📷 Tirar foto", "Foto Traseira")
        tocar("Avariado")
        digitar("Descrição da avaria", descricao)
        tirarFoto("📷 Adicionar foto", "Foto 1 de Pneus")
        tocar("Enviar Checklist")
        esperarTexto("Protocolo #1001")
    }

    /** JPEG de verdade, de uma cor só, com a orientação EXIF pedida. */
    fun jpeg(largura: Int, altura: Int, orientacao: Int = ExifInterface.ORIENTATION_NORMAL): ByteArray {
        val arquivo = File.createTempFile("teste", ".jpg")
        // Makes a solid-color bitmap and compresses it at quality 90. The EXIF orientation is
        // written afterwards so that tests can check how rotation is handled.
        val bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 58, 138)) }
        arquivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(arquivo).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientacao.toString())
            saveAttributes()
        }
        return arquivo.readBytes()
    }

    companion object {
        lateinit var servidor: ServidorApiStub

        // Roda antes de o Robolectric criar o LanroVioApp, cujo onCreate lê o Keystore e monta a API.
        @JvmStatic
        @BeforeClass
        fun prepararAparelho() {
            AndroidKeyStoreStub.instalar()
            servidor = ServidorApiStub().apply { iniciar() }
        }

        @JvmStatic
        @AfterClass
        fun desligarServidor() = servidor.parar()
    }
}
