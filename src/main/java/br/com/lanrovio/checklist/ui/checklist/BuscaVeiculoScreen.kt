/*
 * Renders the plate-search step entirely from ChecklistViewModel state and holds no state of its
 * own. Every keystroke goes to onPlacaChange, and the screen lists sugestoes under the field
 * whenever mostrarSugestoes is true and the list is not empty. A tapped suggestion and the Buscar
 * button both go through the view model, which receives onVeiculoSelecionado and is the one that
 * triggers navigation once a vehicle is loaded. erroBusca and buscando are read straight from the
 * view model, so the screen recomposes as they change.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Etapa 1: o motorista digita a placa (com sugestões a partir de 2 caracteres) e busca o
 * veículo; achado o veículo, [onVeiculoSelecionado] abre o formulário.
 */
@Composable
fun BuscaVeiculoScreen(
    viewModel: ChecklistViewModel,
    nomeMotorista: String?,
    onVeiculoSelecionado: () -> Unit,
    onLogout: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        ChecklistHeader(nomeMotorista = nomeMotorista, onLogout = onLogout)

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Buscar veículo", color = Tw.gray800, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Digite a placa do veículo para iniciar a vistoria.", color = Tw.gray500, fontSize = 13.sp)

            // Characters capitalization only sets the soft keyboard's default shift state and does
            // not transform the text. Any normalising of the plate is left to onPlacaChange.
            OutlinedTextField(
                value = viewModel.placa,
                onValueChange = viewModel::onPlacaChange,
                label = { Text("Placa") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth()
            )

            // Sugestões vindas do servidor; escolher uma já busca o veículo.
            if (viewModel.mostrarSugestoes && viewModel.sugestoes.isNotEmpty()) {
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    // Dividers go only between rows because index 0 gets none, so three
                    // suggestions produce two lines.
                    viewModel.sugestoes.forEachIndexed { index, sugestao ->
                        if (index > 0) HorizontalDivider(color = Tw.gray100)
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.selecionarSugestao(sugestao, onVeiculoSelecionado) }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                            Text(sugestao.placa, color = Tw.blue900, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // A suggestion without descricao shows only its plate.
                            sugestao.descricao?.let { Text(it, color = Tw.gray500, fontSize = 12.sp) }
                        }
                    }
                }
            }

            // The search error appears above the button only while erroBusca is non-null.
            viewModel.erroBusca?.let { Text(it, color = Tw.red600, fontSize = 13.sp) }

            // buscando disables the button during a search, so repeated taps cannot launch the
            // same lookup twice.
            BotaoPrincipal("Buscar", ocupado = viewModel.buscando) { viewModel.buscarVeiculo(onVeiculoSelecionado) }
        }
    }
}
