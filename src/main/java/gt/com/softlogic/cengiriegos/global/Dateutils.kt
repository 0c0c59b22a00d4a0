/*
 * Converts between Date and text in the fixed pattern "yyyy-MM-dd HH:mm" with Locale.ENGLISH. Each
 * function builds its own SimpleDateFormat, and failures fall back to the current time or an empty
 * string.
 */
package gt.com.softlogic.cengiriegos.global

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getCurrentDateTime(): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
    return format.format(Date())
}

fun getDateFromString(dateString: String): Date {

    var date : Date? = null

    try {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)

        if (dateString.isNotEmpty())
            date = format.parse(dateString)
    } catch (e: Exception) {
        e.printStackTrace()
        date = null
    }
    // An empty or unparsable string returns the current time, never null. Seconds are not in the
    // pattern, so a parsed date always has 0 seconds.
    return date ?: Date()
}


fun getDateString(date: Date): String {

    var dateString = ""

    try {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)

        dateString = format.format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        dateString = ""
    }
    return dateString
}
