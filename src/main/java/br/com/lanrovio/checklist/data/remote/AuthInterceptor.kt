package br.com.lanrovio.checklist.data.remote

import br.com.lanrovio.checklist.data.SessionManager
import br.com.lanrovio.checklist.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Injeta o header "Authorization: Bearer <token>" em toda requisição que tenha token salvo
 * e intercepta respostas 401 (token expirado) para forçar o logout.
 */
class AuthInterceptor(
    private val tokenStore: TokenStore,
    private val sessionManager: SessionManager,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read once, so the header and the 401 check below refer to the same value.
        val token = tokenStore.token

        val request = chain.request().let { original ->
            if (token != null) {
                original.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
            } else {
                original
            }
        }

        val response = chain.proceed(request)

        // A 401 on a request sent without a token, such as a failed login, never forces logout or
        // raises the expiry event.
        if (response.code == 401 && token != null) {
            sessionManager.forceLogout()
        }

        // The 401 response is still returned, so the caller also gets its HttpException.
        return response
    }
}
