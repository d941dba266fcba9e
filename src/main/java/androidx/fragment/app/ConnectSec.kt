package androidx.fragment.app

import android.content.Context
import retrofit2.Retrofit

/**
 * Holds the Retrofit client that AppUtils.buildApi and SplashTask build once, and hyt, the value
 * ApiInterceptor sends as the Authorization header.
 */
class ConnectSec(context: Context, val hyt: String = "") {
    @JvmField
    var retrofit: Retrofit? = null
}
