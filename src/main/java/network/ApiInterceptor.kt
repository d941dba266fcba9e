package network

import androidx.fragment.app.ConnectSec
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the header "Authorization: hyt" to every request when hyt is not empty. */
class ApiInterceptor(private val connectSec: ConnectSec) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (connectSec.hyt.isEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", connectSec.hyt).build())
    }
}
