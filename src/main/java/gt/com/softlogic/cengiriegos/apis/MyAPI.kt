/*
 * Declares the server endpoints as Retrofit calls; each method returns a Call that is not yet
 * started, which the caller runs with execute or enqueue, and the client's Gson converter turns
 * response bodies into the model types.
 */
package gt.com.softlogic.cengiriegos.apis

import gt.com.softlogic.cengiriegos.models.ApplicationModel
import gt.com.softlogic.cengiriegos.models.AuthModel
import gt.com.softlogic.cengiriegos.models.CatalogModel
import gt.com.softlogic.cengiriegos.structures.SyncInfo

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface MyAPI
{
    // Each map entry becomes one form field in the URL-encoded body. Every path starts with a
    // slash, so it resolves from the server root and replaces any path in the base URL.
    @FormUrlEncoded
    @POST("/oauth/token")
    fun login(@FieldMap params: HashMap<String, Any>): Call<AuthModel>

    @GET("/api/riegos/sistemas/catalogos")
    fun getCatalogs(): Call<CatalogModel>

    @POST("/api/riegos/sistemas/evaluaciones")
    fun saveData(@Body bodyData: RequestBody): Call<String>

    //AA
    @GET("/api/aplicacionesaereas/aplicaciones/aplicaciones")
    fun getApplicationList(): Call<ApplicationModel>

    // The id fills the {id} segment, and info is serialized as the request body.
    @PATCH("/api/aplicacionesaereas/aplicaciones/aplicaciones/{id}")
    fun saveApplication(@Path("id") id: Int, @Body info: SyncInfo): Call<String>

    @FormUrlEncoded
    @POST("/api/indicesvegetacion/reportecampos")
    fun addReport(@FieldMap params: Map<String, String>): Call<String>
}
