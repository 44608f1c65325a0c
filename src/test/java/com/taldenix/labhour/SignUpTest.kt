/*
 * Drives SignUpActivity through Robolectric with clicks and typed text, then checks toasts,
 * visible panels and dialogs for two paths: the company sign-up and the employee email check. The
 * activity is built in a field initialiser, so each test method gets a new screen. The helpers
 * click, visible, fill and sendAdmin wrap lookups by view id. companySignsUpInThreeSteps walks the
 * terms gate, the name step and the admin step's validation errors in order, then a success that
 * leaves one outgoing mail; the employee tests share checkEmployee.
 */
package com.taldenix.labhour

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.taldenix.labhour.ui.activity.SignUpActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign up a company, check an employee account. */
class SignUpTest : AppTest() {
    /**
     * setup() takes the activity through create, start, resume and visible, so its views can be
     * clicked at once.
     */
    private val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()

    private fun click(id: Int) = signUp.view<View>(id).performClick()

    private fun visible(id: Int) = signUp.view<View>(id).visibility == View.VISIBLE

    /**
     * Each pair is a view id and the text typed into that EditText, applied in argument order.
     */
    private fun fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> signUp.view<EditText>(id).type(text) }

    /**
     * Clicks the admin step's send arrow and waits for the given toast; each validation failure
     * below goes through it.
     */
    private fun sendAdmin(toast: Int) {
        click(R.id.imgRight2)
        awaitToast(string(toast))
    }

    @Test
    fun companySignsUpInThreeSteps() {
        // While the checkbox is unticked, both account buttons must refuse with the accept-terms
        // toast.
        click(R.id.btnEmpresa)
        awaitToast(string(R.string.accept_terms))
        click(R.id.btnEmployee)
        awaitToast(string(R.string.accept_terms))
        // The terms label starts an ACTION_VIEW intent instead of a screen of the app.
        click(R.id.lblTerms)
        assertEquals(Intent.ACTION_VIEW, shadowOf(signUp).nextStartedActivity.action)

        signUp.view<CheckBox>(R.id.checkTerm).isChecked = true
        click(R.id.btnEmpresa)
        assertEquals(string(R.string.company_account), signUp.view<TextView>(R.id.lblTitle).text)
        // With an empty company name the first step stays and the empty-field toast appears.
        click(R.id.imgRight)
        awaitToast(string(R.string.campo_vacio))
        click(R.id.imgLeft2)
        assertTrue(visible(R.id.clCreate))
        click(R.id.btnEmpresa)
        fill(R.id.txtName to "Nueva SL")
        click(R.id.imgRight)
        assertTrue(visible(R.id.clCompany2))
        // Going back from the second step shows the first one and hides the second.
        click(R.id.imgLeft)
        assertTrue(visible(R.id.clCompany) && !visible(R.id.clCompany2))
        click(R.id.imgRight)

        // Every text field is filled, but the location spinner is left untouched, so the first
        // send still expects the empty-field toast; only after it is position 2 chosen.
        fill(R.id.txtNameAdmin to "Eva", R.id.txtSurname to "Sanz", R.id.txtEmailAdmin to "eva@nueva.example",
            R.id.txtEmailAdminRepeat to "eva@nueva.example", R.id.txtPassword to "clave1", R.id.txtPasswordRepeat to "clave1",
            R.id.txtDNI to "11111111H", R.id.txtNAF to "1", R.id.txtCif to "B2", R.id.txtAddress to "Calle 2", R.id.txtCCC to "3")
        sendAdmin(R.string.campo_vacio)
        signUp.view<Spinner>(R.id.txtLocation).setSelection(2)
        // Idling the main looper for 100 ms gives posted work, such as the selection callback,
        // time to run before the next send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The checks come in this order: a mismatched repeat email, a bad format, a mismatched
        // password, then an email already taken. Each fill changes only the fields the next check
        // needs.
        fill(R.id.txtEmailAdminRepeat to "otra@nueva.example")
        sendAdmin(R.string.match_email)
        fill(R.id.txtEmailAdmin to "eva@", R.id.txtEmailAdminRepeat to "eva@")
        sendAdmin(R.string.format_email)
        // Both emails become COMPANY, but the password repeat differs, so the password-mismatch
        // toast is expected before any taken-email one.
        fill(R.id.txtEmailAdmin to COMPANY, R.id.txtEmailAdminRepeat to COMPANY, R.id.txtPasswordRepeat to "clave2")
        sendAdmin(R.string.match_password)
        fill(R.id.txtPasswordRepeat to "clave1")
        sendAdmin(R.string.email_exist)

        // A new address passes every check; success is polled with await.
        fill(R.id.txtEmailAdmin to "eva@nueva.example", R.id.txtEmailAdminRepeat to "eva@nueva.example")
        click(R.id.imgRight2)
        await { visible(R.id.clSuccess) }
        // Exactly one mail is expected, addressed to the admin and carrying the validation
        // subject.
        assertTrue(ApiStub.mails().single().startsWith("Para: eva@nueva.example\nAsunto: Valida tu cuenta"))
        click(R.id.btnBack)
        assertTrue(signUp.isFinishing)
    }

    /**
     * Ticks the terms on every call, so it can run again in the same test after an earlier
     * attempt.
     */
    private fun checkEmployee(email: String) {
        signUp.view<CheckBox>(R.id.checkTerm).isChecked = true
        click(R.id.btnEmployee)
        assertEquals(string(R.string.employee_account), signUp.view<TextView>(R.id.lblTitle).text)
        fill(R.id.txtEmail to email)
        click(R.id.btnSend)
    }

    @Test
    fun invitedWorkerGetsThePasswordAgain() {
        // For NEW_WORKER the send is expected to open a dialog with the verified title and the
        // sent-again text, plus one mail to that address.
        checkEmployee(NEW_WORKER)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(string(R.string.email_verificado), dialog().view<TextView>(R.id.lblTitle).text)
        assertEquals(string(R.string.again_send), dialog().view<TextView>(R.id.lblContent).text)
        assertTrue(ApiStub.mails().single().startsWith("Para: $NEW_WORKER"))
        // Confirming this dialog finishes the sign-up screen.
        dialog().view<View>(R.id.btnOk).performClick()
        assertTrue(signUp.isFinishing)
    }

    @Test
    fun unknownOrValidatedEmployeeEmail() {
        checkEmployee("")
        awaitToast(string(R.string.campo_vacio))
        checkEmployee("nadie@ribera.example")
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(string(R.string.email_no_existe), dialog().view<TextView>(R.id.lblTitle).text)
        // Unlike the resend case, confirming the unknown-email dialog only closes it and the
        // screen stays.
        dialog().view<View>(R.id.btnOk).performClick()
        assertFalse(dialog().isShowing)
        // For WORKER a toast is expected instead of a dialog, and the activity keeps running.
        checkEmployee(WORKER)
        awaitToast(string(R.string.email_validado))
        assertFalse(signUp.isFinishing)
    }
}
