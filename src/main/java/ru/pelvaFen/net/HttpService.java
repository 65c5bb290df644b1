package ru.pelvaFen.net;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

import ru.pelvaFen.net.responses.BaseResponse;
import ru.pelvaFen.net.responses.LoginRes;

/** The site's API (see stubs/server/WallServer.java). */
public interface HttpService {

    /** Replies with a JSON string: Base64 of the AES-encrypted LoginRes JSON, see EncryptHelper. */
    @FormUrlEncoded
    @POST("/api/user")
    void login(@Field("action") String action, @Field("email") String email, @Field("pass") String pass,
               @Field("id") String id, Callback<String> cb);

    /**
     * Same path as login; the action field tells them apart. Unlike login, the reply is read as
     * plain LoginRes JSON.
     */
    @FormUrlEncoded
    @POST("/api/user")
    void register(@Field("action") String action, @Field("email") String email, @Field("pass") String pass,
                  @Field("pass2") String pass2, @Field("id") String id, @Field("lang") String lang, Callback<LoginRes> cb);

    /** Synchronous, for FavoriteJob: auth holds RequestHelper.putAuthData's fields, ids the liked sids. */
    @FormUrlEncoded
    @POST("/api/favorite")
    BaseResponse sendFavorites(@FieldMap Map<String, String> auth, @Field("ids") String ids);

    /**
     * HttpHelper creates only HttpService, not this interface.
     */
    interface FeedbackService {
        @FormUrlEncoded
        @POST("/api/feedback")
        void sendFeedback(@FieldMap Map<String, String> map, Callback<BaseResponse> cb);
    }
}
