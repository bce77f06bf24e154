/*
 * Turns a photo behind a content URI into a JPEG data URI for upload, and turns such a data URI
 * back into a bitmap. comprimirParaDataUriAsync runs on the IO dispatcher and calls
 * tentarComprimir at most twice. Each attempt checks the file size, decodes a downsampled bitmap
 * with corrected orientation, scales it to fit MAX_DIMENSAO_UPLOAD, compresses it at
 * QUALIDADE_JPEG_UPLOAD and base64-encodes the bytes. Decoding prefers ImageDecoder on Android 9+
 * and falls back to BitmapFactory, which needs an EXIF rotation afterwards. Errors come back as
 * Falha values with a readable reason, not as exceptions.
 */
package br.com.lanrovio.checklist.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Longest side, in pixels, of the uploaded image. Sampling during decode only gets within twice
 * this size, and redimensionar finishes the reduction.
 */
private const val MAX_DIMENSAO_UPLOAD = 800
private const val QUALIDADE_JPEG_UPLOAD = 60

/**
 * Lê a foto a partir de [uri], redimensiona para no máximo [MAX_DIMENSAO_UPLOAD] px,
 * compacta em JPEG e devolve uma data URI base64. Tenta até duas vezes antes de desistir,
 * com uma pausa curta entre as tentativas.
 */
suspend fun comprimirParaDataUriAsync(context: Context, uri: Uri): ResultadoCompressao =
    withContext(Dispatchers.IO) {
        val primeira = tentarComprimir(context, uri)
        // The second attempt runs only after a Falha, and whatever it returns is the final result.
        if (primeira is ResultadoCompressao.Sucesso) return@withContext primeira

        // Waits 300 ms before the retry.
        delay(300)
        tentarComprimir(context, uri)
    }

private fun tentarComprimir(context: Context, uri: Uri): ResultadoCompressao {
    try {
        val tamanhoArquivo = tamanhoDoArquivo(context, uri)
        // Only an exact 0 is rejected here. An unknown size of -1 still goes on to decoding.
        if (tamanhoArquivo == 0L) {
            return ResultadoCompressao.Falha(
                "Arquivo da foto veio vazio (0 bytes) — a câmera pode não ter gravado no local esperado.",
            )
        }

        val bitmapOrientado = decodificarBitmapOrientado(context, uri, MAX_DIMENSAO_UPLOAD)
            ?: return ResultadoCompressao.Falha(
                "Não deu para decodificar a imagem (arquivo de $tamanhoArquivo bytes, formato pode não ser suportado).",
            )

        val bitmapFinal = redimensionar(bitmapOrientado, MAX_DIMENSAO_UPLOAD)

        val bytes = ByteArrayOutputStream().use { stream ->
            bitmapFinal.compress(Bitmap.CompressFormat.JPEG, QUALIDADE_JPEG_UPLOAD, stream)
            stream.toByteArray()
        }

        // redimensionar may return the same instance it was given. The identity check keeps that
        // bitmap from being recycled twice, and recycling happens only after the JPEG bytes have
        // been copied out.
        if (bitmapFinal !== bitmapOrientado) bitmapFinal.recycle()
        bitmapOrientado.recycle()

        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return ResultadoCompressao.Sucesso("data:image/jpeg;base64,$base64")
    } catch (e: Exception) {
        return ResultadoCompressao.Falha(
            "Erro inesperado ao processar a foto: ${e.javaClass.simpleName} ${e.message}",
        )
    }
}

private fun tamanhoDoArquivo(context: Context, uri: Uri): Long = try {
    // Returns -1 when the resolver gives no descriptor or throws.
    context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
} catch (e: Exception) {
    -1L
}

/**
 * Decodifica apenas o bitmap, já amostrado e já com a orientação corrigida. NÃO redimensiona
 * (ver [tentarComprimir]). No Android 9+ tenta o ImageDecoder, que já aplica a orientação;
 * se ele não estiver disponível ou falhar, decodifica com BitmapFactory e corrige a
 * orientação depois pelo EXIF.
 */
fun decodificarBitmapOrientado(
    context: Context,
    uri: Uri,
    maxDimensao: Int,
): Bitmap? {
    val decodificado = decodificarBitmapAmostrado(context, uri, maxDimensao) ?: return null
    return if (decodificado.orientacaoJaAplicada) {
        decodificado.bitmap
    } else {
        corrigirOrientacao(context, uri, decodificado.bitmap)
    }
}

