package gt.com.softlogic.cengiriegos.apis

import gt.com.softlogic.cengiriegos.global.getToken

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientInstance
{
    // The system property cengiriegos.web_url points the app at another server, such as the
    // stand-in on this machine.
    private val WEB_URL: String get() = System.getProperty("cengiriegos.web_url", "https://portal.fieldportal.example")

    // Builds a new OkHttp client and Retrofit proxy on every call, so a token saved since the last
    // call is picked up by the next one.
    fun getInstance(baseUrl: String = WEB_URL): MyAPI
    {
        val logging = HttpLoggingInterceptor()
        // BASIC level logs only the request and response lines, so no header, login form field or
        // token reaches the log.
        logging.level = HttpLoggingInterceptor.Level.BASIC

        val httpClientBuilder = OkHttpClient.Builder()
        // Long timeouts: 300 s to connect and 600 s to read.
        httpClientBuilder.connectTimeout(300, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(600, TimeUnit.SECONDS)
        httpClientBuilder.addInterceptor(logging)

        // Added to every request. Form-encoded calls get this Content-Type header in addition to
        // their own.
        httpClientBuilder.interceptors().add(Interceptor { chain ->
            val request = chain.request()
            val newRequest = request.newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()
            chain.proceed(newRequest)
        })

        // The bearer token is only sent to the default server
        val token = getToken()
        // Any other base URL gets no Authorization header. An empty token also skips it, so
        // requests go out unauthenticated.
        if (baseUrl == WEB_URL && token.isNotEmpty()) {
            httpClientBuilder.addInterceptor(tokenInterceptor(token))
        }

        var retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClientBuilder.build())
            .build()

        return retrofit.create(MyAPI::class.java)
    }

    private fun tokenInterceptor(token: String): Interceptor
    {
        // Captures the token when the client is built; later token changes need a new getInstance
        // call.
        return Interceptor { chain -> val newRequest = chain.request().newBuilder()
            .addHeader("Authorization", "Bearer $token")
            .build()
            chain.proceed(newRequest)
        }
    }
}
