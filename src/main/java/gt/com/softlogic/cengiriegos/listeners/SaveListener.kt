/*
 * Callback interface that hands a single saved value over as a string.
 */
package gt.com.softlogic.cengiriegos.listeners

interface SaveListener {
    fun onSave(value: String)
}
