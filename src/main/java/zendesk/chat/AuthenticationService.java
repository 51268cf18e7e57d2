/*
 * Retrofit interface for the form-encoded JWT endpoint. Both calls post the account key and token
 * to the same path. reAuthenticate also sends a state field.
 */
package zendesk.chat;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

interface AuthenticationService {

    @FormUrlEncoded
    @POST("/authenticated/web/jwt")
    Call<AuthenticationResponse> authenticate(
            @Field("account_key") String accountKey,
            @Field("token") String token
    );

    @FormUrlEncoded
    @POST("/authenticated/web/jwt")
    Call<AuthenticationResponse> reAuthenticate(
            @Field("account_key") String accountKey,
            @Field("token") String token,
            @Field("state") String state
    );
}
