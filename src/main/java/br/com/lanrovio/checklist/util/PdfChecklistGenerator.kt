/*
 * Builds a multi-page A4 PDF report of a filled vehicle checklist with PdfBox-Android, saves it
 * under the app cache and shares it with other apps. gerarPdfChecklist draws from top to bottom
 * while tracking a running y measured from the page top. It draws the header band, the vehicle
 * box, the photo grid, the item rows grouped by category, the summary and the footer. The helpers
 * retangulo, bordaRetangulo, texto and imagem turn that top-based y into PDF's bottom-based
 * coordinates through yPdf. One content stream is open at a time: every page break closes the
 * current stream before novaPaginaFisica adds a page and opens the next. The last stream is closed
 * before the document is saved. compartilharPdf then sends the saved file through a FileProvider
 * URI.
 */
package br.com.lanrovio.checklist.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import br.com.lanrovio.checklist.data.remote.dto.ChecklistTemplateDto
import br.com.lanrovio.checklist.data.remote.dto.FotoVeiculoTemplateDto
import br.com.lanrovio.checklist.data.remote.dto.VeiculoDto
import br.com.lanrovio.checklist.ui.checklist.FotoCapturada
import br.com.lanrovio.checklist.ui.checklist.ItemFormState
import br.com.lanrovio.checklist.ui.checklist.STATUS_AVARIADO
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/*
 * Gera um PDF do checklist preenchido e permite compartilhar pelo Android.
 */

/** margem e tamanho de fonte padrão em pontos PDF */
private const val MARGEM = 32f

/** A4 em pontos */
private val PAGINA_LARGURA = PDRectangle.A4.width
/**
 * Page height is what yPdf subtracts from, so every top-based y in this file is flipped against
 * it.
 */
private val PAGINA_ALTURA = PDRectangle.A4.height

/** limite vertical antes de quebrar página */
private val LIMITE_INFERIOR = PAGINA_ALTURA - MARGEM

/**
 * Standard Type 1 fonts only cover a fixed single-byte character set, so characters outside it
 * fail to encode; textoSeguro deals with that before anything is measured or drawn.
 */
private val FONTE_NORMAL = PDType1Font.HELVETICA
private val FONTE_NEGRITO = PDType1Font.HELVETICA_BOLD

/**
 * Tenta preservar acentos usando a fonte passada; se o texto não for
 * codificável, removemos diacríticos via Unicode decomposition (mantém o
 * caractere base legível, p/ não sumir a palavra inteira).
 */
private fun textoSeguro(fonte: PDFont, texto: String): String =
    try {
        // encode is used only as a probe that throws on any character it can't map; its result is
        // discarded.
        fonte.encode(texto)
        // When everything encodes, the text is kept unchanged, so "Gestão" keeps its accent with
        // Helvetica.
        texto
    } catch (_: Exception) {
        // NFD splits an accented letter into base plus combining mark and \p{Mn} drops the marks,
        // so "Gestão" becomes "Gestao". Line breaks and tabs become spaces, and what the font still
        // can't encode (an emoji, for example) is dropped.
        texto
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("\\s".toRegex(), " ")
            .filter { c -> runCatching { fonte.encode(c.toString()) }.isSuccess }
    }

/**
 * Decodifica a foto orientada para o PDF. Tenta primeiro o arquivo
 * original, e cai para o `dataUri` se isso falhar.
 */
private fun decodificarFotoParaPdf(context: Context, foto: FotoCapturada): Bitmap? =
    try {
        // MAX_DIMENSAO_FOTO_PDF is passed as the size argument; any exception from decoding the
        // original file is turned into null.
        decodificarBitmapOrientado(context, foto.arquivoOriginal, MAX_DIMENSAO_FOTO_PDF)
    } catch (_: Exception) {
        // A null from either the exception or the decoder falls through the elvis to the dataUri
        // decode; if that is also null, the callers leave the photo cell empty.
        null
    } ?: dataUriParaBitmap(foto.dataUri)

/**
 * Compacta o bitmap em JPEG antes de embutir no PDF.
 */
