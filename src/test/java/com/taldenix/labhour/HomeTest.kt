/*
 * Exercises HomeActivity: its side menu, which swaps fragments in R.id.frLayout, the company and
 * worker differences, and the clock button, whose label and two lists (today and history) follow
 * the API stub's replies. The tests treat the progress bar pbRegistry being GONE as the section
 * having loaded. rows() binds list rows through the app's own adapter, so each row can be compared
 * as an "enter-exit" string. Several tests change the stub behind the app's back, with
 * ApiStub.call, signal or stop, to reach the paths where a clock is refused or fails.
 */
package com.taldenix.labhour

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.taldenix.labhour.ui.activity.HomeActivity
import com.taldenix.labhour.ui.fragment.AddFragment
import com.taldenix.labhour.ui.fragment.OptionsFragment
import com.taldenix.labhour.ui.fragment.ProfileFragment
import com.taldenix.labhour.ui.fragment.RegistryFragment
import com.taldenix.labhour.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home and its menu, clocking in and out. */
class HomeTest : AppTest() {
    /**
     * The !! makes a test fail at once if the container holds no fragment.
     */
    private fun HomeActivity.section(): Fragment = supportFragmentManager.findFragmentById(R.id.frLayout)!!

    private fun HomeActivity.menuShown() = view<View>(R.id.linearMenu).visibility == View.VISIBLE

    private fun HomeActivity.loaded() = view<View>(R.id.pbRegistry).visibility == View.GONE

