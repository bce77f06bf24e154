/*
 * Stand-in do Android Keystore (o provider "AndroidKeyStore" do aparelho), que o Robolectric não tem.
 * Guarda as chaves AES em memória; basta para o MasterKey e o EncryptedSharedPreferences do TokenStore
 * funcionarem sem mudança. A cifra AES/GCM em si vem do JDK.
 */
package br.com.lanrovio.checklist.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {

    /**
     * Keys are kept in memory only and are lost when the JVM ends, whereas the device Android
     * Keystore keeps them across app restarts.
     */
    private val chaves = ConcurrentHashMap<String, Key>()

    /** Instala o provider uma vez por JVM; tem de rodar antes de LanroVioApp.onCreate. */
    fun instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Provedor())
    }

    private class Provedor : Provider("AndroidKeyStore", "1.0", "Android Keystore em memória") {
        init {
            put("KeyStore.AndroidKeyStore", Armazem::class.java.name)
            put("KeyGenerator.AES", GeradorAes::class.java.name)
        }
    }

    class Armazem : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            chaves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("só chaves já decodificadas")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("sem certificados")
        override fun engineDeleteEntry(alias: String) {
            chaves.remove(alias)
        }
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys.toList())
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Returns the time of the call, not the time the key was stored, unlike the real keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (chaves.containsKey(alias)) Date() else null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** Gera a chave AES do tamanho pedido no KeyGenParameterSpec e a guarda sob o alias dele. */
    class GeradorAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec esperado")
        }
        override fun engineInit(random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec esperado")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec esperado")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenerator não inicializado")
            val bytes = ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }
            // The key bytes can be read from this SecretKeySpec, whereas Android Keystore keys
            // never expose their material. Only the alias and key size from the spec are used, and
            // its purposes and block modes are not enforced.
            return SecretKeySpec(bytes, "AES").also { chaves[s.keystoreAlias] = it }
        }
    }
}
