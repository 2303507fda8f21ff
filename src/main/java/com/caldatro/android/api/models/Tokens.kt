package com.caldatro.android.api.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Tokens
 *
 * @property accessToken An access token.
 * @property refreshToken A refresh token
 * @property tokenType A token type.
 * @property scope A token scope
 * @property expiresIn A token expiry time
 */
@JsonNaming(
    PropertyNamingStrategy.SnakeCaseStrategy::class
)
/**
 * Keys are read in snake_case, such as access_token and expires_in.
 */
data class Tokens(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val scope: String,
    val expiresIn: Long,
)
