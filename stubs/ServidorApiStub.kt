/*
 * Stand-in do servidor da API LanroVio (ApiConfig.BASE_URL aponta para um host que não existe aqui):
 * um servidor HTTP pequeno em 127.0.0.1, porta livre, escrito a partir de ApiService e dos DTOs.
 * Login com usuário e senha, token Bearer com validade, busca de veículo com os templates do tipo de
 * checklist, sugestões por placa/descrição e gravação do checklist com número novo. Os dados iniciais
 * vêm de dados-servidor.json; erros respondem {"detail": "..."} como a API real.
 */
package br.com.lanrovio.checklist.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Every request under /api/ goes through tratar, which records it in chamadas, turns any exception
 * from a handler into a 400 with a detail body, and writes the JSON reply. responder is
 * synchronized, so handlers change the shared dados (proximoNumero, ultimoKm) one at a time. Only
 * POST auth/login skips the Bearer check. Every other route needs a token in tokens whose age,
 * measured against the current validadeTokenMs, has not run out. iniciar must run before the app
 * reads lanrovio.api.url, and reiniciarDados resets this shared state between tests.
 */
class ServidorApiStub {

    @Serializable
    private class Usuario(val username: String, val senha: String, val nome: String)

    @Serializable
    private class Veiculo(
        val id: Int,
        val placa: String,
        val descricao: String?,
        val marca: String?,
        val modelo: String?,
        @SerialName("ultimo_km") var ultimoKm: Int?,
        @SerialName("tipo_checklist") val tipoChecklist: String,
        val ativo: Boolean,
    )

    @Serializable
    private class TipoChecklist(val itens: List<JsonObject>, val fotos: List<JsonObject>)

    @Serializable
    private class Dados(
        @SerialName("proximo_numero") var proximoNumero: Int,
        val usuarios: List<Usuario>,
        @SerialName("tipos_checklist") val tipos: Map<String, TipoChecklist>,
        val veiculos: List<Veiculo>,
    )

    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tokens = ConcurrentHashMap<String, Long>()
    private lateinit var dados: Dados

    /** Validade dos tokens em ms; vale também para os já emitidos, então baixá-la expira a sessão. */
    @Volatile
    var validadeTokenMs: Long = VALIDADE_PADRAO_MS

    /** "MÉTODO caminho" de cada requisição recebida, na ordem. */
    val chamadas = CopyOnWriteArrayList<String>()

    /** Corpos dos checklists gravados, na ordem. */
    val checklists = CopyOnWriteArrayList<JsonObject>()

    val url: String
        get() = "http://127.0.0.1:${servidor.address.port}/api/"

    init {
        reiniciarDados()
        servidor.createContext("/api/") { tratar(it) }
    }

    /** Sobe o servidor e aponta o app para ele (a propriedade que ApiConfig.BASE_URL lê). */
    fun iniciar() {
        servidor.start()
        System.setProperty("lanrovio.api.url", url)
    }

    fun parar() = servidor.stop(0)

    /** Volta aos dados do arquivo e à validade padrão, sem tokens nem checklists. */
    fun reiniciarDados() {
        validadeTokenMs = VALIDADE_PADRAO_MS
        val texto = javaClass.getResourceAsStream("/dados-servidor.json")!!.reader().use { it.readText() }
        dados = Json.decodeFromString(texto)
        tokens.clear()
        chamadas.clear()
        checklists.clear()
    }