private fun bitmapParaImagemPdf(documento: PDDocument, bitmap: Bitmap): PDImageXObject {
    // The bitmap is re-encoded as JPEG at QUALIDADE_JPEG_PDF on every call, so the PDF stores
    // compressed JPEG data rather than raw pixels.
    val bytes = ByteArrayOutputStream().use { baos ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALIDADE_JPEG_PDF, baos)
        baos.toByteArray()
    }
    return JPEGFactory.createFromStream(documento, ByteArrayInputStream(bytes))
}

/**
 * Gera o PDF e devolve o arquivo gerado (cacheDir). A UI deve compartilhá-lo
 * via ACTION_SEND usando URI do FileProvider.
 */
fun gerarPdfChecklist(
    context: Context,
    veiculo: VeiculoDto,
    templates: List<ChecklistTemplateDto>,
    itemStates: Map<Int, ItemFormState>,
    kmAtual: String,
    motoristaNome: String?,
    fotosVeiculoTemplates: List<FotoVeiculoTemplateDto>,
    fotosVeiculo: Map<Int, FotoCapturada>,
): File {
    // The document stays open until it is saved and closed at the end of this function.
    val documento = PDDocument()
    // st is a var because each page break replaces it with the new page's stream.
    var st = novaPaginaFisica(documento)
    // The same timestamp is printed in the header and in the footer.
    val agora = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date())

    // --------------------------------------------------------------------
    // Cabeçalho
    // --------------------------------------------------------------------
    // bg-blue-900 ⇒ #1E3A8A
    retangulo(st, 0f, 0f, PAGINA_LARGURA, 60f, 0x1E, 0x3A, 0x8A)
    // The y values given to texto are baselines measured from the top; 30 and 45 both fall inside
    // the 60-pt blue band drawn above.
    texto(
        st,
        "Checklist Veicular",
        x = MARGEM,
        y = 30f,
        tamanho = 16f,
        fonte = FONTE_NEGRITO,
        r = 0xFF, g = 0xFF, b = 0xFF,
    )
    texto(
        st,
        "LanroVio — Plataforma de Gestão de Frotas",
        x = MARGEM,
        y = 45f,
        tamanho = 9f,
        fonte = FONTE_NORMAL,
        r = 0xFF, g = 0xFF, b = 0xFF,
    )
    // Right alignment makes the date end exactly at the right margin, because texto subtracts the
    // measured width from x.
    texto(
        st,
        agora,
        x = PAGINA_LARGURA - MARGEM,
        y = 45f,
        tamanho = 9f,
        fonte = FONTE_NORMAL,
        r = 0xFF, g = 0xFF, b = 0xFF,
        alinhamento = Alinhamento.DIREITA,
    )

    // --------------------------------------------------------------------
    // Caixa de dados do veículo (bg-blue-50 + border-blue-300)
    // --------------------------------------------------------------------
    var y = 78f
    // The box spans y 78 to 136 and is 531.28 pt wide, which is the A4 width minus both margins.
    val alturaBoxVeiculo = 58f
    retangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaBoxVeiculo, 0xEF, 0xF6, 0xFF)
    bordaRetangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaBoxVeiculo, 0x93, 0xC5, 0xFD)

    texto(st, veiculo.placa, x = MARGEM + 10f, y = y + 26f, tamanho = 22f, fonte = FONTE_NEGRITO, r = 0x1E, g = 0x3A, b = 0x8A)
    // Falls back from descricao to "marca modelo" with nulls skipped, then to "Veículo" when that
    // is blank; marca "Fiat" with a null modelo gives "Fiat".
    val descricaoVeiculo = veiculo.descricao
        ?: listOfNotNull(veiculo.marca, veiculo.modelo).joinToString(" ").ifBlank { "Veículo" }
    texto(st, descricaoVeiculo, x = MARGEM + 10f, y = y + 42f, tamanho = 10f, fonte = FONTE_NORMAL, r = 0x4B, g = 0x55, b = 0x63)

    // Right-aligned driver and KM texts end 10 pt inside the box's right edge.
    val xDireita = PAGINA_LARGURA - MARGEM - 10f
    if (!motoristaNome.isNullOrBlank()) {
        texto(st, "Motorista:", x = xDireita, y = y + 18f, tamanho = 8.5f, fonte = FONTE_NEGRITO, r = 0x1E, g = 0x3A, b = 0x8A, alinhamento = Alinhamento.DIREITA)
        texto(st, motoristaNome, x = xDireita, y = y + 30f, tamanho = 9.5f, fonte = FONTE_NORMAL, r = 0x4B, g = 0x55, b = 0x63, alinhamento = Alinhamento.DIREITA)
    }
    // An empty or non-numeric value such as "12.500" skips the KM line; 12500 is printed as "KM:
    // 12.500 km".
    kmAtual.toIntOrNull()?.let {
        texto(st, "KM: ${formatarKmPdf(it)} km", x = xDireita, y = y + 48f, tamanho = 8.5f, fonte = FONTE_NEGRITO, r = 0x1E, g = 0x3A, b = 0x8A, alinhamento = Alinhamento.DIREITA)
    }

    // Moves below the box plus a 16-pt gap: 78 + 58 + 16 = 152.
    y += alturaBoxVeiculo + 16f

    // --------------------------------------------------------------------
    // Fotos do veículo — grade
    // --------------------------------------------------------------------
    if (fotosVeiculoTemplates.isNotEmpty()) {
        texto(st, "Fotos do Veículo", x = MARGEM, y = y + 4f, tamanho = 11f, fonte = FONTE_NEGRITO, r = 0x1E, g = 0x3A, b = 0x8A)
        y += 14f
        val tamanhoFoto = 64f
        val espacoFoto = 8f
        var px = MARGEM
        for (tpl in fotosVeiculoTemplates) {
            // With a 72-pt step starting at 32, a cell at px 464 ends at 528 and fits, while one
            // at 536 would pass 563.28, so each row holds 7 photos.
            if (px + tamanhoFoto > PAGINA_LARGURA - MARGEM) {
                px = MARGEM
                // The row step is the 64-pt photo plus 16 pt for its caption.
                y += tamanhoFoto + 16f
            }
            // The check runs before each cell, so a row that wouldn't fit starts at the top margin
            // of a new page.
            if (y + tamanhoFoto + 16f > LIMITE_INFERIOR) {
                st.close(); st = novaPaginaFisica(documento); y = MARGEM; px = MARGEM
            }
            // A template with no captured photo still gets its caption, which leaves an empty
            // cell.
            val foto = fotosVeiculo[tpl.id]
            if (foto != null) {
                val bmp = decodificarFotoParaPdf(context, foto)
                if (bmp != null) {
                    imagem(documento, st, bmp, px, y, tamanhoFoto, tamanhoFoto)
                }
            }
            // The caption is centered under the cell, with its baseline 10 pt below the photo.
            texto(st, tpl.nome, x = px + tamanhoFoto / 2, y = y + tamanhoFoto + 10f, tamanho = 7.5f, fonte = FONTE_NORMAL, r = 0x6B, g = 0x72, b = 0x80, alinhamento = Alinhamento.CENTRO)
            px += tamanhoFoto + espacoFoto
        }
        // y still points at the top of the last row, so this adds the photo, the caption and a
        // gap.
        y += tamanhoFoto + 26f
    }

    // --------------------------------------------------------------------
    // Tabela de itens agrupados por categoria
    // --------------------------------------------------------------------
    val categorias = linkedMapOf<String, MutableList<ChecklistTemplateDto>>()
    // The linked map keeps categories in the order they first appear in templates; a null category
    // is grouped under "Outros".
    templates.forEach { t ->
        categorias.getOrPut(t.categoria ?: "Outros") { mutableListOf() }.add(t)
    }

    val larguraConteudo = PAGINA_LARGURA - 2 * MARGEM
    // With 531.28 pt of content, the columns get about 223 pt for the name, 85 pt for the status
    // and 223 pt for the description.
    val larguraNome = larguraConteudo * 0.42f
    val larguraStatus = larguraConteudo * 0.16f
    val larguraDescricao = larguraConteudo - larguraNome - larguraStatus

    // Greedy word wrap measured with Helvetica at 8 pt, split on single spaces; a single word
    // wider than the column stays unbroken on its own line.
    fun quebrarLinhas(textoCompleto: String, largura: Float): List<String> {
        if (textoCompleto.isBlank()) return emptyList()
        val palavras = textoCompleto.split(" ")
        val linhas = mutableListOf<String>()
        var linha = StringBuilder()
        for (palavra in palavras) {
            val teste = if (linha.isEmpty()) palavra else "$linha $palavra"
            val larguraTeste = larguraTexto(teste, 8f)
            // The isNotEmpty test always places the first word, so no empty line is ever emitted.
            if (larguraTeste > largura && linha.isNotEmpty()) {
                linhas += linha.toString()
                linha = StringBuilder(palavra)
            } else {
                linha = StringBuilder(teste)
            }
        }
        if (linha.isNotEmpty()) linhas += linha.toString()
        // Keeping at most 4 lines caps a row at 4 × 9 + 10 = 46 pt; any text beyond that is not
        // printed.
        return linhas.take(4)
    }

    for ((categoria, itens) in categorias) {
        // espaço mínimo: cabeçalho de categoria + pelo menos 1 item
        if (y + 40f > LIMITE_INFERIOR) {
            // The 40-pt reserve covers the 18-pt header plus room for the first row.
            st.close(); st = novaPaginaFisica(documento); y = MARGEM
        }
        // Cabeçalho da categoria (bg blue-100 + blue-800 bold)
        retangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, 18f, 0xDB, 0xEA, 0xFE)
        texto(st, categoria, x = MARGEM + 6f, y = y + 12f, tamanho = 9.5f, fonte = FONTE_NEGRITO, r = 0x1E, g = 0x40, b = 0xAF)
        // Item rows start directly below the 18-pt category header.
        y += 18f

        for (template in itens) {
            // An item with no state uses a default ItemFormState, and the row shows OK unless that
            // default's status equals STATUS_AVARIADO.
            val estado = itemStates[template.id] ?: ItemFormState()
            val avariado = estado.status == STATUS_AVARIADO
            val descricao = estado.descricao

            // bloco dinâmico: se houver descrição, ela ocupa o meio da linha
            val linhasDescricao = if (avariado && !descricao.isNullOrBlank()) {
                // A description is only printed for damaged items, wrapped to the column width
                // minus 8 pt of padding.
                quebrarLinhas(descricao, larguraDescricao - 8f)
            } else emptyList()

            // Rows are at least 16 pt tall; three description lines give 3 × 9 + 10 = 37 pt.
            val alturaLinha = max(16f, linhasDescricao.size * 9f + 10f)

            // The whole row moves to a new page, and the category header is not repeated there.
            if (y + alturaLinha > LIMITE_INFERIOR) {
                st.close(); st = novaPaginaFisica(documento); y = MARGEM
            }

            // bg bicolor por status
            if (avariado) {
                retangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaLinha, 0xFF, 0xF8, 0xF8)
            } else {
                retangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaLinha, 0xFF, 0xFF, 0xFF)
            }

            // Nome do item
            texto(
                st,
                template.nome,
                x = MARGEM + 6f,
                y = y + alturaLinha / 2 + 3f,
                tamanho = 8.5f,
                fonte = FONTE_NORMAL,
                r = 0x1F, g = 0x29, b = 0x37,
            )

            // Pill de status (centralizada na coluna de status)
            val xPill = MARGEM + larguraNome
            if (avariado) {
                // The pill is inset 2 pt from the top and bottom of the row and is 4 pt narrower
                // than the column; its label is centered on the pill's middle.
                retangulo(st, xPill, y + 2f, larguraStatus - 4f, alturaLinha - 4f, 0xFE, 0xF2, 0xF2)
                texto(st, "AVARIADO", x = xPill + (larguraStatus - 4f) / 2, y = y + alturaLinha / 2 + 3f, tamanho = 7.5f, fonte = FONTE_NEGRITO, r = 0xB9, g = 0x1C, b = 0x1C, alinhamento = Alinhamento.CENTRO)
            } else {
                retangulo(st, xPill, y + 2f, larguraStatus - 4f, alturaLinha - 4f, 0xF0, 0xFD, 0xF4)
                texto(st, "OK", x = xPill + (larguraStatus - 4f) / 2, y = y + alturaLinha / 2 + 3f, tamanho = 7.5f, fonte = FONTE_NEGRITO, r = 0x15, g = 0x80, b = 0x3D, alinhamento = Alinhamento.CENTRO)
            }

            // Descrição (se houver)
            var yLinhaTexto = y + 11f
            // The first description baseline sits 11 pt below the row top and each next one 9 pt
            // lower, matching the height formula.
            val xDescricao = MARGEM + larguraNome + larguraStatus
            for (linha in linhasDescricao) {
                texto(st, linha, x = xDescricao, y = yLinhaTexto, tamanho = 8f, fonte = FONTE_NORMAL, r = 0x6B, g = 0x72, b = 0x80)
                yLinhaTexto += 9f
            }

            // The photo strip below is placed after the row height has been added.
            y += alturaLinha

            // Fotos avariadas (se houver), abaixo da linha, em uma faixa
            if (avariado && estado.fotos.isNotEmpty()) {
                // Reserves 44 pt before drawing the label; each photo then checks its own fit.
                if (y + 44f > LIMITE_INFERIOR) {
                    st.close(); st = novaPaginaFisica(documento); y = MARGEM
                }
                texto(st, "Fotos — ${template.nome}:", x = MARGEM + 6f, y = y + 10f, tamanho = 7.5f, fonte = FONTE_NEGRITO, r = 0xB9, g = 0x1C, b = 0x1C)
                y += 14f
                val tamanhoFotoItem = 46f
                var pxItem = MARGEM + 6f
                // At most 5 photos are drawn; with a 52-pt step from 38, the fifth ends at 292, so
                // they stay on one row.
                for (foto in estado.fotos.take(5)) {
                    if (pxItem + tamanhoFotoItem > PAGINA_LARGURA - MARGEM) {
                        pxItem = MARGEM + 6f
                        y += tamanhoFotoItem + 6f
                    }
                    // A photo that would cross the bottom limit moves to a new page, restarting at
                    // the left edge.
                    if (y + tamanhoFotoItem > LIMITE_INFERIOR) {
                        st.close(); st = novaPaginaFisica(documento); y = MARGEM; pxItem = MARGEM + 6f
                    }
                    val bmp = decodificarFotoParaPdf(context, foto)
                    if (bmp != null) {
                        imagem(documento, st, bmp, pxItem, y, tamanhoFotoItem, tamanhoFotoItem)
                    }
                    pxItem += tamanhoFotoItem + 6f
                }
                // Skips past the photos plus a 10-pt gap.
                y += tamanhoFotoItem + 10f
            }
        }
        // Adds a 10-pt gap between categories.
        y += 10f
    }

    // --------------------------------------------------------------------
    // Resumo final (bg-green-50 ou bg-red-50 conforme resultado)
    // --------------------------------------------------------------------
    val totalAvariados = templates.count { itemStates[it.id]?.status == STATUS_AVARIADO }
    // Counts are taken over templates, so items with no state count as OK, and states for ids not
    // in templates are ignored.
    val totalOk = templates.size - totalAvariados

    // The damaged summary needs a second text line at baseline 29, so it is 36 pt tall instead of
    // 24.
    val alturaResumo = if (totalAvariados > 0) 36f else 24f
    if (y + alturaResumo > LIMITE_INFERIOR) {
        st.close(); st = novaPaginaFisica(documento); y = MARGEM
    }
    if (totalAvariados > 0) {
        retangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaResumo, 0xFF, 0xF8, 0xF8)
        bordaRetangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaResumo, 0xFC, 0xA5, 0xA5)
    } else {
        retangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaResumo, 0xF0, 0xFD, 0xF4)
        bordaRetangulo(st, MARGEM, y, PAGINA_LARGURA - 2 * MARGEM, alturaResumo, 0x86, 0xEF, 0xAC)
    }
    texto(st, "$totalOk iten(s) OK", x = MARGEM + 10f, y = y + 15f, tamanho = 9.5f, fonte = FONTE_NEGRITO, r = 0x15, g = 0x80, b = 0x3D)
    if (totalAvariados > 0) {
        texto(st, "$totalAvariados avariado(s) — aguardando aprovação do gestor", x = MARGEM + 10f, y = y + 29f, tamanho = 9.5f, fonte = FONTE_NEGRITO, r = 0xB9, g = 0x1C, b = 0x1C)
    }

    y += alturaResumo + 14f
    // The footer baseline sits 14 pt below the summary; if that passes the limit, it goes alone on
    // a new page.
    if (y > LIMITE_INFERIOR) {
        st.close(); st = novaPaginaFisica(documento); y = MARGEM
    }
    texto(st, "Gerado em $agora · LanroVio — Plataforma de Gestão de Frotas", x = MARGEM, y = y, tamanho = 7f, fonte = FONTE_NORMAL, r = 0x9C, g = 0xA3, b = 0xAF)

    // The last page's stream has to be closed before the document is saved.
    st.close()

    // Salva em cacheDir/pdfs/checklist-{placa}-{motorista}-{data}.pdf
    val dir = File(context.cacheDir, "pdfs").apply { mkdirs() }
    // The file date uses the device locale, while the printed timestamps use pt-BR.
    val dataArquivo = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    // Uppercases the name and turns each run of characters other than A-Z or 0-9 into "-": "João
    // Silva" becomes "JO-O-SILVA". A null name gives no suffix, and a blank one gives a lone "-".
    val slugMotorista = motoristaNome
        ?.uppercase()
        ?.replace("[^A-Z0-9]+".toRegex(), "-")
        ?.trim('-')
        ?.let { "-$it" } ?: ""
    // The name depends only on plate, driver and day, so a report for the same plate, driver and
    // day replaces the earlier file.
    val arquivo = File(dir, "checklist-${veiculo.placa}$slugMotorista-$dataArquivo.pdf")
    documento.save(arquivo)
    // The document is closed only after save has written the file.
    documento.close()
    return arquivo
}

