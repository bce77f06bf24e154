/*
 * Holds the state of a three-step vehicle inspection: a plate lookup with debounced suggestions, a
 * form, then submission. The form covers per-item status, description and photos, plus required
 * vehicle photos and the current odometer. Every observable field is Compose snapshot state with a
 * private setter, so screens read it directly and change it only through these methods.
 * buscarVeiculo rebuilds the form maps from the fetched templates, the setters edit them, and
 * enviarChecklist validates them, maps them into a request and stores the response.
 * voltarParaBusca and reiniciar clear state at two depths.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateRequest
import br.com.lanrovio.checklist.data.remote.dto.ChecklistCreateResponse
import br.com.lanrovio.checklist.data.remote.dto.ChecklistItemInputDto
import br.com.lanrovio.checklist.data.remote.dto.ChecklistTemplateDto
import br.com.lanrovio.checklist.data.remote.dto.FotoVeiculoTemplateDto
import br.com.lanrovio.checklist.data.remote.dto.VeiculoDto
import br.com.lanrovio.checklist.data.remote.dto.VeiculoResumoDto
import br.com.lanrovio.checklist.data.repository.ChecklistRepository
import br.com.lanrovio.checklist.util.AppResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These are the only two item statuses. A new item starts as STATUS_OK, and toggleStatus flips
 * between the two.
 */
const val STATUS_OK = "ok"
const val STATUS_AVARIADO = "avariado"

/**
 * Fluxo do checklist Android:
 *   1) placa -> buscarVeiculo() -> vem o veiculo (ultimoKm) + templates
 *   2) formulario: KM, status/descricao/fotos por item e fotos do veiculo
 *   3) enviarChecklist() -> tela de resultado
 */
class ChecklistViewModel(private val repository: ChecklistRepository) : ViewModel() {

    // --- Etapa 1: busca ---
    var placa by mutableStateOf("")
        private set
    var buscando by mutableStateOf(false)
        private set
    var erroBusca by mutableStateOf<String?>(null)
        private set

    // --- Autocomplete de sugestoes da placa ---
    var sugestoes by mutableStateOf<List<VeiculoResumoDto>>(emptyList())
        private set
    var mostrarSugestoes by mutableStateOf(false)
        private set
    /**
     * Keeps the pending suggestion lookup so that each new keystroke can cancel the previous one.
     */
    private var buscaSugestoesJob: Job? = null

    // --- Etapa 2: formulario ---
    var veiculo by mutableStateOf<VeiculoDto?>(null)
        private set
    var templates by mutableStateOf<List<ChecklistTemplateDto>>(emptyList())
        private set
    var fotosVeiculoTemplates by mutableStateOf<List<FotoVeiculoTemplateDto>>(emptyList())
        private set

    var kmAtual by mutableStateOf("")
        private set
    var kmErro by mutableStateOf<String?>(null)
        private set
    var fotosVeiculoErro by mutableStateOf<String?>(null)
        private set
    /** Erro de captura de foto. Mostrado no form. */
    var erroCapturaFoto by mutableStateOf<String?>(null)
        private set

    /** Estado por item, indexado por templateId (snapshot state para reatividade). */
    val itemStates = mutableStateMapOf<Int, ItemFormState>()

    /** Fotos por template de foto do veiculo (template_id -> foto), max 1 foto cada. */
    val fotosVeiculo = mutableStateMapOf<Int, FotoCapturada>()

    /** Categorias colapsadas/expandidas (true = aberta). */
    val categoriaAberta = mutableStateMapOf<String, Boolean>()

    // --- Etapa 3: envio ---
    var enviando by mutableStateOf(false)
        private set
    var erroEnvio by mutableStateOf<String?>(null)
        private set
    var resultadoEnvio by mutableStateOf<ChecklistCreateResponse?>(null)
        private set

    fun onPlacaChange(value: String) {
        // Input is upper-cased and cut to 8 characters, so "abc1d23x9" is stored as "ABC1D23X".
        // Any edit also clears the last search error.
        placa = value.uppercase().take(8)
        erroBusca = null
        agendarBuscaSugestoes()
    }

    private fun agendarBuscaSugestoes() {
        // Cancelling first means that shrinking the query below 2 characters also stops an
        // in-flight lookup, so stale results cannot reappear after the list is cleared.
        buscaSugestoesJob?.cancel()
        val query = placa.trim()
        if (query.length < 2) {
            sugestoes = emptyList()
            mostrarSugestoes = false
            return
        }
        buscaSugestoesJob = viewModelScope.launch {
            // A cancel during this 250 ms wait drops the job before any request. Typing "AB" then
            // "ABC" quickly therefore queries only "ABC".
            delay(250) // debounce leve
            // A failed lookup keeps the current suggestions and sets no error.
            when (val result = repository.buscarSugestoes(query)) {
                is AppResult.Success -> {
                    sugestoes = result.data
                    mostrarSugestoes = true
                }
                is AppResult.Error -> Unit
            }
        }
    }