    private fun tratar(troca: HttpExchange) {
        val caminho = troca.requestURI.path.removePrefix("/api/")
        chamadas += "${troca.requestMethod} $caminho"
        val (codigo, corpo) = try {
            responder(troca, caminho)
        } catch (e: Exception) {
            400 to detalhe("Requisição inválida: ${e.message}")
        }
        val bytes = corpo.toString().toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(codigo, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun responder(troca: HttpExchange, caminho: String): Pair<Int, JsonElement> {
        val metodo = troca.requestMethod
        if (metodo == "POST" && caminho == "auth/login") return login(lerCorpo(troca))

        val token = troca.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val emitidoEm = token?.let { tokens[it] }
            ?: return 401 to detalhe("Não autenticado.")
        if (System.currentTimeMillis() - emitidoEm > validadeTokenMs) return 401 to detalhe("Token expirado.")

        val query = parametros(troca.requestURI.rawQuery)
        return when {
            metodo == "GET" && caminho == "checklist/veiculo/buscar" -> buscarVeiculo(query["placa"].orEmpty())
            metodo == "GET" && caminho == "veiculos" -> sugestoes(query["search"].orEmpty(), query["ativo"]?.toBooleanStrict())
            metodo == "POST" && caminho == "checklist" -> gravarChecklist(lerCorpo(troca))
            else -> 404 to detalhe("Não encontrado.")
        }
    }

    private fun login(corpo: JsonObject): Pair<Int, JsonElement> {
        val username = corpo["username"]?.jsonPrimitive?.content
        val senha = corpo["password"]?.jsonPrimitive?.content
        val usuario = dados.usuarios.firstOrNull { it.username == username && it.senha == senha }
            ?: return 401 to detalhe("Usuário ou senha inválidos.")
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis()
        return 200 to buildJsonObject {
            put("access_token", token)
            put("token_type", "bearer")
            putJsonObject("user") {
                put("username", usuario.username)
                put("nome", usuario.nome)
            }
        }
    }

    private fun buscarVeiculo(placa: String): Pair<Int, JsonElement> {
        val veiculo = dados.veiculos.firstOrNull { it.placa.equals(placa.trim(), ignoreCase = true) }
            ?: return 404 to detalhe("Veículo com placa ${placa.uppercase()} não encontrado.")
        val tipo = dados.tipos.getValue(veiculo.tipoChecklist)
        return 200 to buildJsonObject {
            put("veiculo", Json.encodeToJsonElement(Veiculo.serializer(), veiculo))
            put("templates", JsonArray(tipo.itens))
            put("fotos_veiculo_templates", JsonArray(tipo.fotos))
        }
    }

    private fun sugestoes(busca: String, ativo: Boolean?): Pair<Int, JsonElement> =
        200 to buildJsonArray {
            dados.veiculos
                .filter { ativo == null || it.ativo == ativo }
                .filter { it.placa.contains(busca, ignoreCase = true) || it.descricao?.contains(busca, ignoreCase = true) == true }
                .forEach { v ->
                    add(buildJsonObject {
                        put("id", v.id)
                        put("placa", v.placa)
                        put("descricao", v.descricao)
                    })
                }
        }

    private fun gravarChecklist(corpo: JsonObject): Pair<Int, JsonElement> {
        val veiculoId = corpo.getValue("veiculo_id").jsonPrimitive.int
        val km = corpo.getValue("km_atual").jsonPrimitive.int
        val veiculo = dados.veiculos.firstOrNull { it.id == veiculoId }
            ?: return 404 to detalhe("Veículo não encontrado.")
        val ultimo = veiculo.ultimoKm
        if (ultimo != null && km < ultimo) {
            return 400 to detalhe("KM informado ($km) é menor que o último registrado ($ultimo km).")
        }
        val fotos = corpo["fotos_veiculo"]?.jsonObject.orEmpty()
        val faltando = dados.tipos.getValue(veiculo.tipoChecklist).fotos
            .filter { it.getValue("id").jsonPrimitive.content !in fotos }
        if (faltando.isNotEmpty()) {
            return 400 to detalhe("Faltam fotos do veículo: ${faltando.joinToString(", ") { it.getValue("nome").jsonPrimitive.content }}.")
        }
        val avariado = corpo.getValue("itens").jsonArray.any { it.jsonObject["status"]?.jsonPrimitive?.content == "avariado" }
        val numero = dados.proximoNumero++
        veiculo.ultimoKm = km
        checklists += corpo
        return 200 to buildJsonObject {
            put("id", checklists.size)
            put("numero", numero)
            put("status", if (avariado) "pendente_aprovacao" else "aprovado")
        }
    }

    private fun lerCorpo(troca: HttpExchange): JsonObject =
        Json.parseToJsonElement(troca.requestBody.reader().use { it.readText() }).jsonObject

    private fun parametros(query: String?): Map<String, String> =
        query.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (nome, valor) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(nome, "UTF-8") to URLDecoder.decode(valor, "UTF-8")
        }

    private fun detalhe(texto: String) = buildJsonObject { put("detail", texto) }

    private companion object {
        const val VALIDADE_PADRAO_MS = 8 * 60 * 60 * 1000L
    }
}