/** Bitmap decodificado e se o decodificador já aplicou a orientação do EXIF. */
private class BitmapDecodificado(val bitmap: Bitmap, val orientacaoJaAplicada: Boolean)

private fun decodificarBitmapAmostrado(
    context: Context,
    uri: Uri,
    maxDimensao: Int,
): BitmapDecodificado? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val decodificadoComImageDecoder = decodificarComImageDecoder(context, uri, maxDimensao)
        // ImageDecoder has already rotated the pixels, so corrigirOrientacao is skipped.
        if (decodificadoComImageDecoder != null) return BitmapDecodificado(decodificadoComImageDecoder, orientacaoJaAplicada = true)
    }
    /**
     * Reached below Android 9, or when ImageDecoder returned null after an exception.
     */
    return decodificarComBitmapFactory(context, uri, maxDimensao)?.let { BitmapDecodificado(it, orientacaoJaAplicada = false) }
}

@RequiresApi(Build.VERSION_CODES.P)
private fun decodificarComImageDecoder(context: Context, uri: Uri, maxDimensao: Int): Bitmap? =
    try {
        val fonte = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(fonte) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false

            // Doubles the sample size while either side is still above twice the limit. For
            // example, 4000×3000 with a limit of 800 gives 4000>1600, then 2000>1600, so the
            // sample size stops at 4 and the decode is about 1000×750.
            var amostra = 1
            while ((info.size.width / amostra) > maxDimensao * 2 ||
                (info.size.height / amostra) > maxDimensao * 2
            ) amostra *= 2
            if (amostra > 1) decoder.setTargetSampleSize(amostra)
        }
    } catch (e: Exception) {
        null
    }

private fun decodificarComBitmapFactory(context: Context, uri: Uri, maxDimensao: Int): Bitmap? {
    val resolver = context.contentResolver

    val opcoesLimites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Com inJustDecodeBounds o decode devolve null; só as dimensões em opcoesLimites interessam.
    val streamLimites = resolver.openInputStream(uri) ?: return null
    // This stream has been read, so the real decode below opens a new one.
    streamLimites.use { BitmapFactory.decodeStream(it, null, opcoesLimites) }

    var amostra = 1
    // Same doubling rule as the ImageDecoder path. If the bounds pass failed, the outWidth and
    // outHeight values are not positive, and the sample size stays at 1.
    while ((opcoesLimites.outWidth / amostra) > maxDimensao * 2 ||
        (opcoesLimites.outHeight / amostra) > maxDimensao * 2
    ) amostra *= 2

    val opcoesFinal = BitmapFactory.Options().apply { inSampleSize = amostra }
    return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opcoesFinal) }
}

private fun corrigirOrientacao(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
    val orientacao = try {
        // Reads EXIF from a fresh stream. No stream or any error is treated as normal orientation.
        context.contentResolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    // Only pure rotations are handled. Mirrored or transposed orientations map to 0 and leave the
    // bitmap unchanged.
    val graus = when (orientacao) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (graus == 0f) return bitmap

    val matrix = Matrix().apply { postRotate(graus) }
    val rotacionado = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    // createBitmap can return the source itself. Recycling only a distinct source means the caller
    // always ends up owning exactly one live bitmap.
    if (rotacionado !== bitmap) bitmap.recycle()
    return rotacionado
}

private fun redimensionar(bitmap: Bitmap, maxDimensao: Int): Bitmap {
    val maiorLado = max(bitmap.width, bitmap.height)
    // Returns the same instance, which tentarComprimir detects through its identity check.
    if (maiorLado <= maxDimensao) return bitmap

    // Example: 1000×750 gives a scale of 0.8, so the result is 800×600.
    val escala = maxDimensao.toFloat() / maiorLado
    // Keeps very thin images from collapsing to zero. For example, 1600×1 at a scale of 0.5 would
    // otherwise have a height of 0.
    val novaLargura = (bitmap.width * escala).toInt().coerceAtLeast(1)
    val novaAltura = (bitmap.height * escala).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, novaLargura, novaAltura, true)
}

fun dataUriParaBitmap(dataUri: String): Bitmap? = try {
    // Decodes only the text after the first comma, which drops the "data:image/jpeg;base64" header
    // that tentarComprimir writes. Malformed base64 throws and results in null.
    val bytes = Base64.decode(dataUri.substringAfter(",", ""), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: Exception) {
    null
}
