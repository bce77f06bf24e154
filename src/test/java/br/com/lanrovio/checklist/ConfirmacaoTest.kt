/*
 * Tests what happens after a checklist is submitted: generating and sharing the PDF, going back to
 * a cleared search, and the PDF generator called directly with long and accented content. The
 * shared PDF is read back through the content resolver and its text is extracted with PDFBox, so
 * the test checks what the file really contains and not what the screen shows.
 */
package br.com.lanrovio.checklist

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithText
import br.com.lanrovio.checklist.data.remote.dto.ChecklistTemplateDto
import br.com.lanrovio.checklist.data.remote.dto.VeiculoDto
import br.com.lanrovio.checklist.ui.checklist.ItemFormState
import br.com.lanrovio.checklist.util.gerarPdfChecklist
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Confirmação: o PDF compartilhado e o recomeço numa busca vazia. */
class ConfirmacaoTest : AppTeste() {

    /**
     * Loads the PDF and returns its extracted text together with its page count, closing the
     * document afterwards.
     */
    private fun textoDoPdf(pdf: java.io.InputStream) = PDDocument.load(pdf).use { PDFTextStripper().getText(it) to it.numberOfPages }

    @Test
    fun geraECompartilhaOPdf() {
        abrirFormulario()
        digitar("KM atual", "50100")
        // quebra de linha e emoji do teclado do celular, fora do WinAnsi da Helvetica
        enviarComPneuAvariado("Pneu furado\ntraseiro 🚗")
        tocar("📄 Gerar PDF do Checklist")

        var escolha: Intent? = null
        // As intents da câmera também foram registradas; a do compartilhamento vem por último.
        esperar { cenario.onActivity { escolha = shadowOf(it).nextStartedActivity }; escolha?.action == Intent.ACTION_CHOOSER }
        val envio = escolha!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", envio.type)
        // The app that receives the share must be allowed to read the content URI, or it cannot
        // open the PDF.
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("br.com.lanrovio.checklist.fileprovider", uri.authority)

        val (texto, _) = textoDoPdf(app.contentResolver.openInputStream(uri)!!)
        // The line break becomes a space and the emoji is removed, so the text reads "Pneu furado
        // traseiro". The KM is written with a dot as thousands separator, as in 50.100.
        listOf("ABC1D23", "João da Silva", "KM: 50.100 km", "AVARIADO", "Pneu furado traseiro", "7 iten(s) OK").forEach {
            assertTrue("PDF sem \"$it\"", texto.contains(it))
        }
    }

    @Test
    fun voltarLimpaEPermiteNovoChecklist() {
        abrirFormulario()
        digitar("KM atual", "50100")
        enviarComPneuAvariado()
        tocar("Voltar para Minhas Frotas")
        esperarTexto("Buscar veículo")
        // Going back clears the plate, so the next search starts empty.
        compose.onNodeWithText("Placa").assertTextEquals("Placa", "")

        digitar("Placa", "CAM2B45")
        tocar("Buscar")
        esperarTexto("Volvo FH 540")
        // A new vehicle starts with an empty KM field and does not keep the last value typed.
        compose.onNodeWithText("KM atual").assertTextEquals("KM atual", "")
    }

    @Test
    fun pdfQuebraPaginaTiraAcentoForaDoWinAnsiENomeiaPeloMotorista() {
        val veiculo = VeiculoDto(id = 1, placa = "ABC1D23", marca = "Fiat", modelo = "Strada")
        // 80 items spread over 8 categories force a page break. The "ő" falls outside WinAnsi and
        // must come out as a plain "o".
        val templates = List(80) { ChecklistTemplateDto(it, "Item ${it + 1}", "Categoria ${it / 10}") } +
            ChecklistTemplateDto(99, "Pőlo de freio")
        val estados = mapOf(99 to ItemFormState(status = "avariado", descricao = "Trinca no pőlo"))
        val hoje = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        val arquivo = gerarPdfChecklist(app, veiculo, templates, estados, "", "Ana Maria", emptyList(), emptyMap())
        // The driver's name is uppercased and its space becomes a hyphen, followed by today's
        // date.
        assertEquals("checklist-ABC1D23-ANA-MARIA-$hoje.pdf", arquivo.name)
        val (texto, paginas) = textoDoPdf(arquivo.inputStream())
        assertTrue(paginas > 1)
        listOf("Item 80", "Polo de freio", "Trinca no polo", "Fiat Strada", "80 iten(s) OK").forEach {
            assertTrue("PDF sem \"$it\"", texto.contains(it))
        }

        // With no driver the name part is left out, and the file is still saved under
        // cacheDir/pdfs.
        val semMotorista = gerarPdfChecklist(app, veiculo, templates.take(1), emptyMap(), "", null, emptyList(), emptyMap())
        assertEquals(File(app.cacheDir, "pdfs/checklist-ABC1D23-$hoje.pdf"), semMotorista)
    }
}
