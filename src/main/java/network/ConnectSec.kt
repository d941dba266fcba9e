package network

import android.content.Context
import retrofit2.Retrofit

/**
 * Holds the Retrofit client that AppUtils.buildApi and SplashTask build once, and authorization,
 * the value ApiInterceptor sends as the Authorization header.
 */
class ConnectSec(context: Context, val authorization: String = "") {
    @JvmField
    var retrofit: Retrofit? = null
}
