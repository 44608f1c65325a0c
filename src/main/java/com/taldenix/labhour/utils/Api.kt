/*
 * Declares the server's HTTP endpoints as a Retrofit interface. buildApiClient turns it into an
 * implementation whose relative paths resolve against BASE_URL. Each method returns a Call that
 * has not run yet, and the caller executes it, for example with enqueue as logOut does. Gson
 * parses each reply into a ResponseDto that wraps the listed payload type, and logOut treats code
 * 0 as success. No method takes a token or session argument, because the client attaches the
 * stored token header and cookies to every request.
 */
package com.taldenix.labhour.utils

import com.taldenix.labhour.models.ClockInLogin
import com.taldenix.labhour.models.Login
import com.taldenix.labhour.models.ResponseDto
import java.util.ArrayList
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface Api {
    /**
     * Sends email and password as a form-encoded body, and the reply carries a Login payload.
     */
    @POST("login")
    @FormUrlEncoded
    fun postLogin(@Field("email") email: String, @Field("password") password: String):
            Call<ResponseDto<Login>>

    /**
     * In this multipart request the text fields must be RequestBody values. The signature is a
     * MultipartBody.Part with no name in its annotation, because Retrofit then takes the part name
     * and filename from the part itself.
     */
    @Multipart
    @POST("firstLogin")
    fun postFirstLogin(@Part("email") email: RequestBody, @Part("password") password: RequestBody, @Part signature: MultipartBody.Part, @Part("name") name: RequestBody,
                       @Part("surname") surname: RequestBody, @Part("dni") dni: RequestBody, @Part("naf") naf: RequestBody):
            Call<ResponseDto<String>>

    /**
     * isCanarias is sent as an Int form field rather than a boolean, so callers pass a number.
     */
    @POST("signUp")
    @FormUrlEncoded
    fun postSignUp(@Field("email") email: String, @Field("password") password: String, @Field("name") name: String,
                   @Field("surname") surname: String, @Field("dni") dni: String, @Field("companyName") companyName: String,
                   @Field("cif") cif: String, @Field("address") address: String, @Field("naf") naf: String, @Field("ccc") ccc: String,
                   @Field("isCanarias") isCanarias: Int):
            Call<ResponseDto<String>>

    @POST("emailExists")
    @FormUrlEncoded
    fun postEmailExists(@Field("email") email: String):
            Call<ResponseDto<Boolean>>

    /**
     * Takes no parameters, so the server knows which session to check only from the token header
     * and cookies the client adds.
     */
    @GET("session")
    fun getIsAlive(): Call<ResponseDto<Login>>

    @POST("addEmployee")
    @FormUrlEncoded
    fun postAddEmployee(@Field("email") email: String):
            Call<ResponseDto<String>>

    @POST("editProfile")
    @FormUrlEncoded
    fun postEditProfile(@Field("email") email: String, @Field("password") password: String, @Field("name") name: String,
                        @Field("surname") surname: String, @Field("dni") dni: String, @Field("naf") naf: String):
            Call<ResponseDto<String>>

    @POST("editEmployeeProfile")
    @FormUrlEncoded
    fun postEditEmployee(@Field("idUser") idUser: Int, @Field("email") email: String, @Field("name") name: String,
                         @Field("surname") surname: String, @Field("dni") dni: String, @Field("naf") naf: String):
            Call<ResponseDto<String>>

    @POST("editCompany")
    @FormUrlEncoded
    fun postEditCompany(@Field("companyName") companyName: String, @Field("cif") cif: String, @Field("ccc") ccc: String,
                   @Field("address") address: String, @Field("isCanarias") isCanarias: Int):
            Call<ResponseDto<String>>

    @GET("logout")
    fun getLogOut(): Call<ResponseDto<String>>

    @POST("recoverPassword")
    @FormUrlEncoded
    fun postRecoverPassword(@Field("email") email: String):
            Call<ResponseDto<String>>

    @GET("employees")
    fun getEmployees(): Call<ResponseDto<ArrayList<Login>>>

    @POST("getReportEmail")
    @FormUrlEncoded
    fun postGetReportEmail(@Field("idUser") idUser: Int, @Field("email") email: String, @Field("dateStart") dateStart: String, @Field("dateEnd") dateEnd: String):
            Call<ResponseDto<String>>

    @POST("deleteEmployee")
    @FormUrlEncoded
    fun postDeleteEmployee(@Field("idUser") idUser: Int):
            Call<ResponseDto<String>>

    @POST("resendEmployeePassword")
    @FormUrlEncoded
    fun postResendEmployee(@Field("idUser") idUser: Int):
            Call<ResponseDto<String>>

    /**
     * Shares the clockIn path with postClock: GET here reads a ClockInLogin, while postClock POSTs
     * latitude and longitude to the same path.
     */
    @GET("clockIn")
    fun getClockIn(): Call<ResponseDto<ClockInLogin>>

    @POST("clockIn")
    @FormUrlEncoded
    fun postClock(@Field("latitude") latitude: Double, @Field("longitude") longitude: Double):
            Call<ResponseDto<String>>
}
