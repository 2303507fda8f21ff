package com.caldatro.android.api.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * The credentials posted to the login endpoint.
 *
 * @property email The user's email address.
 * @property password The user's password.
 */
@JsonNaming(
    PropertyNamingStrategy.SnakeCaseStrategy::class
)
/**
 * Both names are single words, so snake case leaves them as "email" and "password".
 */
data class LoginRequest(
    val email: String,
    val password: String,
)
