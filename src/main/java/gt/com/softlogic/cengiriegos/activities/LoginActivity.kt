/*
 * Checks the email and password fields, then posts a password grant to the login endpoint. If the
 * answer is successful and has a body, the returned AuthModel gets the typed email and is written
 * to Paper under PAPER_AUTH, and gotoActivityClear opens MainActivity. Any other answer, or a
 * failed call, is shown as a message. The progress dialog is shown before the request and hidden
 * in both callbacks.
 */
package gt.com.softlogic.cengiriegos.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.global.PAPER_AUTH
import gt.com.softlogic.cengiriegos.global.doRetrofitNotSuccessful
import gt.com.softlogic.cengiriegos.global.gotoActivityClear
import gt.com.softlogic.cengiriegos.global.hideProgressDialog
import gt.com.softlogic.cengiriegos.global.isInternetConnected
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.global.paperWrite
import gt.com.softlogic.cengiriegos.global.shakeAnimation
import gt.com.softlogic.cengiriegos.global.showProgressDialog
import gt.com.softlogic.cengiriegos.models.AuthModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
    }

    override fun initView() {
        findViewById<Button>(R.id.btnLogin).setOnClickListener { loginTask() }
    }

    private fun loginTask() {
        val editEmail = findViewById<EditText>(R.id.editEmail)
        val editPassword = findViewById<EditText>(R.id.editPassword)
        // Only the email is trimmed. The password is sent exactly as typed, so leading or trailing
        // spaces are part of it.
        val email = editEmail.text.toString().trim()
        val password = editPassword.text.toString()

        // An empty field is marked and nothing is sent.
        if (email.isEmpty()) {
            shakeAnimation(editEmail, getString(R.string.field_required))
            return
        }
        // The email is checked first, so when both fields are empty only the email field shakes.
        if (password.isEmpty()) {
            shakeAnimation(editPassword, getString(R.string.field_required))
            return
        }
        // The fields are checked before the connection, so an empty field is reported even while
        // offline.
        if (!isInternetConnected()) {
            message(getString(R.string.no_internet))
            return
        }

        showProgressDialog()
        // The field names are those of an OAuth 2 password grant: grant_type, username and
        // password.
        val params = hashMapOf<String, Any>("grant_type" to "password", "username" to email, "password" to password)
        RetrofitClientInstance.getInstance().login(params).enqueue(object : Callback<AuthModel> {
            override fun onResponse(call: Call<AuthModel>, response: Response<AuthModel>) {
                hideProgressDialog()
                val authModel = response.body()
                // A 2xx answer with a null body is treated like a failed answer and goes to
                // doRetrofitNotSuccessful.
                if (response.isSuccessful && authModel != null) {
                    // Set before writing, so the stored auth carries the trimmed address that was
                    // typed.
                    authModel.email = email
                    paperWrite(PAPER_AUTH, authModel)
                    gotoActivityClear(MainActivity::class.java)
                } else {
                    doRetrofitNotSuccessful(response.code(), response.message(), response.errorBody())
                }
            }

            override fun onFailure(call: Call<AuthModel>, t: Throwable) {
                hideProgressDialog()
                message(t.localizedMessage ?: getString(R.string.unexpected_server_error))
            }
        })
    }

    override fun activityFinish() {
        finish()
    }
}
