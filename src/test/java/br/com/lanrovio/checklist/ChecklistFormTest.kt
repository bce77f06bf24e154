/*
 * Tests the checklist form through the screen and through the view model: the KM checks, the two
 * required vehicle photos, damaged items with their descriptions and photos, and submission. The
 * view-model tests first load ABC1D23, whose last KM is 50000, and all KM limits are counted from
 * that value. Submitted checklists are read back from servidor.checklists as JSON so the test can
 * check the fields that were sent.
 */
package br.com.lanrovio.checklist

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.exifinterface.media.ExifInterface
import br.com.lanrovio.checklist.data.remote.dto.ChecklistTemplateDto
import br.com.lanrovio.checklist.ui.checklist.FotoCapturada
import br.com.lanrovio.checklist.util.ResultadoCompressao
import br.com.lanrovio.checklist.util.comprimirParaDataUriAsync
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Formulário do checklist: KM, fotos do veículo, itens avariados e o envio. */
class ChecklistFormTest : AppTeste() {

    @Test
    fun formularioComKmFotosEItemAvariado() {
        abrirFormulario()
        esperarTexto("Informe o KM atual antes de enviar.")
        // The letter is dropped, so "5a2001" becomes 52001. That is 2001 km above 50000, which
        // shows the over-2,000 warning.
        digitar("KM atual", "5a2001")
        esperarTexto("Diferença maior que 2.000 km", substring = true)
        digitar("KM atual", "50100")

        tirarFoto("📷 Tirar foto", "Foto Frente")
        // Only the Frente slot is filled, so only Traseira is still listed as missing.
        esperarTexto("Faltam 1 foto(s) do veículo: Traseira.")
        val vm = checklistViewModel()
        // The first photo is kept so the test can see that "Trocar" put a different capture in
        // slot 1.
        val primeira = vm.fotosVeiculo.getValue(1)
        tocar("Trocar")
        responderCamera(jpeg(800, 600))
        esperar { vm.fotosVeiculo[1] != primeira }
        // Removing the Frente photo leaves both slots empty again.
        tocar("✕")
        esperarTexto("Faltam 2 foto(s) do veículo: Frente, Traseira.")

        listOf("Rodas", "Iluminação", "Carroceria", "Outros", "Extintor").forEach { esperarTexto(it) }
        // "Avariado" is set on the first item shown, Pneus, and that item then asks for a
        // description and photos.
        tocar("Avariado")
        esperarTexto("1 avariado(s)")
        digitar("Descrição da avaria", "Pneu dianteiro careca")
        tirarFoto("📷 Adicionar foto", "Foto 1 de Pneus")
        tocar("✕")
        compose.waitForIdle()
        compose.onNodeWithText("Foto 1 de Pneus").assertDoesNotExist()

        // Categoria fechada esconde os itens.
        tocar("Rodas")
        compose.onNodeWithText("Estepe").assertDoesNotExist()
    }

    @Test
    fun enviaChecklistEMostraProtocolo() {
        abrirFormulario()
        tocar("Enviar Checklist")
        // The blocking message on submit is different from the live hint shown while the KM field
        // is empty.
        esperarTexto("Informe o KM atual para continuar.")
        digitar("KM atual", "50100")
        tocar("Enviar Checklist")
        esperarTexto("Faltam fotos: Frente, Traseira.")

        enviarComPneuAvariado()
        esperarTexto("1 item(ns) avariado(s) aguardam aprovação do gestor.")

        val enviado = servidor.checklists.single()
        assertEquals(50100, enviado.getValue("km_atual").jsonPrimitive.int)
        // Vehicle photos are keyed by slot number, 1 for Frente and 2 for Traseira.
        assertEquals(setOf("1", "2"), enviado.getValue("fotos_veiculo").jsonObject.keys)
        val itens = enviado.getValue("itens").jsonArray.map { it.jsonObject }
        // All eight templates are sent. The seven items that were never touched go out as "ok".
        assertEquals(8, itens.size)
        val pneus = itens.first { it.getValue("template_id").jsonPrimitive.int == 1 }
        assertEquals("avariado", pneus.getValue("status").jsonPrimitive.content)
        assertEquals("Pneu furado", pneus.getValue("descricao").jsonPrimitive.content)
        assertTrue(pneus.getValue("fotos").jsonArray.single().jsonPrimitive.content.startsWith("data:image/jpeg;base64,"))
        assertEquals(7, itens.count { it.getValue("status").jsonPrimitive.content == "ok" })
    }

