/*
 * Runs the app's entry screen. If a saved token exists it checks the session with the server and
 * sends the user straight on; otherwise it offers a company card and an employee card. Both cards
 * open the same login dialog, tinted and labelled differently, which posts the trimmed email and a
 * SHA-1 hex hash of the password. The card click sets `loginPermission` before the dialog opens,
 * and the login callback compares it with the permission the server returns. `loginDialog` keeps
 * the latest dialog so a successful login can dismiss it before leaving.
 */
package com.taldenix.labhour.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.MobileAds
import com.taldenix.labhour.R
import com.taldenix.labhour.models.Login
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.hashString
import com.taldenix.labhour.utils.isEmailValid
import com.taldenix.labhour.utils.logOut
import com.taldenix.labhour.utils.logOutFirst
import com.taldenix.labhour.utils.putStringPref
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.userLogged

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /**
     * Holds "company" or "employee" once a card is tapped and stays empty until then. `login`
     * accepts a server response only when its `permission` equals this value, so it must be set
     * before the dialog can submit.
     */
    private var loginPermission = ""
    /**
     * Points at the most recently opened login dialog; each `showLogin*` call overwrites it. It is
     * dismissed only on the non-first-login success path.
     */
    private var loginDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The completion listener is empty, so nothing below waits for ad initialisation.
        MobileAds.initialize(this) {}

        // Runs before the listeners are attached. While the auto-login request is pending, the
        // cards are hidden, so they cannot be tapped.
        checkAutoLogin()

        clicks()
    }

    /**
     * Tries a silent login with the stored token. Only a non-empty token triggers a request; with
     * an empty one the screen is left as the layout shows it.
     */
    private fun checkAutoLogin() {
        val sharedPref = getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)

        // The default "" makes `getString` return non-null here, so a missing key reads as an
        // empty token.
        val token = sharedPref.getString("token", "")!!

        if (token.isNotEmpty()) {
            // Hides the choices and shows the spinner; every callback branch below except
            // successful navigation restores them with `disableLogin(false)`.
            disableLogin(true)

            buildApiClient(this)?.getIsAlive()
                    ?.enqueue(object : Callback<ResponseDto<Login>> {
                override fun onResponse(
                        call: Call<ResponseDto<Login>>,
                        response: Response<ResponseDto<Login>>
                ) {
                    // Code 14 shows an account-gone toast, code 0 logs the user in, and any other
                    // code, including a null body whose code reads as null, just restores the
                    // choices.
                    if (response.body()?.code == 14) {
                        showFailToast("Esta cuenta ya no existe", this@MainActivity)
                        disableLogin(false)
                    } else if (response.body()?.code == 0) {
                        userLogged = response.body()?.data
                        // Overwrites the stored token with the one in the response, so later
                        // launches use the freshest token.
                        putStringPref("token", userLogged?.token!!, this@MainActivity)
                        // First-time users go to FirstLoginActivity without clearing the task.
                        // Everyone else goes to HomeActivity with CLEAR_TASK|NEW_TASK, which
                        // removes this screen from the back stack.
                        if (userLogged?.firstLogin!!) {
                            logOutFirst(this@MainActivity)
                            val intent = Intent(this@MainActivity, FirstLoginActivity::class.java)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@MainActivity, HomeActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    } else {
                        disableLogin(false)
                    }
                }

                // Reached on transport errors such as no connection, not on error codes. It shows
                // the server-error string and brings the choices back.
                override fun onFailure(call: Call<ResponseDto<Login>>, t: Throwable) {
                    showFailToast(getString(R.string.error_server), this@MainActivity)
                    disableLogin(false)
                }
            })
        }
    }

    /**
     * With `auto` true, hides both cards and both labels and shows the spinner; with false it does
     * the reverse. Keep this list in step with any view added to the choice screen.
     */
    private fun disableLogin(auto: Boolean) {
        findViewById<ConstraintLayout>(R.id.loginEmployee).visibility = if (auto) View.GONE else View.VISIBLE
        findViewById<ConstraintLayout>(R.id.loginCompany).visibility = if (auto) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.lblCreate).visibility = if (auto) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.textView).visibility = if (auto) View.GONE else View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (auto) View.VISIBLE else View.GONE
    }

    /**
     * Each card stores its permission before building its dialog, so the value is already set when
     * `login` later compares it.
     */
    private fun clicks() {
        findViewById<ConstraintLayout>(R.id.loginCompany).setOnClickListener {
            loginPermission = "company"
            showLoginCompany()
        }

        findViewById<ConstraintLayout>(R.id.loginEmployee).setOnClickListener {
            loginPermission = "employee"
            showLoginEmployee()
        }

        findViewById<TextView>(R.id.lblCreate).setOnClickListener {
            val intent = Intent(this@MainActivity, SignUpActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Builds the employee variant of `dialog_login`. It differs from `showLoginCompany` only in
     * the blue tint and the label text, so behaviour changes must be made in both.
     */
    private fun showLoginEmployee() {
        val dialog = Dialog(this)
        loginDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_login)

        val btnLogin = dialog.findViewById<Button>(R.id.btnLogin)
        val clTop = dialog.findViewById<ConstraintLayout>(R.id.clTop)
        val lblType = dialog.findViewById<TextView>(R.id.lblType)
        val txtEmail = dialog.findViewById<EditText>(R.id.txtEmail)
        val txtPassword = dialog.findViewById<EditText>(R.id.txtPassword)
        val progressBarDialog = dialog.findViewById<ProgressBar>(R.id.progressBar)
        val imgEye = dialog.findViewById<ImageView>(R.id.imgEye)
        val lblSupport = dialog.findViewById<TextView>(R.id.lblSupport)
        val lblForgot = dialog.findViewById<TextView>(R.id.lblForgot)

        lblForgot.setOnClickListener {
            val intent = Intent(this@MainActivity, ForgotPasswordActivity::class.java)
            startActivity(intent)
        }

        // ACTION_SENDTO with a bare "mailto:" URI limits handlers to mail apps and pre-fills the
        // recipient and subject.
        lblSupport.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, "Laboral App - Problemas para entrar")
            }

            startActivity(intent)
        }

        // Local to this dialog and captured by the eye listener. It starts false to match the
        // masked input type the field begins with.
        var passVisible = false

        imgEye.setOnClickListener {
            if (passVisible) {
                passVisible = false
                imgEye.drawable.setTint(resources.getColor(android.R.color.darker_gray))
                // TEXT_VARIATION_PASSWORD together with CLASS_TEXT masks the characters;
                // CLASS_TEXT alone, set below, shows them in plain text.
                txtPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_CLASS_TEXT
            } else {
                passVisible = true
                imgEye.drawable.setTint(resources.getColor(android.R.color.black))
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
        }

        clTop.background.setTint(resources.getColor(R.color.azulEmployee))
        btnLogin.background.setTint(resources.getColor(R.color.azulEmployee))
        lblType.text = getString(R.string.trabajador)

        // Used by both submit paths to close the keyboard before the request starts.
        val imm: InputMethodManager = getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The keyboard's send action runs exactly the same steps as the button. Returning true
        // consumes it; any other action returns false so the default handling still applies.
        txtPassword.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                // The spinner is shown and the button disabled before calling `login`. Each
                // validation branch and callback in `login` undoes both, which prevents double
                // submission while a request is in flight.
                progressBarDialog.visibility = View.VISIBLE
                btnLogin.isEnabled = false
                val email = txtEmail.text.toString()
                val password = txtPassword.text.toString()
                login(email, password, btnLogin, progressBarDialog)
                return@setOnEditorActionListener true
            }
            false
        }

        btnLogin.setOnClickListener {
            imm.hideSoftInputFromWindow(txtPassword.windowToken, 0)
            progressBarDialog.visibility = View.VISIBLE
            btnLogin.isEnabled = false
            val email = txtEmail.text.toString()
            val password = txtPassword.text.toString()
            login(email, password, btnLogin, progressBarDialog)
        }

        // The window attributes are changed after `show()`. The transparent background lets the
        // layout's own shape show instead of the default dialog frame.
        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Company variant of the same dialog: red tint and company label, otherwise identical to
     * `showLoginEmployee`.
     */
    private fun showLoginCompany() {
        val dialog = Dialog(this)
        loginDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_login)

        val btnLogin = dialog.findViewById<Button>(R.id.btnLogin)
        val clTop = dialog.findViewById<ConstraintLayout>(R.id.clTop)
        val lblType = dialog.findViewById<TextView>(R.id.lblType)
        val txtEmail = dialog.findViewById<EditText>(R.id.txtEmail)
        val txtPassword = dialog.findViewById<EditText>(R.id.txtPassword)
        val progressBarDialog = dialog.findViewById<ProgressBar>(R.id.progressBar)
        val imgEye = dialog.findViewById<ImageView>(R.id.imgEye)
        val lblSupport = dialog.findViewById<TextView>(R.id.lblSupport)
        val lblForgot = dialog.findViewById<TextView>(R.id.lblForgot)

        lblForgot.setOnClickListener {
            val intent = Intent(this@MainActivity, ForgotPasswordActivity::class.java)
            startActivity(intent)
        }

        lblSupport.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, "Laboral App - Problemas para entrar")
            }

            startActivity(intent)
        }

        var passVisible = false

        imgEye.setOnClickListener {
            if (passVisible) {
                passVisible = false
                imgEye.drawable.setTint(resources.getColor(android.R.color.darker_gray))
                txtPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_CLASS_TEXT
            } else {
                passVisible = true
                imgEye.drawable.setTint(resources.getColor(android.R.color.black))
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
        }

        // The tint and label are the only visual cue of which permission this dialog will check.
        clTop.background.setTint(resources.getColor(R.color.red))
        btnLogin.background.setTint(resources.getColor(R.color.red))
        lblType.text = getString(R.string.empresa)

        val imm: InputMethodManager = getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager

        txtPassword.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                progressBarDialog.visibility = View.VISIBLE
                btnLogin.isEnabled = false
                val email = txtEmail.text.toString()
                val password = txtPassword.text.toString()
                login(email, password, btnLogin, progressBarDialog)
                return@setOnEditorActionListener true
            }
            false
        }

        btnLogin.setOnClickListener {
            imm.hideSoftInputFromWindow(txtPassword.windowToken, 0)
            progressBarDialog.visibility = View.VISIBLE
            btnLogin.isEnabled = false
            val email = txtEmail.text.toString()
            val password = txtPassword.text.toString()
            login(email, password, btnLogin, progressBarDialog)
        }

        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun login(email: String, password: String, btnLogin: Button, progressBarDialog: ProgressBar) {
        if (email.isNotEmpty() && password.isNotEmpty()) {
            if (isEmailValid(email.trim())) {
                buildApiClient(this)?.postLogin(
                    email.trim(),
                    hashString("SHA-1", password).toLowerCase()
                )
                    ?.enqueue(object : Callback<ResponseDto<Login>> {
                        override fun onResponse(
                            call: Call<ResponseDto<Login>>,
                            response: Response<ResponseDto<Login>>
                        ) {
                            // Code 0 logs in only if the permission matches. Code 7 asks the user
                            // to verify their email, code 5 reports an unknown account, and any
                            // other code shows no message.
                            if (response.body()?.code == 0) {
                                // If the user tapped the company card but the server returns
                                // permission "employee", the strings differ. The session is then
                                // cleared with `logOut` and a not-a-company-account toast appears,
                                // while the dialog stays open.
                                if (response.body()?.data?.permission == loginPermission) {
                                    userLogged = response.body()?.data
                                    // Same token storage and routing as the auto-login path, so
                                    // both must be changed together.
                                    putStringPref("token", userLogged?.token!!, this@MainActivity)
                                    if (userLogged?.firstLogin!!) {
                                        logOutFirst(this@MainActivity)
                                        val intent = Intent(
                                                this@MainActivity, FirstLoginActivity::class.java)
                                        startActivity(intent)
                                    } else {
                                        val intent = Intent(
                                                this@MainActivity, HomeActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        // The dialog is dismissed before the task is cleared so it
                                        // does not outlive the activity that owns it.
                                        loginDialog?.dismiss()
                                        startActivity(intent)
                                    }
                                } else {
                                    if (loginPermission == "company") {
                                        logOut(this@MainActivity)
                                        showFailToast("Esta no es una cuenta de empresa",
                                            this@MainActivity)
                                    } else if (loginPermission == "employee") {
                                        logOut(this@MainActivity)
                                        showFailToast("Esta no es una cuenta de trabajador",
                                            this@MainActivity)
                                    }
                                }
                            } else if (response.body()?.code == 7) {
                                showFailToast("Debes validar tu cuenta. Por favor revisa tu correo",
                                    this@MainActivity)
                            } else if (response.body()?.code == 5) {
                                showFailToast("Esta cuenta no existe", this@MainActivity)
                            }
                            // Runs after every `onResponse` branch, including the ones that
                            // navigate away, so the dialog controls are always reset.
                            progressBarDialog.visibility = View.GONE
                            btnLogin.isEnabled = true
                        }

                        // Network failure keeps the dialog open with its fields intact so the user
                        // can retry.
                        override fun onFailure(call: Call<ResponseDto<Login>>, t: Throwable) {
                            showFailToast(getString(R.string.error_server), this@MainActivity)
                            progressBarDialog.visibility = View.GONE
                            btnLogin.isEnabled = true
                        }
                    })
            } else {
                // The email failed the format check. The request is never sent, and the controls
                // set by the caller are reset.
                showFailToast(getString(R.string.format_email), this)
                progressBarDialog.visibility = View.GONE
                btnLogin.isEnabled = true
            }
        } else {
            // At least one field was empty before trimming, so an email made only of spaces passes
            // this check and is caught by the format check instead.
            showFailToast(getString(R.string.campo_vacio), this)
            progressBarDialog.visibility = View.GONE
            btnLogin.isEnabled = true
        }
    }
}
