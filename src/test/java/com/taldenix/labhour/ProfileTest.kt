/*
 * Opens the profile section from the menu and checks its edit flow for each field. A pencil makes
 * its field editable and turns into a save icon; a second tap sends the change, turns the icon
 * back, and a successful reply updates userLogged. Each test sets home before any helper uses it,
 * and icon() reads which drawable resource an ImageView was created from.
 */
package com.taldenix.labhour

import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.taldenix.labhour.ui.activity.HomeActivity
import com.taldenix.labhour.utils.userLogged
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The profile, its edits, and what an employee may not edit. */
class ProfileTest : AppTest() {
    /**
     * It is set by open() at the start of each test, and the helpers throw if they are used before
     * then.
     */
    private lateinit var home: HomeActivity

    private fun click(id: Int) = home.view<View>(id).performClick()

    private fun field(id: Int) = home.view<EditText>(id)

    private fun icon(id: Int) = shadowOf(home.view<ImageView>(id).drawable).createdFromResId

    @Test
    fun companyEditsItsDataAndTheCompany() {
        home = open(COMPANY, company = true, item = R.id.clProfile)
        assertEquals("Talleres Ribera SL", field(R.id.txtNameCompany).text.toString())
        assertEquals("12345678Z", field(R.id.txtDNI).text.toString())
        // Position 1 corresponds to isCanarias == 1, as the location edit below shows.
        assertEquals(0, home.view<Spinner>(R.id.txtLocation).selectedItemPosition)

        click(R.id.imgEditName)
        assertTrue(field(R.id.txtName).isFocusableInTouchMode)
        assertEquals(R.drawable.ic_save_black_24dp, icon(R.id.imgEditName))
        field(R.id.txtName).type("María")
        click(R.id.imgEditName)
        assertEquals(R.drawable.ic_pencil, icon(R.id.imgEditName))
        await { userLogged!!.name == "María" }
        click(R.id.imgEditEmail)
        field(R.id.txtEmail).type(WORKER)
        // An email already taken by another account is refused, and userLogged keeps the old
        // address.
        click(R.id.imgEditEmail)
        awaitToast("El email ya existe")
        assertEquals(COMPANY, userLogged!!.email)

        click(R.id.imgEditSurname)
        field(R.id.txtSurname).type("")
        click(R.id.imgEditSurname)
        awaitToast(string(R.string.campo_vacio))

        click(R.id.imgEditCif)
        field(R.id.txtCif).type("B50999999")
        click(R.id.imgEditCif)
        await { userLogged!!.company.cif == "B50999999" }
        click(R.id.imgEditLocation)
        home.view<Spinner>(R.id.txtLocation).setSelection(1)
        // idleFor lets the spinner's selection callback run before the save tap reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        click(R.id.imgEditLocation)
        await { userLogged!!.company.isCanarias == 1 }
        // A fresh login reads the name and the Canarias flag back from the server, which shows
        // that both were stored.
        assertEquals("María", login(COMPANY, company = true).let { userLogged!!.name })
        assertEquals(1, userLogged!!.company.isCanarias)
    }

    @Test
    fun passwordChangeNeedsItsRepeat() {
        home = open(WORKER, company = false, item = R.id.clProfile)
        click(R.id.imgEye)
        assertEquals(InputType.TYPE_CLASS_TEXT, field(R.id.txtPassword).inputType)
        click(R.id.imgEye)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field(R.id.txtPassword).inputType)
        // A repeat typed and cleared again leaves nothing to save.
        click(R.id.imgEditRepitePassword)
        field(R.id.txtRepitePassword).type("x")
        field(R.id.txtRepitePassword).type("")
        field(R.id.txtPassword).requestFocus()
        // Saving an empty repeat sends nothing and puts the focus back on the repeat field.
        click(R.id.imgEditRepitePassword)
        assertTrue(field(R.id.txtRepitePassword).isFocused)
        click(R.id.imgEditPassword)
        field(R.id.txtPassword).type("nueva123")
        // Typing a password hides its own pencil; the change is saved through the repeat field's
        // icon.
        assertEquals(View.GONE, home.view<View>(R.id.imgEditPassword).visibility)
        field(R.id.txtRepitePassword).type("nueva12")
        assertEquals(R.drawable.ic_save_black_24dp, icon(R.id.imgEditRepitePassword))
        click(R.id.imgEditRepitePassword)
        awaitToast(string(R.string.match_password))
        field(R.id.txtRepitePassword).type("nueva123")
        click(R.id.imgEditRepitePassword)
        // Computes the lowercase hex SHA-1 of the new password, then polls the stub's login until
        // it answers code 0.
        val sha1 = java.security.MessageDigest.getInstance("SHA-1").digest("nueva123".toByteArray()).joinToString("") { "%02x".format(it) }
        await { ApiStub.call("login", "email=$WORKER&password=$sha1").contains("\"code\":0") }
        assertEquals(HomeActivity::class.java.name, login(WORKER, company = false, password = "nueva123").component!!.className)
    }

    @Test
    fun employeeEditsNoneOfThePersonalOrCompanyFields() {
        home = open(WORKER, company = false, item = R.id.clProfile)
        // An employee gets no edit icon on personal or company fields; only the password stays
        // editable.
        for (id in listOf(R.id.imgEditNameCompany, R.id.imgEditCif, R.id.imgEditCCC, R.id.imgAddress, R.id.imgEditName,
                R.id.imgEditSurname, R.id.imgEditDNI, R.id.imgEditEmail, R.id.imgEditNAF)) {
            assertEquals(View.GONE, home.view<View>(id).visibility)
        }
        assertEquals(string(R.string.datos_usuario), home.view<TextView>(R.id.lblEmployeeAdmin).text)
        assertEquals(View.VISIBLE, home.view<View>(R.id.imgEditPassword).visibility)
    }
}
