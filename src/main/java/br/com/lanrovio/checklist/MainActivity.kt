/*
 * Hosts the whole app in one Compose activity. onCreate turns on edge-to-edge drawing, takes the
 * session, auth and checklist dependencies from the LanroVioApp application object and passes them
 * to AppNavGraph.
 */
package br.com.lanrovio.checklist

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import br.com.lanrovio.checklist.ui.navigation.AppNavGraph

/** Única Activity: mostra o grafo de navegação com as dependências criadas pelo [LanroVioApp]. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As telas desenham atrás das barras do sistema (o cabeçalho usa statusBarsPadding).
        enableEdgeToEdge()
        // This cast throws ClassCastException unless the running Application is a LanroVioApp.
        val app = application as LanroVioApp
        setContent {
            AppNavGraph(app.sessionManager, app.authRepository, app.checklistRepository)
        }
    }
}
