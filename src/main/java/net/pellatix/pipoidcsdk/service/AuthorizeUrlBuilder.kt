/*
 * Assembles an OpenID Connect authorize request URL from settings gathered through chained setter
 * calls. Each setter changes the builder and returns it, so setters can be called in any order
 * before build(). build() reads the stored settings, requires a client id and base URL, and
 * appends the fixed query parameters plus any optional extras. The redirect target is either a
 * "continue" path under the base URL or a fixed custom-scheme callback. Each build() call makes a
 * new random nonce and state.
 */
package net.pellatix.pipoidcsdk.service

import java.net.URL
import java.util.HashMap
import java.util.UUID

import okhttp3.HttpUrl

/**
 * As a data class with var properties, equality and hashCode follow the current settings, so
 * changing a builder after using it as a map key breaks the lookup.
 */
data class AuthorizeUrlBuilder(
    private var baseUrl: String? = null,
    private var clientId: String? = null,
    private var httpsRedirectUri: Boolean = true,
    private var token: String? = null,
    private var tokenType: TokenType? = null,
    private var interactive: Boolean = true,
    private var additionalQueryParameters: HashMap<String, String>? = null
) {
    enum class TokenType {
        PIP_LOGIN
    }

    fun httpsRedirectUri(httpsRedirectUri: Boolean): AuthorizeUrlBuilder {
        this.httpsRedirectUri = httpsRedirectUri
        return this
    }

    fun baseUrl(baseUrl: String): AuthorizeUrlBuilder {
        this.baseUrl = baseUrl
        return this
    }

    fun clientId(clientId: String): AuthorizeUrlBuilder {
        this.clientId = clientId
        return this
    }

    /**
     * Token and type are stored together because build() sends the token only when the type is
     * PIP_LOGIN.
     */
    fun token(token: String, tokenType: TokenType): AuthorizeUrlBuilder {
        this.token = token
        this.tokenType = tokenType
        return this
    }

    fun interactive(interactive: Boolean): AuthorizeUrlBuilder {
        this.interactive = interactive
        return this
    }

    /**
     * Replaces any earlier map instead of merging with it, and keeps the caller's map itself, so
     * later edits to that map show up in the next build().
     */
    fun additionalQueryParameters(queryParameters: HashMap<String, String>): AuthorizeUrlBuilder {
        this.additionalQueryParameters = queryParameters
        return this
    }

    fun build(): URL {
        // Throws IllegalArgumentException with this message if clientId() was never called.
        val clientId = requireNotNull(clientId) { "ClientId is a required field" }
        val baseUrl = requireNotNull(baseUrl) { "BaseUrl is a required field" }
        // HttpUrl.parse returns null for a malformed or non-http(s) base URL, and the !! then
        // throws NullPointerException.
        return HttpUrl.parse(baseUrl)!!
            .newBuilder()
            .addPathSegment(AUTHORIZE_PATH)
            .addQueryParameter(CLIENT_ID, clientId)
            .addQueryParameter(RESPONSE_TYPE, RESPONSE_TYPE_VALUE)
            .addQueryParameter(SCOPE, SCOPE_VALUE)
            .addQueryParameter(NONCE, UUID.randomUUID().toString())
            .addQueryParameter(SDK_VERSION, "0.13.2")
            .addQueryParameter(STATE, UUID.randomUUID().toString())
            .apply {
                // Extras are appended after the fixed parameters, so a key that repeats a fixed
                // name adds a second value instead of replacing the first.
                additionalQueryParameters?.forEach {
                    addQueryParameter(it.key, it.value)
                }
            }.apply {
                if (httpsRedirectUri) {
                    addQueryParameter(REDIRECT_URI, getRedirectUri(baseUrl))
                } else {
                    addQueryParameter(REDIRECT_URI, getRestRedirectUri())
                }
            }.apply {
                // A null type reaches the else branch, so no token parameter is added.
                when (tokenType) {
                    TokenType.PIP_LOGIN -> addQueryParameter(PIP_LOGIN_TOKEN, token)
                    else -> {
                    }
                }
            }.apply {
                // prompt=none is added only when the request must not show interactive login.
                if (!interactive) {
                    addQueryParameter(PROMPT, "none")
                }
            }
            .build()
            .url()
    }

    companion object {
        private const val CONTINUE_PATH = "continue"
        private const val AUTHORIZE_PATH = "authorize"
        private const val CLIENT_ID = "client_id"
        private const val RESPONSE_TYPE = "response_type"
        private const val RESPONSE_TYPE_VALUE = "id_token"
        private const val SCOPE = "scope"
        private const val SCOPE_VALUE = "openid email profile address phone"
        private const val NONCE = "nonce"
        private const val SDK_VERSION = "sdkVersion"
        private const val STATE = "state"
        private const val REDIRECT_URI = "redirect_uri"
        private const val PROMPT = "prompt"

        private const val PIP_LOGIN_TOKEN = "pip_login_token"

        /**
         * Parses the base URL again and adds one "continue" path segment; a malformed base URL
         * fails here the same way it does in build().
         */
        fun getRedirectUri(baseUrl: String): String {
            return HttpUrl
                .parse(baseUrl)!!
                .newBuilder()
                .addPathSegment(CONTINUE_PATH)
                .build()
                .url()
                .toExternalForm()
        }

        /**
         * Used as the redirect when httpsRedirectUri is false.
         */
        private const val REDIRECT_URI_REST = "pipoidc://callback/oidc"

        fun getRestRedirectUri(): String = REDIRECT_URI_REST
    }
}
