/*
 * Callback interface that reports only whether an operation succeeded, as one boolean.
 */
package gt.com.softlogic.cengiriegos.listeners

interface ApiListener {
    fun onComplete(isSuccess: Boolean)
}
