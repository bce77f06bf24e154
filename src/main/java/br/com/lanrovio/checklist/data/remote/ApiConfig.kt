package br.com.lanrovio.checklist.data.remote

/** Endereço base do servidor (com barra final, exigido pelo Retrofit). */
object ApiConfig {
    /**
     * Endpoint paths in ApiService are relative, so they resolve under api/. A propriedade de
     * sistema "lanrovio.api.url" aponta o app para outro servidor (o stand-in de stubs/).
     */
    val BASE_URL: String
        get() = System.getProperty("lanrovio.api.url") ?: "https://server.example/api/"
}
