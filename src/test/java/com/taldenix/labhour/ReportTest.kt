/*
 * Tests the report dialog in the options section. openReport opens it once the company's worker
 * list has arrived, pickFrom sets the start date through the DatePickerDialog, and send picks the
 * recipient and worker and submits. The stub's outbox, read by ApiStub.mails, holds each report
 * that was sent, so its recipient and its lines can be checked.
 */
package com.taldenix.labhour

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.taldenix.labhour.utils.userLogged
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The report by email. */
class ReportTest : AppTest() {
    /**
     * Set by openReport and used by the other helpers.
     */
    private lateinit var report: android.app.Dialog

    /** Opens the report dialog once the section knows the company's workers (it reads them on opening). */
    private fun openReport(email: String, company: Boolean, workers: Int) {
        val home = open(email, company, R.id.clOptions)
        // The spinner holds one "all" entry plus one per worker, so two workers give 3 entries.
        // Until the list arrives, the dialog is dismissed and opened again so that it reads the
        // list afresh.
        await {
            home.view<View>(R.id.btnExpPDF).performClick()
            (dialog().view<Spinner>(R.id.spnWork).adapter.count == workers + 1).also { if (!it) dialog().dismiss() }
        }
        report = dialog()
    }

    private fun pickFrom(year: Int, month: Int, day: Int) {
        report.view<View>(R.id.lblFrom).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0, so (2026, 11, 1) shows as 01/12/2026.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An empty email keeps whatever the field holds, and worker 0 is the "all" entry.
     */
    private fun send(email: String = "", worker: Int = 0) {
        if (email.isNotEmpty()) report.view<EditText>(R.id.txtEmail).type(email)
        report.view<Spinner>(R.id.spnWork).setSelection(worker)
        // idleFor lets the spinner's selection listener run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        report.view<View>(R.id.btnOk).performClick()
    }

    @Test
    fun companyReportsAllWorkersOrOne() {
        openReport(COMPANY, company = true, workers = 2)
        assertEquals(COMPANY, report.view<EditText>(R.id.txtEmail).text.toString())
        pickFrom(2026, 11, 1)
        assertEquals("01/12/2026", report.view<TextView>(R.id.lblFrom).text)
        send()
        awaitToast(string(R.string.en_breve))
        assertFalse(report.isShowing)
        val all = ApiStub.mails().single()
        assertTrue(all.startsWith("Para: $COMPANY\nAsunto: Informe de horas\n\nInforme de horas del 2026-12-01 al "))
        assertTrue(all.contains("Luis Gómez <$WORKER>\n  2026-12-01  08:00:00 - 13:00:00\n") && all.contains("Ana Santana"))

        openReport(COMPANY, company = true, workers = 2)
        pickFrom(2026, 11, 2)
        // Entry 1 is a single worker. Starting on the 2nd leaves out that worker's entry on the
        // 1st, and the other worker is left out too.
        send("gestoria@ribera.example", worker = 1)
        awaitToast(string(R.string.en_breve))
        val one = ApiStub.mails()[1]
        assertTrue(one.startsWith("Para: gestoria@ribera.example"))
        assertTrue(one.contains("Luis Gómez") && !one.contains("08:00:00") && !one.contains("Ana"))
    }

    @Test
    fun workerReportsOnlyHimselfAfterTheChecks() {
        openReport(WORKER, company = false, workers = 0)
        // A worker gets neither the worker spinner nor its label, and reports only on himself.
        assertEquals(View.GONE, report.view<View>(R.id.spnWork).visibility)
        assertEquals(View.GONE, report.view<View>(R.id.textView16).visibility)
        report.view<EditText>(R.id.txtEmail).type("")
        send()
        awaitToast(string(R.string.campo_vacio))
        send("luis@")
        awaitToast(string(R.string.format_email))
        // A start date in the future is refused before any request, so the outbox stays empty.
        pickFrom(2099, 0, 1)
        send(WORKER)
        awaitToast(string(R.string.anterior_fechs))
        assertTrue(ApiStub.mails().isEmpty())
        pickFrom(2026, 11, 1)
        send()
        awaitToast(string(R.string.en_breve))
        assertTrue(ApiStub.mails().single().contains("Luis Gómez") && !ApiStub.mails().single().contains("Ana"))
    }

    @Test
    fun refusedWorkersListLeavesOnlyAll() {
        // Logging the token out from another device before the section opens makes the worker-list
        // call fail, so the spinner keeps only its "all" entry.
        val home = open(COMPANY, company = true, item = R.id.clOptions) {
            ApiStub.call("logout", token = userLogged!!.token)
        }
        settle()
        home.view<View>(R.id.btnExpPDF).performClick()
        assertEquals(1, dialog().view<Spinner>(R.id.spnWork).adapter.count)
    }
}
