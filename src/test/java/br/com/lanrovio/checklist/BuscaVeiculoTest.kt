/*
 * Tests vehicle lookup both through the Compose screens and directly on the view model, against
 * the test server. The screen tests type into "Placa", advance the clock so the suggestion request
 * can run, and then check that a suggestion or a direct search opens the form. The view-model
 * tests read servidor.chamadas to prove which requests reached the server.
 */
package br.com.lanrovio.checklist

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Busca do veículo: sugestões pela placa e busca direta, e as regras do view model. */
class BuscaVeiculoTest : AppTeste() {

    @Test
    fun sugestoesDaPlacaParcialAbremOFormulario() {
        abrirNaBusca()
        digitar("Placa", "ab")
        // Suggestions are only requested after the clock moves on, so the expected plates are
        // awaited after this call, never before it.
        passarTempo(300)
        esperarTexto("ABD4E56")
        esperarTexto("Fiat Strada Freedom")
        // ABE0F12 also starts with "AB", but it must not be listed because it is inactive.
        compose.onNodeWithText("ABE0F12").assertDoesNotExist() // inativo

        tocar("ABC1D23")
        esperarTexto("KM atual")
        esperarTexto("Último KM: 50000 km")
    }

    @Test
    fun buscaPelaPlacaCompleta() {
        abrirNaBusca()
        tocar("Buscar")
        esperarTexto("Informe a placa do veículo.")
        // An empty plate is rejected before any request is made, so the server records no search
        // call.
        assertFalse(servidor.chamadas.any { it.contains("buscar") })

        digitar("Placa", "zzz9z99")
        tocar("Buscar")
        esperarTexto("Veículo com placa ZZZ9Z99 não encontrado.")

        digitar("Placa", "cam2b45")
        compose.onNodeWithText("Placa").assertTextContains("CAM2B45")
        tocar("Buscar")
        esperarTexto("Volvo FH 540")
        esperarTexto("Lateral direita")
    }

    @Test
    fun sugestoesSoComDoisCaracteres_eSoDaUltimaConsulta() {
        val vm = viewModelLogado()
        // "c " has only one character besides the space, which is too short, so no request is made
        // and no suggestions are shown.
        vm.onPlacaChange("c ")
        passarTempo(500)
        assertTrue(servidor.chamadas.isEmpty())
        assertFalse(vm.mostrarSugestoes)

        vm.onPlacaChange("ab")
        passarTempo(100)
        // "ab" is replaced after 100 ms, before its request goes out, so only one GET runs and it
        // returns results for "cam" only.
        vm.onPlacaChange("cam")
        esperar { vm.mostrarSugestoes }
        assertEquals(listOf("GET veiculos"), servidor.chamadas)
        assertEquals(listOf("CAM2B45"), vm.sugestoes.map { it.placa })
        // The input is uppercased and cut to eight characters: "cam2b45123" becomes "CAM2B451".
        vm.onPlacaChange("cam2b45123")
        assertEquals("CAM2B451", vm.placa)
    }

    @Test
    fun buscaQueFalhaNaoMexeNoFormulario() {
        val vm = viewModelLogado()
        vm.onPlacaChange("ABC1D23")
        var abriu = 0
        // The callback counts how many times the form opened, and it only runs when a search
        // succeeds.
        vm.buscarVeiculo { abriu++ }
        esperar { vm.veiculo != null }
        vm.onKmAtualChange("50100")
        vm.toggleStatus(1)

        vm.onPlacaChange("ZZZ9Z99")
        vm.buscarVeiculo { abriu++ }
        esperar { vm.erroBusca != null }
        assertEquals("Veículo com placa ZZZ9Z99 não encontrado.", vm.erroBusca)
        // The failed search leaves the earlier vehicle, the typed KM and the damaged item as they
        // were, and does not open the form again.
        assertEquals(1, abriu)
        assertEquals("ABC1D23", vm.veiculo?.placa)
        assertEquals("50100", vm.kmAtual)
        assertEquals("avariado", vm.itemStates[1]?.status)
    }
}
