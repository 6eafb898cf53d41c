/*
 * Declares the backend endpoints as a Retrofit interface: each method posts to a path relative to
 * the base URL and returns a Call whose body Gson converts into Response. Form methods send their
 * arguments as url-encoded fields under the exact names given, so capitalisation matters: guarda
 * uses APP, STARTED and JSON, while the others use lowercase.
 */
package cyroto.mobile.satcacao.API;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Servicio de API para ejecutar las funciones del BackEnd
 */


public interface CyrotoAPIService {

    @FormUrlEncoded
    @POST("guarda")
    Call<Response> guarda(
            @Field("APP") String app,
            @Field("version_num") int version_num,
            @Field("version") String version,
            @Field("user_id") int user_id,
            @Field("STARTED") String started,
            @Field("JSON") String parameters
    );

    /**
     * version_num is declared long here and int in guarda; both are sent as decimal text.
     */
    @FormUrlEncoded
    @POST("login")
    Call<Response> login(
            @Field("app") String app,
            @Field("version_num") long version_num,
            @Field("version") String version,
            @Field("started") String started,
            @Field("username") String username,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("update_table")
    Call<Response> update_table(
            @Field("app") String app,
            @Field("version_num") long version_num,
            @Field("version") String version,
            @Field("user_id") int user_id,
            @Field("started") String started,
            @Field("tabla") String tabla,
            @Field("columns") String columns
    );

    /**
     * Unlike guarda, this form carries an imei field and takes user_id as a string.
     */
    @FormUrlEncoded
    @POST("guarda_detalle")
    Call<Response> guarda_detalle(
            @Field("app") String app,
            @Field("version_num") int version_num,
            @Field("version") String version,
            @Field("imei") String imei,
            @Field("user_id") String user_id,
            @Field("started") String started,
            @Field("JSON") String parameters
    );

    /**
     * The description part is the caller's RequestBody sent under the name description. The file
     * part keeps the name and filename set when it was built.
     */
    @Multipart
    @POST("upload_file")
    Call<Response> upload_file(
            @Part("description") RequestBody description,
            @Part MultipartBody.Part file
    );
}
