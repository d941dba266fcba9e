package network

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the header "Authorization: authorization" to every request when it is not empty. */
class ApiInterceptor(private val connectSec: ConnectSec) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (connectSec.authorization.isEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", connectSec.authorization).build())
    }
}
