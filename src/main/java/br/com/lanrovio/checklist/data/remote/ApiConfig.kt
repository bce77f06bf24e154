package br.com.lanrovio.checklist.data.remote

/** Endereço base do servidor (com barra final, exigido pelo Retrofit). */
object ApiConfig {
    /**
     * Endpoint paths in ApiService are relative, so they resolve under api/.
     */
    const val BASE_URL = "https://server.example/api/"
}
