/*
 * Defines the kotlinx.serialization shapes of the login exchange. LoginRequest carries username
 * and password, and LoginResponse maps the JSON key access_token onto accessToken.
 */
package br.com.lanrovio.checklist.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
)

/**
 * Resposta do login: o token de acesso e o usuário (só o nome do motorista é lido).
 */
@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String,
    val user: Usuario,
) {
    @Serializable
    data class Usuario(val nome: String)
}
