/*
 * Turns JSON, given directly or read from an Intent's EXTRA_JSON extra, into objects with Gson,
 * returning null for null, empty or unparsable input.
 */
package gt.com.softlogic.cengiriegos.global

import android.content.Intent
import android.text.TextUtils

import com.google.gson.Gson

fun <T> parseJsonObject(strJson: String?, tClass: Class<T>): T? {
    if (!TextUtils.isEmpty(strJson)) {
        return try {
            Gson().fromJson(strJson, tClass)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    return null
}

fun <T> parseJsonObject(data: Intent?, tClass: Class<T>): T? {
    return data?.let {
        parseJsonObject(it.getStringExtra(EXTRA_JSON), tClass)
    }
}