    @Test
    fun menuSwapsTheSections() {
        val home = home(COMPANY, company = true)
        // The clock-in section is shown first, before any menu use.
        assertTrue(home.section() is RegistryFragment)
        await { home.loaded() }
        home.view<View>(R.id.imgMenu).performClick()
        assertTrue(home.menuShown())
        home.view<View>(R.id.imgMenu).performClick()
        assertFalse(home.menuShown())
        // Each triple holds a menu item, the title it must set and the fragment class it must
        // show. The list ends with clFichar, so the clock-in section reloads and is awaited again
        // after the loop.
        val sections = listOf(Triple(R.id.clProfile, R.string.perfil, ProfileFragment::class.java),
            Triple(R.id.clOptions, R.string.opciones, OptionsFragment::class.java),
            Triple(R.id.clAdd, R.string.trabajadores, AddFragment::class.java),
            Triple(R.id.clFichar, R.string.fichar, RegistryFragment::class.java))
        for ((item, title, fragment) in sections) {
            home.go(item)
            // Checking view != null proves that the fragment was created and inflated, not just
            // added.
            assertTrue(fragment.isInstance(home.section()) && home.section().view != null)
            assertEquals(string(title), home.view<TextView>(R.id.lblTitle).text)
            assertFalse(home.menuShown())
        }
        await { home.loaded() }
        // With the menu open, the first Back only closes the menu; only a second Back finishes the
        // activity.
        home.view<View>(R.id.imgMenu).performClick()
        home.onBackPressed()
        assertFalse(home.menuShown() || home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun workerHasNoWorkersSection() {
        val home = home(WORKER, company = false)
        assertEquals(View.GONE, home.view<View>(R.id.clAdd).visibility)
        await { home.loaded() }
    }

    private fun rows(home: HomeActivity, id: Int) = rows(home.view<RecyclerView>(id))

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id).text.toString()

    /**
     * Each row becomes a string such as "08:30-16:30".
     */
    private fun times(home: HomeActivity, id: Int) = rows(home, id).map { it.text(R.id.lblEnter) + "-" + it.text(R.id.lblExit) }

    private fun check(home: HomeActivity) = home.view<TextView>(R.id.lblCheck).text.toString()

    @Test
    fun clockInOutAndInAgain() {
        val home = home(WORKER, company = false)
        await { home.loaded() }
        // The worker starts with no entry open: the label offers to clock in, today's list is
        // empty and the history has three rows.
        assertEquals(string(R.string.grabar_entrada), check(home))
        assertEquals(View.VISIBLE, home.view<View>(R.id.lblEmpty).visibility)
        assertEquals(listOf("08:30-16:30", "08:00-13:00", "14:00-17:30"), times(home, R.id.recyHistory))
        // INVISIBLE keeps the date label's space, so the third row stays aligned while showing no
        // date.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), rows(home, R.id.recyHistory).map { it.itemView.findViewById<View>(R.id.lblDate).visibility })
        // Scrolling back up binds the second row after the third.
        val scrolledBack = rebind(home.view(R.id.recyHistory), rows(home, R.id.recyHistory)[2], 1)
        // The recycled row had its date hidden, and binding it to the second position has to show
        // that date again.
        assertEquals(View.VISIBLE, scrolledBack.itemView.findViewById<View>(R.id.lblDate).visibility)

        home.view<View>(R.id.clCheck).performClick()
        // The label switches at once, before the reply arrives, with an empty duration.
        assertEquals(string(R.string.grabar_salida, ""), check(home))
        await { rows(home, R.id.recyToday).size == 1 && home.loaded() }
        // After the reply the duration counts from an entry just made, so it reads 00h 00m.
        assertEquals(string(R.string.grabar_salida, "00h 00m"), check(home))
        // An open entry shows "n/a" followed by two spaces as its exit time.
        assertTrue(times(home, R.id.recyToday).single().endsWith("-n/a  "))
        home.view<View>(R.id.clCheck).performClick()
        await { !times(home, R.id.recyToday).single().endsWith("n/a  ") && home.loaded() }
        assertEquals(string(R.string.grabar_entrada), check(home))
        home.view<View>(R.id.clCheck).performClick()
        await { rows(home, R.id.recyToday).size == 2 && home.loaded() }
        assertTrue(check(home).startsWith(string(R.string.grabar_salida, "")))
        // The company removes this worker from another device, so the next clock-out is refused
        // with the server's message.
        ApiStub.call("deleteEmployee", "idUser=2", ApiStub.token(COMPANY))
        home.view<View>(R.id.clCheck).performClick()
        awaitToast("Error al grabar salida")
    }

    @Test
    fun closingAForgottenEntryMovesItToTheHistory() {
        val home = home(COMPANY, company = true)
        await { home.loaded() }
        // The company has an entry left open, and the label shows the hours and minutes elapsed
        // since it began.
        assertTrue(check(home).matches(Regex("Grabar salida \\d+h \\d\\dm")))
        assertEquals(listOf("09:00-18:00"), times(home, R.id.recyHistory))
        home.view<View>(R.id.clCheck).performClick()
        // Closing the entry moves it to the top of the history and leaves today's list empty.
        await { rows(home, R.id.recyHistory).size == 2 && home.loaded() }
        assertTrue(times(home, R.id.recyHistory)[0].startsWith("09:00-"))
        assertEquals("09:00-18:00", times(home, R.id.recyHistory)[1])
        assertEquals(View.VISIBLE, home.view<View>(R.id.lblEmpty).visibility)
    }

    @Test
    fun refusedAndFailedClocks() {
        val home = home(WORKER, company = false)
        await { home.loaded() }
        ApiStub.call("deleteEmployee", "idUser=2", ApiStub.token(COMPANY))
        home.view<View>(R.id.clCheck).performClick()
        awaitToast("Error al grabar entrada")
        // A refused clock-in leaves the label as it was before the click.
        assertEquals(string(R.string.grabar_entrada), check(home))

        ApiStub.stop()
        val before = check(home)
        home.view<View>(R.id.clCheck).performClick()
        awaitToast(string(R.string.error_server))
        // The label may have gained a "00h 00m" duration while the call was pending; stripping it
        // checks that the label went back to its text before the click.
        assertEquals(before, check(home).replace("00h 00m", ""))
    }

    /**
     * The first tap on the pencil makes the name editable, and the second tap saves it.
     */
    private fun saveName(home: HomeActivity, name: String) {
        home.view<View>(R.id.imgEditName).performClick()
        home.view<EditText>(R.id.txtName).type(name)
        home.view<View>(R.id.imgEditName).performClick()
    }

    @Test
    fun sectionsLeftBeforeTheirRepliesOrFailures() {
        val home = home(COMPANY, company = true)
        await { home.loaded() }
        // STOP freezes the stub, so the clock and the name save stay pending while the sections
        // are swapped.
        ApiStub.signal("STOP")
        home.view<View>(R.id.clCheck).performClick()
        home.go(R.id.clProfile)
        saveName(home, "María")
        home.go(R.id.clFichar)
        home.go(R.id.clOptions)
        // CONT releases the replies to sections that are no longer shown; the new name still has
        // to reach userLogged.
        ApiStub.signal("CONT")
        await { userLogged!!.name == "María" }
        settle()

        ApiStub.signal("STOP")
        home.go(R.id.clFichar)
        home.go(R.id.clProfile)
        saveName(home, "Marta")
        home.go(R.id.clOptions)
        // Killing the frozen stub makes the pending calls fail; the failure toasts, and the
        // section the user moved to has to stay in place.
        ApiStub.stop()
        awaitToast(string(R.string.error_server))
        settle()
        assertTrue(home.section() is OptionsFragment)
    }
}
