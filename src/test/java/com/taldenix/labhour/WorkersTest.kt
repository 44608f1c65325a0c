/*
 * Opens HomeActivity as the company on the clAdd item, then drives the worker list, its search
 * box, the invite field and each row's edit, send and delete buttons. Rows are read from the
 * RecyclerView's holders, so names() and row() see only what is bound and filtered at that moment.
 * row() finds a row by its displayed full name. Each test sets home through open, and every helper
 * depends on it.
 */
package com.taldenix.labhour

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldenix.labhour.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The company's workers: list, filter, invite, edit, resend and delete. */
class WorkersTest : AppTest() {
    private lateinit var home: HomeActivity

    private fun rows() = rows(home.view<RecyclerView>(R.id.recyEmployees))

    private fun names() = rows().map { it.itemView.findViewById<TextView>(R.id.lblName).text.toString() }

    /**
     * Throws if the name is not shown, because indexOf then gives -1 and the list lookup fails.
     */
    private fun row(name: String, action: Int) = rows()[names().indexOf(name)].itemView.findViewById<View>(action).performClick()

    private fun invite(email: String) {
        home.view<EditText>(R.id.txtEmail).type(email)
        home.view<View>(R.id.btnInvitar).performClick()
    }

    /**
     * Types each pair into the dialog field with that id, then presses OK.
     */
    private fun editDialog(vararg fields: Pair<Int, String>) {
        fields.forEach { (id, text) -> dialog().view<EditText>(id).type(text) }
        dialog().view<View>(R.id.btnOk).performClick()
    }

    @Test
    fun listFilterAndInvite() {
        home = open(COMPANY, company = true, item = R.id.clAdd)
        await { names() == listOf("Luis Gómez", "Ana Santana") }
        // Only the second row shows the resend icon. Rebinding the first holder to position 1
        // checks that a recycled view gets the icon set again and does not keep its old row's
        // state.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), rows().map { it.itemView.findViewById<View>(R.id.imgSend).visibility })
        val recycled = rebind(home.view(R.id.recyEmployees), rows()[0], 1)
        assertEquals(View.VISIBLE, recycled.itemView.findViewById<View>(R.id.imgSend).visibility)
        // The search is expected to match part of the surname regardless of case.
        home.view<EditText>(R.id.txtSearch).type("SANTA")
        assertEquals(listOf("Ana Santana"), names())
        assertEquals(NEW_WORKER, rows()[0].itemView.findViewById<TextView>(R.id.lblEmail).text)
        row("Ana Santana", R.id.imgEdit)
        assertEquals(NEW_WORKER, dialog().view<EditText>(R.id.txtEmail).text.toString())
        dialog().view<View>(R.id.btnCancel).performClick()
        // Clearing the search brings both workers back.
        home.view<EditText>(R.id.txtSearch).type("")
        assertEquals(2, names().size)

        // Invite checks come in this order: empty, bad format, an address already taken, then a
        // new one.
        invite("")
        awaitToast(string(R.string.campo_vacio))
        invite("pepe@")
        awaitToast(string(R.string.format_email))
        invite(WORKER)
        awaitToast(string(R.string.email_exist))
        invite("pepe@ribera.example")
        awaitToast("Empleado añadido con éxito")
        // A successful invite adds a third row and also opens the edit dialog filled with the new
        // address.
        await { names().size == 3 && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("pepe@ribera.example", dialog().view<EditText>(R.id.txtEmail).text.toString())
        assertTrue(ApiStub.mails().single().startsWith("Para: pepe@ribera.example\nAsunto: Invitación de Talleres Ribera SL"))
        editDialog(R.id.txtName to "Pepe", R.id.txtSurname to "Ruiz", R.id.txtDNI to "4", R.id.txtNAF to "5")
        await { names().contains("Pepe Ruiz") }
        assertFalse(dialog().isShowing)
    }

    @Test
    fun editResendAndDeleteTheFilteredWorker() {
        home = open(COMPANY, company = true, item = R.id.clAdd)
        await { names().size == 2 }
        row("Luis Gómez", R.id.imgEdit)
        // Changing Luis's email to NEW_WORKER's must be refused; the dialog stays open, so the
        // next editDialog types into it again.
        editDialog(R.id.txtEmail to NEW_WORKER)
        awaitToast(string(R.string.email_exist))
        // The email goes back to WORKER, but an empty NAF must give the empty-field toast.
        editDialog(R.id.txtEmail to WORKER, R.id.txtNAF to "")
        awaitToast(string(R.string.campo_vacio))
        editDialog(R.id.txtName to "Luisito", R.id.txtNAF to "7")
        await { names().contains("Luisito Gómez") }

        // The filter stays on while resending and deleting, so the actions work on the filtered
        // rows.
        home.view<EditText>(R.id.txtSearch).type("ana")
        row("Ana Santana", R.id.imgSend)
        awaitToast("Email enviado con éxito")
        assertTrue(ApiStub.mails().single().startsWith("Para: $NEW_WORKER"))
        row("Ana Santana", R.id.imgDelete)
        assertEquals(string(R.string.delete_employee), dialog().view<TextView>(R.id.lblTitle).text)
        dialog().view<View>(R.id.btnOk).performClick()
        await { names() == listOf("Luisito Gómez") }
    }

    @Test
    fun searchBeforeAnyListArrived() {
        // ApiStub.stop() is passed to open and the server-error toast is then expected, so no list
        // arrives. Searching must then give no rows instead of failing.
        home = open(COMPANY, company = true, item = R.id.clAdd) { ApiStub.stop() }
        awaitToast(string(R.string.error_server))
        home.view<EditText>(R.id.txtSearch).type("ana")
        assertTrue(names().isEmpty())
    }
}
