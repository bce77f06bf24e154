/*
 * Assembles the ApiService. Its OkHttp client first runs AuthInterceptor, which attaches the
 * stored bearer token and forces logout on a 401. Connect, read and write each time out after 30
 * seconds. In debug builds a logger is added that records only request and response lines.
 * Retrofit uses this client, ApiConfig.BASE_URL and the Json below for every body.
 */
package br.com.lanrovio.checklist.data.remote

import br.com.lanrovio.checklist.BuildConfig
import br.com.lanrovio.checklist.data.SessionManager
import br.com.lanrovio.checklist.data.local.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Configura Retrofit + OkHttp + Kotlinx Serialization. */
object NetworkModule {

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack. encodeDefaults makes request
     * bodies include properties left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    fun createApiService(tokenStore: TokenStore, sessionManager: SessionManager): ApiService {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStore, sessionManager))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .apply {
                // The logger is added after AuthInterceptor, so it sees the request with the
                // header already attached. BASIC level prints no headers.
                if (BuildConfig.DEBUG) {
                    addInterceptor(
                        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
                    )
                }
            }
            .build()

        val contentType = "application/json".toMediaType()
        // BASE_URL is read once here, so a later change to the system property affects only
        // clients created afterwards.
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
