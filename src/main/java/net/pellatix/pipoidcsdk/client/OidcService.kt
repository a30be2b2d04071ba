/*
 * Declares the Retrofit HTTP calls, with paths relative to the base URL. authorize posts form
 * fields and yields a ticket, nativeLogin posts a JSON request for tokens, and verifyAccount posts
 * to a token path. Each returns an unexecuted Call that the caller runs.
 */
package net.pellatix.pipoidcsdk.client

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface OidcService {

    /**
     * All scopes go in the one scope field, so the caller joins them into a single string.
     */
    @FormUrlEncoded
    @POST("authorize")
    fun authorize(
        @Field("client_id") clientId: String,
        @Field("response_type") responseType: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("scope") scopes: String,
        @Field("nonce") nonce: String,
        @Field("state") state: String
    ): Call<AuthorizeResponse>

    @POST("login/native")
    fun nativeLogin(@Body request: NativeLoginRequest): Call<TokenResponse>

    @POST("mobile/verification/{token}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun verifyAccount(
        @Path("token") token: String,
        @Query("client_id") clientId: String
    ): Call<VerifyResult.Success>
}