    /**
     * Runs the full lookup immediately with the chosen plate, so onSucesso fires only if that
     * lookup succeeds.
     */
    fun selecionarSugestao(sugestao: VeiculoResumoDto, onSucesso: () -> Unit) {
        placa = sugestao.placa
        sugestoes = emptyList()
        mostrarSugestoes = false
        buscarVeiculo(onSucesso)
    }

    /** Etapa 1: busca o veiculo + templates pela placa informada. */
    fun buscarVeiculo(onSucesso: () -> Unit) {
        val placaLimpa = placa.trim()
        // Trimming first means a plate of only spaces is rejected here, with no request made.
        if (placaLimpa.isBlank()) {
            erroBusca = "Informe a placa do ve\u00edculo."
            return
        }
        sugestoes = emptyList()
        mostrarSugestoes = false
        buscando = true
        erroBusca = null
        viewModelScope.launch {
            when (val result = repository.buscarVeiculo(placaLimpa)) {
                is AppResult.Success -> {
                    val data = result.data
                    veiculo = data.veiculo
                    templates = data.templates
                    fotosVeiculoTemplates = data.fotosVeiculoTemplates
                    // Inicializa o estado de cada item + categorias abertas
                    itemStates.clear()
                    // The old photos and category flags are dropped, so nothing from a previously
                    // loaded vehicle carries into the new form.
                    fotosVeiculo.clear()
                    categoriaAberta.clear()
                    data.templates.forEach { tpl ->
                        itemStates[tpl.id] = ItemFormState()
                        // Templates without a category go under "Outros". Templates sharing a
                        // category write the same key, so each category appears once and starts
                        // open.
                        categoriaAberta[tpl.categoria ?: "Outros"] = true
                    }
                    kmAtual = ""
                    kmErro = null
                    fotosVeiculoErro = null
                    buscando = false
                    // onSucesso runs only after every form field is reset, so the next screen sees
                    // the complete new form.
                    onSucesso()
                }
                is AppResult.Error -> {
                    buscando = false
                    erroBusca = result.message
                }
            }
        }
    }

    fun toggleCategoria(categoria: String) {
        // A category missing from the map counts as open, so the first toggle of an unknown key
        // stores false.
        categoriaAberta[categoria] = !(categoriaAberta[categoria] ?: true)
    }

    fun toggleStatus(templateId: Int) {
        // An id with no state falls back to a default OK entry, so toggling it stores
        // STATUS_AVARIADO.
        val atual = itemStates[templateId] ?: ItemFormState()
        itemStates[templateId] = atual.copy(
            status = if (atual.status == STATUS_OK) STATUS_AVARIADO else STATUS_OK,
        )
    }

    fun setItemDescricao(templateId: Int, descricao: String) {
        val atual = itemStates[templateId] ?: ItemFormState()
        itemStates[templateId] = atual.copy(descricao = descricao)
    }

    fun addItemFoto(templateId: Int, foto: FotoCapturada) {
        val atual = itemStates[templateId] ?: ItemFormState()
        // New photos are appended after the existing ones. A successful capture also hides any
        // earlier capture error.
        itemStates[templateId] = atual.copy(fotos = atual.fotos + foto)
        erroCapturaFoto = null
    }

    /** Registra o erro de captura de foto. */
    fun registrarErroCapturaFoto(motivo: String) {
        erroCapturaFoto = motivo
    }

    fun removeItemFoto(templateId: Int, index: Int) {
        // An unknown id returns without creating state. For a known id, removing index 1 from [a,
        // b, c] leaves [a, c], and an out-of-range index matches nothing and leaves the list as it
        // was.
        val atual = itemStates[templateId] ?: return
        itemStates[templateId] = atual.copy(
            fotos = atual.fotos.filterIndexed { i, _ -> i != index },
        )
    }

    // --- Fotos do veiculo (obrigatorias) ---
    fun setFotoVeiculo(templateId: Int, foto: FotoCapturada) {
        // Writing by key keeps at most one photo per template: a new capture replaces the old one
        // and clears both photo errors.
        fotosVeiculo[templateId] = foto
        fotosVeiculoErro = null
        erroCapturaFoto = null
    }

    fun removeFotoVeiculo(templateId: Int) {
        fotosVeiculo.remove(templateId)
    }

    fun onKmAtualChange(value: String) {
        // Non-digits are dropped and the result is capped at 7 digits, so "12.345 km" becomes
        // "12345" and any non-empty value parses as an Int.
        kmAtual = value.filter { it.isDigit() }.take(7)
        kmErro = null
    }

    /**
     * Returns the items currently marked avariado, in template order.
     */
    fun getItensAvariados(): List<ChecklistTemplateDto> =
        templates.filter { itemStates[it.id]?.status == STATUS_AVARIADO }

