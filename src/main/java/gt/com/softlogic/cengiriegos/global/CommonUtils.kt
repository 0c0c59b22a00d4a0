/*
 * Gathers the shared UI and networking helpers as extension functions on Context, View and
 * EditText: coloured bar messages, toasts and logs, a connectivity check, dialogs, input-error
 * cues with keyboard control, a progress HUD, screen navigation, parsing of failed API responses
 * and image loading. The only shared state is the KProgressHUD kept in BaseActivity.mKProgressHUD,
 * which showProgressDialog creates once and reuses and hideProgressDialog dismisses.
 * doRetrofitNotSuccessful shows its result through message, so both need an Activity receiver.
 */
package gt.com.softlogic.cengiriegos.global

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.kaopiz.kprogresshud.KProgressHUD
import com.pd.chocobar.ChocoBar

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.activities.BaseActivity

import java.io.Serializable

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The receiver is cast to Activity, so a non-Activity Context throws ClassCastException. type
 * picks the colour: "Error" is red, "Info" orange, "Success" green, and any other string shows the
 * bar unstyled.
 */
fun Context.message(message: String, type: String = "Error", duration: Int = 0) {
    val chocoBar = ChocoBar.builder().setActivity(this as Activity)
    chocoBar.setText(message).setDuration(duration)
    when (type) {
        "Error" -> chocoBar.red().show()
        "Info" -> chocoBar.orange().show()
        "Success" -> chocoBar.green().show()
        else -> chocoBar.build().show()
    }
}

/**
 * msg is used as a format pattern, so any % in it must match args or String.format throws.
 */
fun Context.showToast(msg: String, vararg args: Any?) {
    Toast.makeText(this, String.format(msg, *args), Toast.LENGTH_LONG).show()
}

/**
 * A null message fails on !! and a bad pattern fails in format, and both are caught here, so the
 * call prints a stack trace and logs nothing instead of crashing.
 */
fun myLog(message: String?, vararg args: Any?) {
    try {
        Log.d("MyLog", String.format(message!!, *args))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * On API 23 and above this returns true only when the active network has one of the five listed
 * transports. A missing network or missing capabilities gives false. Older versions rely on
 * activeNetworkInfo and give false when it is null.
 */
fun Context.isInternetConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
            else -> false
        }
    } else {
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}

/**
 * The dialog can't be cancelled, so only the OK button closes it. A null listener closes it with
 * no action.
 */
fun Context.showAlertDialog(strMessage: String, listener: DialogInterface.OnClickListener?) {
    val builder = AlertDialog.Builder(this).setCancelable(false).setMessage(strMessage)
    builder.setPositiveButton(getString(R.string.ok), listener)
    builder.show()
}

/**
 * Only Yes runs listener. No has a null listener, so it just closes the dialog.
 */
fun Context.showConfirmDialog(strMessage: String, listener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this).setCancelable(false).setMessage(strMessage)
    builder.setPositiveButton(getString(R.string.yes), listener)
    builder.setNegativeButton(getString(R.string.no), null)
    builder.show()
}

/**
 * The parent is asked to focus the view, which then shakes for 200 ms, repeated 2 times. Only an
 * EditText with at least one arg gets args[0] as its error and the keyboard. Any further args are
 * ignored.
 */
fun shakeAnimation(view: View, vararg args: String) {
    view.parent.requestChildFocus(view, view)
    YoYo.with(Techniques.Shake).duration(200).repeat(2).playOn(view)
    if (view is EditText && args.isNotEmpty()) {
        view.error = args[0]
        view.showKeyboard()
    }
}

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * After the field takes focus and the keyboard is requested, the cursor moves to the end of the
 * current text. For example, "abc" puts the cursor at 3.
 */
fun EditText.showKeyboard(vararg args: String) {
    requestFocus()
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    setSelection(text.toString().length)
    if (args.isNotEmpty()) error = args[0]
}

/**
 * Does nothing unless the receiver is a BaseActivity. The HUD is built on first use and reused
 * later. A blank or whitespace-only label becomes null, so an earlier label is cleared. The work
 * runs through runOnUiThread, so the function can be called off the main thread.
 */