/** Cria página nova com stream de conteúdo aberto. */
private fun novaPaginaFisica(documento: PDDocument): PDPageContentStream {
    // Each page is A4, and the returned stream is the only one used for drawing on that page.
    val p = PDPage(PDRectangle.A4)
    documento.addPage(p)
    return PDPageContentStream(documento, p)
}

/**
 * Converte Y do topo (sistema "humano") para o sistema de coordenadas do PDF,
 * onde Y=0 fica embaixo.
 */
private fun yPdf(yTopo: Float): Float = PAGINA_ALTURA - yTopo

/** Desenha retângulo preenchido a partir de coordenadas do topo. */
private fun retangulo(
    stream: PDPageContentStream,
    xTopo: Float,
    yTopo: Float,
    largura: Float,
    altura: Float,
    r: Int,
    g: Int,
    b: Int,
) {
    stream.setNonStrokingColor(r, g, b)
    // PDF rectangles start at the lower-left corner, so the bottom edge yTopo + altura is flipped;
    // the 0–60 header band starts at 841.89 − 60 = 781.89.
    stream.addRect(xTopo, yPdf(yTopo + altura), largura, altura)
    stream.fill()
}

/** Desenha borda de retângulo a partir de coordenadas do topo. */
private fun bordaRetangulo(
    stream: PDPageContentStream,
    xTopo: Float,
    yTopo: Float,
    largura: Float,
    altura: Float,
    r: Int,
    g: Int,
    b: Int,
) {
    // The stroke color and the 1-pt width are set on every call, so a border never inherits an
    // earlier state.
    stream.setStrokingColor(r, g, b)
    stream.setLineWidth(1f)
    stream.addRect(xTopo, yPdf(yTopo + altura), largura, altura)
    stream.stroke()
}

