/*
 * A mutable, process-wide holder for the base URL, null until it is assigned.
 */
package app.util

/** The API base URL that buildApi and SplashTask hand to the Retrofit builder. */
object ApiConfig {
    @JvmField
    var baseUrl: String? = null
}
