/*
 * Keeps the access token, the driver name and the last login's username and password in one
 * encrypted preferences file. Each getter reads straight from the file, and each setter writes
 * asynchronously through apply. clear drops only the token and the name, so a logged-out session
 * still holds the saved credentials.
 */
package br.com.lanrovio.checklist.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Armazena o token de acesso de forma criptografada (EncryptedSharedPreferences + Android Keystore).
 */
class TokenStore(context: Context) {

    /**
     * The key and the file are built on first access, not in the constructor, so that setup runs
     * on whichever thread first reads or writes a value.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "lanrovio_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /** Nome do motorista retornado no login. */
    val nomeMotorista: String?
        get() = prefs.getString(KEY_NOME, null)

    fun saveNomeMotorista(nome: String) {
        prefs.edit().putString(KEY_NOME, nome).apply()
    }

    /** Usuário e senha usados no último login. */
    val usernameSalvo: String?
        get() = prefs.getString(KEY_USERNAME, null)

    val senhaSalva: String?
        get() = prefs.getString(KEY_PASSWORD, null)

    /**
     * Both keys go into one edit, so they are stored together.
     */
    fun salvarCredenciais(username: String, senha: String) {
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, senha)
            .apply()
    }

    /** Remove o token de sessão e o nome do motorista. As credenciais
     *  continuam salvas. */
    fun clear() {
        // Username and password are left in place, so SessionManager.credenciaisSalvas still
        // returns them after logout or forceLogout.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_NOME)
            .apply()
    }

    /**
     * Renaming any key makes values already stored under the old name unreadable through these
     * getters.
     */
    private companion object {
        const val KEY_TOKEN = "access_token"
        const val KEY_NOME = "nome_motorista"
        const val KEY_USERNAME = "username_salvo"
        const val KEY_PASSWORD = "senha_salva"
    }
}