    private fun foto() = FotoCapturada("data:image/jpeg;base64,AA==", Uri.parse("content://teste/1"))

    /**
     * Logs in a view model and waits until ABC1D23 has loaded, so the limits are based on the last
     * KM of 50000.
     */
    private fun viewModelComVeiculo() = viewModelLogado().apply {
        onPlacaChange("ABC1D23")
        buscarVeiculo {}
        esperar { veiculo != null }
    }

    @Test
    fun regrasDeKmFotosEItens() {
        val vm = viewModelComVeiculo()

        // The limits are checked at their edges: 52000 (exactly +2000) passes, 52001 fails, and
        // 49999 falls below the last KM.
        val casos = listOf(
            "" to "Informe o KM atual para continuar.",
            "49999" to "KM não pode ser menor que o anterior (50000 km).",
            "52001" to "KM muito maior que o anterior (50000 km) — diferença de mais de 2.000 km. Confira se digitou certo.",
            "52000" to null,
        )
        for ((km, erro) in casos) {
            vm.onKmAtualChange(km)
            vm.enviarChecklist {}
            assertEquals("KM $km", erro, vm.kmErro)
        }
        // The submit attempts above also set the photo error, because no photo had been added yet.
        assertEquals("Faltam fotos: Frente, Traseira.", vm.fotosVeiculoErro)
        vm.setFotoVeiculo(1, foto())
        vm.setFotoVeiculo(2, foto())
        assertNull(vm.getAvisoFotosLive())
        vm.removeFotoVeiculo(2)
        assertEquals("Faltam 1 foto(s) do veículo: Traseira.", vm.getAvisoFotosLive())

        vm.toggleStatus(3)
        // Toggling item 4 twice brings it back to OK, so only item 3 is damaged.
        vm.toggleStatus(4)
        vm.toggleStatus(4)
        assertEquals(listOf<ChecklistTemplateDto>(vm.templates.first { it.id == 3 }), vm.getItensAvariados())
        val fotos = List(3) { FotoCapturada("data:$it", Uri.parse("content://teste/$it")) }
        fotos.forEach { vm.addItemFoto(3, it) }
        // Index 1 removes the middle photo. Index 7 is out of range and leaves the list as it was.
        vm.removeItemFoto(3, 1)
        vm.removeItemFoto(3, 7)
        assertEquals(listOf(fotos[0], fotos[2]), vm.itemStates[3]?.fotos)
    }

    @Test
    fun erroDoServidorNoEnvioAparece() {
        val vm = viewModelComVeiculo()
        vm.setFotoVeiculo(1, foto())
        vm.setFotoVeiculo(2, foto())
        vm.onKmAtualChange("50100")
        var enviados = 0
        vm.enviarChecklist { enviados++ }
        esperar { enviados == 1 }

        // O formulário ainda tem o KM anterior (50000); o servidor já tem 50100.
        vm.onKmAtualChange("50050")
        // The server now holds 50100 and rejects 50050 with its own message. The success callback
        // does not run again.
        vm.enviarChecklist { enviados++ }
        esperar { vm.erroEnvio != null }
        assertEquals("KM informado (50050) é menor que o último registrado (50100 km).", vm.erroEnvio)
        assertEquals(1, enviados)
    }

    @Test
    fun compressaoGiraPeloExifReduzA800EFalhaComArquivoVazio() = runBlocking {
        // A 2000×1000 image with a 90° EXIF rotation becomes 1000×2000. Scaling the long side to
        // 800 gives 400×800.
        val arquivo = File(app.cacheDir, "grande.jpg").apply { writeBytes(jpeg(2000, 1000, ExifInterface.ORIENTATION_ROTATE_90)) }
        val resultado = comprimirParaDataUriAsync(app, Uri.fromFile(arquivo)) as ResultadoCompressao.Sucesso
        val bytes = android.util.Base64.decode(resultado.dataUri.substringAfter("base64,"), 0)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(400 to 800, bitmap.width to bitmap.height)

        val vazio = File(app.cacheDir, "vazio.jpg").apply { writeBytes(ByteArray(0)) }
        // An empty file gives a Falha result whose reason mentions 0 bytes, instead of a data URI.
        val falha = comprimirParaDataUriAsync(app, Uri.fromFile(vazio)) as ResultadoCompressao.Falha
        assertTrue(falha.motivo, falha.motivo.contains("0 bytes"))
    }
}