fun Context.showProgressDialog(label: String = "") {
    if (this !is BaseActivity) return
    runOnUiThread {
        if (mKProgressHUD == null) {
            mKProgressHUD = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                .setDimAmount(0.6f).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
        mKProgressHUD?.setLabel(if (label.trim().isEmpty()) null else label)?.show()
    }
}

/**
 * Returns quietly when no HUD exists yet or it is not showing. The isShowing check runs on the
 * calling thread, and only the dismiss is posted to the UI thread.
 */
fun Context.hideProgressDialog() {
    if (this !is BaseActivity) return
    val hud = mKProgressHUD ?: return
    if (!hud.isShowing) return
    runOnUiThread { mKProgressHUD?.dismiss() }
}

/**
 * Only Int, String, Boolean, Long, Float, Double and array values become extras, and arrays go in
 * as Serializable. Any other type, and null, is skipped silently. For example, Pair("id", 5) adds
 * an Int extra, while Pair("x", null) adds nothing.
 */
fun <T : AppCompatActivity> Context.gotoActivity(activity: Class<T>, vararg args: Pair<String, Any?>) {
    val intent = Intent(this, activity)
    for (arg in args) {
        when (arg.second) {
            is Int -> intent.putExtra(arg.first, arg.second as Int)
            is String -> intent.putExtra(arg.first, arg.second as String)
            is Boolean -> intent.putExtra(arg.first, arg.second as Boolean)
            is Long -> intent.putExtra(arg.first, arg.second as Long)
            is Float -> intent.putExtra(arg.first, arg.second as Float)
            is Double -> intent.putExtra(arg.first, arg.second as Double)
            is Array<*> -> intent.putExtra(arg.first, arg.second as Serializable)
        }
    }
    startActivity(intent)
}

/**
 * This fills the same extras as gotoActivity. NEW_TASK with CLEAR_TASK then makes the target the
 * root of a fresh task and clears the activities above it.
 */
fun <T : AppCompatActivity> Context.gotoActivityClear(activity: Class<T>, vararg args: Pair<String, Any?>) {
    val intent = Intent(this, activity)
    for (arg in args) {
        when (arg.second) {
            is Int -> intent.putExtra(arg.first, arg.second as Int)
            is String -> intent.putExtra(arg.first, arg.second as String)
            is Boolean -> intent.putExtra(arg.first, arg.second as Boolean)
            is Long -> intent.putExtra(arg.first, arg.second as Long)
            is Float -> intent.putExtra(arg.first, arg.second as Float)
            is Double -> intent.putExtra(arg.first, arg.second as Double)
            is Array<*> -> intent.putExtra(arg.first, arg.second as Serializable)
        }
    }
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(intent)
}

/**
 * A null error body shows a generic message. Otherwise the body is read once with bytes() in
 * whichever branch runs.
 */
fun Context.doRetrofitNotSuccessful(code: Int?, message: String?, errorBody: ResponseBody?) {
    if (errorBody == null) {
        message("Error desconocido")
        return
    }
    try {
        // 422 responses carry per-field validation messages under "errors"
        if (code != null && code == 422) {
            // For example, {"errors":{"email":["required"],"name":["short"]}} yields
            // "required\nshort\n", following the key order from names(). A missing "errors" key
            // throws JSONException and lands in the catch. An "errors" value that is not an object
            // leaves strError empty, so an empty message is shown.
            val jObjError = JSONObject(String(errorBody.bytes()))["errors"]
            var strError = ""
            if (jObjError is JSONObject) {
                val jsonArray = jObjError.names()
                if (jsonArray != null) {
                    var i = 0
                    val len = jsonArray.length()
                    while (i < len) {
                        val key = jsonArray.getString(i)
                        val fieldMessages = jObjError.get(key)
                        if (fieldMessages is JSONArray) {
                            for (j in 0 until fieldMessages.length()) strError += "${fieldMessages[j]}\n"
                        }
                        i++
                    }
                }
            }
            message(strError)
        } else {
            // For any other code the top-level "message" field is shown. If that key is missing,
            // JSONException sends control to the fallback below.
            val jsonObject = JSONObject(String(errorBody.bytes()))
            message("${jsonObject["message"]}")
        }
    } catch (e: JSONException) {
        // Only JSON errors are caught and shown as the given message or the generic text. An
        // IOException from bytes() is not caught here.
        message(message ?: "Error desconocido")
    }
}

fun Context.showImage(imgView: ImageView, path: Any) {
    var requestOptions = RequestOptions()
    requestOptions = requestOptions.error(R.drawable.ic_default_image)
    var isUrl = false
    if (path is String) {
        if (path.isEmpty()) return
        isUrl = path.startsWith("http://") || path.startsWith("https://")
    }
    // A spinner tinted with progress_color on API 29 and above, or with colorAccent below that,
    // serves as the placeholder.
    val drawable = CircularProgressDrawable(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        drawable.setColorFilter(BlendModeColorFilter(ContextCompat.getColor(this, R.color.progress_color), BlendMode.SRC_ATOP))
    } else {
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
    }
    drawable.strokeWidth = 8f
    drawable.centerRadius = 40f
    requestOptions = requestOptions.error(R.drawable.ic_default_image)
    requestOptions = if (isUrl) {
        // The spinner is started only for URLs, since only they use it as a placeholder. Remote
        // images are then cached on disk.
        drawable.start()
        requestOptions.placeholder(drawable).diskCacheStrategy(DiskCacheStrategy.ALL)
    } else {
        // Local images bypass the cache so a changed file is always reloaded
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE).signature(ObjectKey(System.currentTimeMillis()))
    }
    try {
        // Load failures show ic_default_image through the error option. Exceptions thrown while
        // building the request are only printed.
        GlideApp.with(this).setDefaultRequestOptions(requestOptions).load(path).transition(DrawableTransitionOptions.withCrossFade()).into(imgView)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
