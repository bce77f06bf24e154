/*
 * Sends login requests to the API and, only on success, stores the access token, user name and
 * credentials through SessionManager; an error result is returned unchanged and the session is
 * left as it was.
 */
package br.com.lanrovio.checklist.data.repository

import br.com.lanrovio.checklist.data.SessionManager
import br.com.lanrovio.checklist.data.remote.ApiService
import br.com.lanrovio.checklist.data.remote.dto.LoginRequest
import br.com.lanrovio.checklist.util.AppResult
import br.com.lanrovio.checklist.util.safeApiCall

class AuthRepository(
    private val api: ApiService,
    private val sessionManager: SessionManager,
) {
    suspend fun login(username: String, password: String): AppResult<Unit> {
        // The trimmed username is both sent and stored, so saved credentials match what was
        // submitted; the password is passed as typed.
        val usernameLimpo = username.trim()

        return when (val result = safeApiCall { api.login(LoginRequest(usernameLimpo, password)) }) {
            is AppResult.Success -> {
                sessionManager.login(
                    result.data.accessToken,
                    result.data.user.nome,
                    usernameLimpo,
                    password,
                )
                AppResult.Success(Unit)
            }
            is AppResult.Error -> result
        }
    }

    /**
     * When no credentials are saved, callers get a pair of two nulls rather than null.
     */
    fun credenciaisSalvas(): Pair<String?, String?> =
        sessionManager.credenciaisSalvas() ?: (null to null)

    fun logout() = sessionManager.logout()
}
