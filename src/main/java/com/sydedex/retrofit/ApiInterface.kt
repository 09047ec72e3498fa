/*
 * Retrofit declarations of the server's form-encoded POST calls, each path relative to the
 * client's base URL and each field taken from the map as given.
 */
package com.sydedex.retrofit

import com.sydedex.model.UserResponse
import com.sydedex.model.attachmentData.AttachmentListModel
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The server's calls; each takes the form fields its caller builds. */
@JvmSuppressWildcards
interface ApiInterface {
    @FormUrlEncoded
    @POST("get_attachment_list")
    fun getAttachmentList(@FieldMap map: Map<String, Any?>): Call<AttachmentListModel?>

    /**
     * The reply is read as an untyped Gson value, since callers do not use its contents.
     */
    @FormUrlEncoded
    @POST("advance_spec")
    fun advanceSpecApi(@FieldMap map: Map<String, Any?>): Call<Any>

    @FormUrlEncoded
    @POST("put_user_details")
    fun putUserDetails(@FieldMap map: Map<String, Any?>): Call<UserResponse>
}
