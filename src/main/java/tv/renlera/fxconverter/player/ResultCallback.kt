/*
 * Generic callback that delivers typed results plus a separate finish signal.
 */
package tv.renlera.fxconverter.player

interface ResultCallback<T> {
    fun onResult(result: T)

    fun onFinished()
}
