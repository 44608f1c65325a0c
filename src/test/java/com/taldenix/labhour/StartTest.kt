/*
 * Launches MainActivity from the package's launch intent and checks what it shows or starts. The
 * outcome depends on a token kept in preferences and on whether the server answers. launch()
 * builds a new activity on each call, so one test can try several stored tokens in turn.
 * awaitStarted and awaitToast wait for whatever that launch produces.
 */
package com.taldenix.labhour

import android.view.View
import org.robolectric.RuntimeEnvironment
import com.taldenix.labhour.ui.activity.FirstLoginActivity
import com.taldenix.labhour.ui.activity.HomeActivity
import com.taldenix.labhour.ui.activity.MainActivity
import com.taldenix.labhour.utils.putStringPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher activity, and the auto-login with a stored token. */
class StartTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Starts from the manifest's launch intent rather than a bare one, so the launcher entry
     * itself is exercised.
     */
    private fun launch(): MainActivity {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun launcherShowsBothLoginChoicesAndTheSignUpLink() {
        val main = launch()
        for (id in listOf(R.id.loginCompany, R.id.loginEmployee, R.id.lblCreate)) {
            assertEquals(View.VISIBLE, main.view<View>(id).visibility)
        }
        // With no token stored, nothing is loading and no activity is started.
        assertEquals(View.GONE, main.view<View>(R.id.progressBar).visibility)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun storedTokenOpensHomeOrFirstLogin() {
        // The stored token decides the target: WORKER's opens Home, and NEW_WORKER's opens the
        // first-login screen.
        putStringPref("token", ApiStub.token(WORKER), context)
        assertEquals(HomeActivity::class.java.name, awaitStarted(launch()).component!!.className)
        putStringPref("token", ApiStub.token(NEW_WORKER), context)
        assertEquals(FirstLoginActivity::class.java.name, awaitStarted(launch()).component!!.className)
    }

    @Test
    fun deletedAccountAndServerFailureShowTheLogin() {
        val worker = ApiStub.token(WORKER)
        // WORKER is deleted with the company's token before launch, so the stored session belongs
        // to a deleted account and the login choices must come back.
        ApiStub.call("deleteEmployee", "idUser=2", ApiStub.token(COMPANY))
        putStringPref("token", worker, context)
        var main = launch()
        awaitToast("Esta cuenta ya no existe")
        assertEquals(View.VISIBLE, main.view<View>(R.id.loginCompany).visibility)

        // With the server stopped, the launch shows the server-error toast and still leaves the
        // login visible.
        ApiStub.stop()
        main = launch()
        awaitToast(string(R.string.error_server))
        assertEquals(View.VISIBLE, main.view<View>(R.id.loginEmployee).visibility)
    }
}
