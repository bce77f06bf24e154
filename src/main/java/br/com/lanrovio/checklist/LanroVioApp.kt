/*
 * Builds the app's shared objects when the process starts. One TokenStore is passed to both the
 * SessionManager and the network client, so the auth interceptor and the session read and clear
 * the same stored token.
 */
package br.com.lanrovio.checklist

import android.app.Application
import br.com.lanrovio.checklist.data.SessionManager
import br.com.lanrovio.checklist.data.local.TokenStore
import br.com.lanrovio.checklist.data.remote.NetworkModule
import br.com.lanrovio.checklist.data.repository.AuthRepository
import br.com.lanrovio.checklist.data.repository.ChecklistRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/** Container de dependências simples (sem DI framework). */
class LanroVioApp : Application() {

    /**
     * Reading any of these properties before onCreate has assigned them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionManager: SessionManager
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var checklistRepository: ChecklistRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // PDFBox precisa dos recursos carregados antes de usar
        PDFBoxResourceLoader.init(this)
        val tokenStore = TokenStore(this)
        sessionManager = SessionManager(tokenStore)
        // This must run after sessionManager is assigned, because passing the still-unset lateinit
        // property would throw.
        val api = NetworkModule.createApiService(tokenStore, sessionManager)
        authRepository = AuthRepository(api, sessionManager)
        checklistRepository = ChecklistRepository(api)
    }
}