/** Alinhamento horizontal do texto em relação ao x informado. */
private enum class Alinhamento { ESQUERDA, CENTRO, DIREITA }

/** Texto único por linha; baseLine vem do topo da página. */
private fun texto(
    stream: PDPageContentStream,
    conteudo: String,
    x: Float,
    y: Float,
    tamanho: Float,
    fonte: PDFont = FONTE_NORMAL,
    r: Int = 0,
    g: Int = 0,
    b: Int = 0,
    alinhamento: Alinhamento = Alinhamento.ESQUERDA,
) {
    val seguro = textoSeguro(fonte, conteudo)
    // Glyph widths are in thousandths of an em, so dividing by 1000 and multiplying by the size
    // gives points; 2000 units at 10 pt is 20 pt. The sanitized text is measured so alignment
    // matches what is drawn.
    val largura = fonte.getStringWidth(seguro) / 1000f * tamanho
    val xFinal = when (alinhamento) {
        Alinhamento.ESQUERDA -> x
        Alinhamento.CENTRO -> x - largura / 2
        Alinhamento.DIREITA -> x - largura
    }
    stream.beginText()
    stream.setNonStrokingColor(r, g, b)
    stream.setFont(fonte, tamanho)
    // y is the text baseline, flipped into PDF coordinates.
    stream.newLineAtOffset(xFinal, yPdf(y))
    stream.showText(seguro)
    stream.endText()
}