    /**
     * Avisos pra mostrar em tempo real, sem bloquear o botao.
     */
    fun getAvisoKmLive(): String? {
        // Performs the same checks as validarAntesDeEnviar but only returns a message. With
        // ultimoKm 10000, an entry of 12500 warns (difference 2500), 12000 does not (exactly
        // 2000), and 9999 warns as lower. With no ultimoKm, only an empty entry warns.
        val atual = kmAtual.toIntOrNull()
        val ultimo = veiculo?.ultimoKm
        if (atual == null) return "Informe o KM atual antes de enviar."
        if (ultimo != null && atual < ultimo) return "KM menor que o anterior ($ultimo km)."
        if (ultimo != null && atual - ultimo > 2000) return "Diferen\u00e7a maior que 2.000 km em rela\u00e7\u00e3o ao anterior ($ultimo km). Confira o valor digitado."
        return null
    }

    fun getAvisoFotosLive(): String? {
        // Counts and names every vehicle-photo template that has no entry in fotosVeiculo yet.
        val faltando = fotosVeiculoTemplates.filter { it.id !in fotosVeiculo }
        if (faltando.isEmpty()) return null
        return "Faltam ${faltando.size} foto(s) do ve\u00edculo: ${faltando.joinToString(", ") { it.nome }}."
    }

    /**
     * The checks run in order and stop at the first failure, and km is checked before photos.
     * While the km is invalid, fotosVeiculoErro therefore keeps its previous value.
     */
    private fun validarAntesDeEnviar(): Boolean {
        // Without a loaded vehicle it returns false and sets no error message.
        val v = veiculo ?: return false
        val atual = kmAtual.toIntOrNull()
        val ultimo = v.ultimoKm

        if (atual == null) {
            kmErro = "Informe o KM atual para continuar."
            return false
        }
        if (ultimo != null && atual < ultimo) {
            kmErro = "KM n\u00e3o pode ser menor que o anterior ($ultimo km)."
            return false
        }
        if (ultimo != null && atual - ultimo > 2000) {
            kmErro = "KM muito maior que o anterior ($ultimo km) \u2014 diferen\u00e7a de mais de 2.000 km. Confira se digitou certo."
            return false
        }
        kmErro = null

        // Fotos do veiculo: obrigatorias. Sem fotos nao envia.
        val faltando = fotosVeiculoTemplates.filter { it.id !in fotosVeiculo }
        // Submission is blocked until every vehicle-photo template has its photo.
        if (faltando.isNotEmpty()) {
            fotosVeiculoErro = "Faltam fotos: ${faltando.joinToString(", ") { it.nome }}."
            return false
        }
        fotosVeiculoErro = null
        return true
    }

    /**
     * Valida e envia o checklist. Sucesso = chama [onSucesso] (navega para resultado).
     */
    fun enviarChecklist(onSucesso: () -> Unit) {
        // Without a loaded vehicle the call does nothing, not even validation.
        val v = veiculo ?: return
        if (!validarAntesDeEnviar()) return

        // enviando is set before the coroutine starts and reset in both result branches.
        enviando = true
        erroEnvio = null
        viewModelScope.launch {
            // Builds one entry per template, using a default OK state for any template missing
            // from itemStates. Photos are sent as their dataUri strings.
            val itens = templates.map { tpl ->
                val estado = itemStates[tpl.id] ?: ItemFormState()
                ChecklistItemInputDto(
                    templateId = tpl.id,
                    nomeItem = tpl.nome,
                    categoria = tpl.categoria,
                    status = estado.status,
                    descricao = estado.descricao,
                    fotos = estado.fotos.map { it.dataUri },
                )
            }
            val request = ChecklistCreateRequest(
                veiculoId = v.id,
                kmAtual = kmAtual.toIntOrNull() ?: 0,
                observacaoGeral = null,
                itens = itens,
                fotosVeiculo = fotosVeiculo.entries.associate { (tid, foto) -> tid.toString() to foto.dataUri },
            )
            when (val result = repository.enviarChecklist(request)) {
                is AppResult.Success -> {
                    enviando = false
                    resultadoEnvio = result.data
                    onSucesso()
                }
                is AppResult.Error -> {
                    enviando = false
                    erroEnvio = result.message
                }
            }
        }
    }

    /** Limpa o formulario e volta para a etapa de busca. */
    fun voltarParaBusca() {
        // Keeps placa and the submission state, so the searched plate stays in the field;
        // reiniciar clears those as well.
        veiculo = null
        templates = emptyList()
        fotosVeiculoTemplates = emptyList()
        itemStates.clear()
        fotosVeiculo.clear()
        categoriaAberta.clear()
        kmAtual = ""
        kmErro = null
        fotosVeiculoErro = null
    }

    fun reiniciar() {
        placa = ""
        erroBusca = null
        voltarParaBusca()
        enviando = false
        erroEnvio = null
        resultadoEnvio = null
    }
}
