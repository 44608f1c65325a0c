/*
 * Covers MainActivity's login dialog, ForgotPasswordActivity and the logout from HomeActivity
 * against the API stub. loginDialog opens the dialog for the chosen kind of account, tryLogin
 * fills it in and submits it, and each outcome is read from the started intent, the toast,
 * userLogged and the token stored in the "SHARED_PREFERENCES" preferences. Failures are expected
 * to keep the dialog open and start nothing.
 */
package com.taldenix.labhour

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.taldenix.labhour.ui.activity.ForgotPasswordActivity
import com.taldenix.labhour.ui.activity.HomeActivity
import com.taldenix.labhour.ui.activity.MainActivity
import com.taldenix.labhour.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Log in, recover a password, log out. */
class LoginTest : AppTest() {
    /**
     * Answers "" when no token is stored, so an empty string means that nothing was saved.
     */
    private fun token(activity: android.app.Activity) =
        activity.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("token", "")

    private fun loginDialog(company: Boolean): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view<View>(if (company) R.id.loginCompany else R.id.loginEmployee).performClick()
        return main
    }

    private fun tryLogin(email: String, password: String) {
        dialog().view<EditText>(R.id.txtEmail).type(email)
        dialog().view<EditText>(R.id.txtPassword).type(password)
        dialog().view<View>(R.id.btnLogin).performClick()
    }

    @Test
    fun companyAndWorkerLogInToHome() {
        assertEquals(HomeActivity::class.java.name, login(COMPANY, company = true).component!!.className)
        assertEquals("company", userLogged!!.permission)
        val main = loginDialog(company = false)
        assertEquals(string(R.string.trabajador), dialog().view<TextView>(R.id.lblType).text)
        // The address padded with spaces still logs in.
        tryLogin(" $WORKER ", PASSWORD)
        assertEquals(HomeActivity::class.java.name, awaitStarted(main).component!!.className)
        assertEquals("employee", userLogged!!.permission)
        // The stored token has to match the one in userLogged.
        assertEquals(userLogged!!.token, token(main))
    }

    @Test
    fun accountOfTheOtherKindIsLoggedOut() {
        val main = loginDialog(company = true)
        assertEquals(string(R.string.empresa), dialog().view<TextView>(R.id.lblType).text)
        // The server accepts these credentials, but the app refuses an account of the wrong kind,
        // so no token is stored and no activity is started.
        tryLogin(WORKER, PASSWORD)
        awaitToast("Esta no es una cuenta de empresa")
        loginDialog(company = false)
        tryLogin(COMPANY, PASSWORD)
        awaitToast("Esta no es una cuenta de trabajador")
        assertEquals("", token(main))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun rejectedLoginsToastAndKeepTheDialog() {
        // Another device signs up a company that has not yet validated its account.
        ApiStub.call("signUp", "email=nueva@sl.example&password=$PASSWORD_SHA1&name=Eva&surname=Sanz&dni=1&" +
                "companyName=Nueva SL&cif=B1&address=Calle 1&naf=2&ccc=3&isCanarias=0")
        val main = loginDialog(company = true)
        tryLogin("nueva@sl.example", PASSWORD)
        awaitToast("Debes validar tu cuenta. Por favor revisa tu correo")
        // A wrong password gets the same answer as an unknown account.
        tryLogin(COMPANY, "otra")
        awaitToast("Esta cuenta no existe")
        // The empty and malformed addresses are answered with the app's own string resources.
        tryLogin("", PASSWORD)
        awaitToast(string(R.string.campo_vacio))
        tryLogin("empresa@", PASSWORD)
        awaitToast(string(R.string.format_email))
        // After each failure the dialog stays open and the button stays enabled.
        assertTrue(dialog().isShowing)
        assertTrue(dialog().view<View>(R.id.btnLogin).isEnabled)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun eyeSendKeySupportAndForgot() {
        val main = loginDialog(company = false)
        val password = dialog().view<EditText>(R.id.txtPassword)
        // Each tap on the eye toggles between plain text and password input.
        dialog().view<View>(R.id.imgEye).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT, password.inputType)
        dialog().view<View>(R.id.imgEye).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        dialog().view<View>(R.id.lblSupport).performClick()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        dialog().view<View>(R.id.lblForgot).performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        dialog().view<EditText>(R.id.txtEmail).type(WORKER)
        password.setText(PASSWORD)
        // The keyboard's send action submits the dialog as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals(HomeActivity::class.java.name, awaitStarted(main).component!!.className)
    }

    @Test
    fun forgotPasswordMailsANewOne() {
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        val email = forgot.view<EditText>(R.id.txtEmail)
        // The address is checked for being empty, then for its format, before a request is sent.
        forgot.view<View>(R.id.btnSend).performClick()
        awaitToast(string(R.string.email_obligatorio))
        email.type("luis@")
        forgot.view<View>(R.id.btnSend).performClick()
        awaitToast(string(R.string.format_email))
        email.type(WORKER)
        forgot.view<View>(R.id.btnSend).performClick()
        awaitToast(string(R.string.peticion_enviada))
        assertTrue(forgot.isFinishing)
        // The stub keeps each outgoing mail in its outbox, and the only one there has to be
        // addressed to the worker.
        assertTrue(ApiStub.mails().single().startsWith("Para: $WORKER"))
    }

    @Test
    fun logOutAfterConfirming() {
        val home = home(COMPANY, company = true)
        home.view<View>(R.id.imgLogOut).performClick()
        assertEquals(string(R.string.cerrar_sesion), dialog().view<TextView>(R.id.lblTitle).text)
        // Cancelling closes the confirmation and keeps the session.
        dialog().view<View>(R.id.btnCancel).performClick()
        assertFalse(dialog().isShowing)
        home.view<View>(R.id.imgLogOut).performClick()
        dialog().view<View>(R.id.btnOk).performClick()
        val intent = awaitStarted(home)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // After confirming, userLogged and the stored token are cleared and MainActivity starts in
        // a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertNull(userLogged)
        assertEquals("", token(home))
    }
}