/** Mede a largura de um conteúdo no PDF para quebra de linha manual. */
private fun larguraTexto(conteudo: String, tamanho: Float, fonte: PDFont = FONTE_NORMAL): Float {
    // Uses the same math as texto; quebrarLinhas relies on the default FONTE_NORMAL, which matches
    // the 8-pt descriptions it wraps.
    val seguro = textoSeguro(fonte, conteudo)
    return fonte.getStringWidth(seguro) / 1000f * tamanho
}

/** Desenha um Bitmap no PDF (escala para tamanho fixo). */
private fun imagem(
    documento: PDDocument,
    stream: PDPageContentStream,
    bitmap: Bitmap,
    xTopo: Float,
    yTopo: Float,
    largura: Float,
    altura: Float,
) {
    val img: PDImageXObject = bitmapParaImagemPdf(documento, bitmap)
    // The image is stretched to the given box without keeping its aspect ratio; each call embeds a
    // new image object.
    stream.drawImage(img, xTopo, yPdf(yTopo + altura), largura, altura)
}

/**
 * Inserts a dot before every third digit from the right: 1234567 reversed is "7654321", becomes
 * "765.432.1" and reverses to "1.234.567".
 */
private fun formatarKmPdf(valor: Int): String {
    val s = valor.toString()
    val sb = StringBuilder()
    s.reversed().forEachIndexed { i, c ->
        if (i != 0 && i % 3 == 0) sb.append('.')
        sb.append(c)
    }
    return sb.reverse().toString()
}

// --------------------------------------------------------------------------
// Compartilhamento
// --------------------------------------------------------------------------

/**
 * Envia o PDF gerado para outro app via Intent ACTION_SEND.
 */
fun compartilharPdf(context: Context, arquivo: File) {
    // The authority must match a FileProvider declared in the manifest whose paths cover
    // cacheDir/pdfs; otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        arquivo,
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the chosen app open the content URI without storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed here needs to be an Activity.
    context.startActivity(Intent.createChooser(intent, "Compartilhar checklist"))
}

/** Dimensão máxima e qualidade JPEG das fotos embutidas no PDF. */
private const val MAX_DIMENSAO_FOTO_PDF = 1600
/**
 * JPEG quality on the 0–100 scale used by Bitmap.compress.
 */
private const val QUALIDADE_JPEG_PDF = 92
