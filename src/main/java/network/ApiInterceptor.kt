package network

import okhttp3.Interceptor
import okhttp3.Response

/** Adds connectSec.authorization as the Authorization header of every request, unless it is empty. */
class ApiInterceptor(private val connectSec: ConnectSec) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (connectSec.authorization.isEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", connectSec.authorization).build())
    }
}
