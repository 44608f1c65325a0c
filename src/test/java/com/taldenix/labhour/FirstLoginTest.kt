/*
 * Drives a worker's first login from start to finish against the API stub. The login returns the
 * intent for FirstLoginActivity, which the tests start by hand, sign on its signature pad, and
 * then follow into FirstLoginDataActivity to fill in the worker's own data. draw() feeds the pad
 * synthetic touches so that it holds a stroke, because signing moves on only once it does.
 * Afterwards the stub's data directory is read to check the saved signature, and a second login
 * shows whether the new password took effect.
 */
package com.taldenix.labhour

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.taldenix.labhour.ui.activity.FirstLoginActivity
import com.taldenix.labhour.ui.activity.FirstLoginDataActivity
import com.taldenix.labhour.ui.activity.HomeActivity
import com.taldenix.labhour.ui.activity.MainActivity
import com.taldenix.labhour.utils.userLogged
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign the contract, own data: a worker's first login. */
class FirstLoginTest : AppTest() {
    /**
     * Checking the routed class before starting makes a wrong route fail here, with a clear
     * message, and not later in a view lookup.
     */
    private fun firstLogin(): FirstLoginActivity {
        val intent = login(NEW_WORKER, company = false)
        assertEquals(FirstLoginActivity::class.java.name, intent.component!!.className)
        return start(intent)
    }

    /**
     * Sends one DOWN, two MOVEs and an UP that share a down time; event i comes i*20 ms later and
     * sits at (20+30i, 40+10i), so the UP lands at (110, 70) 60 ms in.
     */
    private fun draw(pad: SignaturePad) {
        // Taking the base from uptimeMillis keeps the event times on the shadowed clock that the
        // pad reads.
        val time = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 20f + i * 30, 40f + i * 10, 0))
        }
    }

    @Test
    fun newWorkerSignsAndSetsHerPassword() {
        val first = firstLogin()
        assertEquals(string(R.string.contrato_firma, "Talleres Ribera SL", "B50123456", "Calle Mayor 12, Zaragoza"),
            first.view<TextView>(R.id.lblContract).text)
        first.view<View>(R.id.btnSign).performClick()
        // Signing an empty pad only toasts and starts nothing, so the same activity is still in
        // use below.
        awaitToast(string(R.string.dibuje_firma))
        val pad = first.view<SignaturePad>(R.id.signaturePad)
        draw(pad)
        first.view<View>(R.id.lblClean).performClick()
        // Clearing has to leave the pad empty, so a second stroke is drawn before the real
        // signature.
        assertTrue(pad.isEmpty)
        draw(pad)
        first.view<View>(R.id.btnSign).performClick()

        // Robolectric records started activities without launching them, so the data screen is
        // built from the recorded intent.
        val data = start<FirstLoginDataActivity>(shadowOf(first).nextStartedActivity)
        assertEquals("Santana", data.view<TextView>(R.id.txtSurname).text.toString())
        data.view<EditText>(R.id.txtPassword).type("nueva123")
        data.view<EditText>(R.id.txtPasswordRepeat).type("nueva124")
        data.view<View>(R.id.btnSend).performClick()
        // A mismatched repeat only toasts and keeps the form, so the next send changes just the
        // repeat and the NAF.
        awaitToast(string(R.string.match_password))
        data.view<EditText>(R.id.txtPasswordRepeat).type("nueva123")
        data.view<EditText>(R.id.txtNAF).type("509999")
        data.view<View>(R.id.btnSend).performClick()
        awaitToast(string(R.string.cuenta_verified))
        val main = shadowOf(data).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Clearing the task means Back cannot return to the first-login screens.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        val signature = File(ApiStub.data, "signatures/3.jpg").readBytes()
        // A saved JPEG begins with the FF D8 start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), signature.copyOf(2))

        // Reaching Home with the new password shows that the first login counts as finished.
        assertEquals(HomeActivity::class.java.name, login(NEW_WORKER, company = false, password = "nueva123").component!!.className)
        assertEquals("509999", userLogged!!.naf)
    }

    @Test
    fun emptyFieldsTermsCloseAndBack() {
        val first = firstLogin()
        first.view<View>(R.id.lblTerms).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(first).nextStartedActivity.action)
        draw(first.view(R.id.signaturePad))
        first.view<View>(R.id.btnSign).performClick()
        val data = start<FirstLoginDataActivity>(shadowOf(first).nextStartedActivity)
        // Sends with every field still empty.
        data.view<View>(R.id.btnSend).performClick()
        awaitToast(string(R.string.campo_vacio))
        data.view<View>(R.id.imgClose).performClick()
        assertTrue(data.isFinishing)
        // Back on the contract screen logs out: userLogged is cleared once that reply arrives, and
        // the screen finishes without starting another.
        first.onBackPressed()
        await { userLogged == null }
        assertTrue(first.isFinishing)
        assertNull(shadowOf(first).nextStartedActivity)
    }
}
