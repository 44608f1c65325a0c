/*
 * Builds a fragment with one button that opens a report dialog. In the dialog the user picks a
 * date range and an email address, and company users also pick an employee; the request is then
 * posted to the server. When the view is created, company accounts fetch the employee list in the
 * background. showDialog reads that list each time it opens, so the spinner only holds employees
 * that arrived before that opening. Dates appear as dd/MM/yyyy in the labels and are converted to
 * yyyy-MM-dd for the request. lblFrom and lblTo are reassigned on every opening, so they always
 * point at the newest dialog's labels.
 */
package com.taldenix.labhour.ui.fragment

import android.app.Dialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.taldenix.labhour.R
import com.taldenix.labhour.models.Login
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.isEmailValid
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.showSuccessToast
import com.taldenix.labhour.utils.userLogged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OptionsFragment : Fragment() {

    companion object {
        fun newInstance() = OptionsFragment()
    }

    /**
     * employees and namesEmployees line up with an offset of one: spinner position 0 is the "all"
     * entry and position n maps to employees[n-1].
     */
    private var employees: ArrayList<Login> = ArrayList()
    private var namesEmployees: ArrayList<String> = ArrayList()
    private lateinit var lblFrom: TextView
    private lateinit var lblTo: TextView
    private lateinit var btnExpPDF: Button
    /**
     * simpleDB is the format sent to the server and simplePretty the format shown in and parsed
     * back from the labels, so day, month and year swap order between the two.
     */
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    private var simplePretty = SimpleDateFormat("dd/MM/yyyy")
    private var v:View? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.fragment_options, container, false)
        // The button must be bound before clicks() attaches its listener, and the !! throws if the
        // inflated layout lacks it.
        btnExpPDF = v?.findViewById<Button>(R.id.btnExpPDF)!!

        // Only the "company" permission loads employees, so for any other user the list stays
        // empty and the spinner, which is hidden for them, would offer only "all".
        if (userLogged?.permission == "company")
            getEmployees()

        clicks()

        return v
    }

    private fun getEmployees() {
        buildApiClient(context!!)?.getEmployees()?.enqueue(object : Callback<ResponseDto<ArrayList<Login>>> {
            override fun onResponse(call: Call<ResponseDto<ArrayList<Login>>>, response: Response<ResponseDto<ArrayList<Login>>>) {
                // This replaces the whole list when a list arrives. Any dialog built before then
                // shows only the "all" entry.
                response.body()?.data?.let { employees = it }
            }
            override fun onFailure(call: Call<ResponseDto<ArrayList<Login>>>, t: Throwable) {
                // Once the fragment is detached, context is null and context!! would throw, so a
                // late failure is silently dropped.
                if (!isAdded) return
                showFailToast(getString(R.string.error_server), context!!)
            }
        })
    }

    private fun clicks() {
        btnExpPDF.setOnClickListener {
            showDialog()
        }
    }

    private fun showDialog() {
        var pbar: ProgressBar
        var spnEmployeesItem: Spinner
        // 0 stands for all employees; the spinner listener overwrites it and the OK handler reads
        // it, both through this captured local.
        var idEmployeeSelected = 0

        val d = Dialog(context!!)

        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.dialog_report)

        val btnOK = d.findViewById<Button>(R.id.btnOk)
        lblFrom = d.findViewById(R.id.lblFrom)
        lblTo = d.findViewById(R.id.lblTo)
        val btnCancel = d.findViewById<Button>(R.id.btnCancel)
        pbar = d.findViewById(R.id.progressBar)
        spnEmployeesItem = d.findViewById(R.id.spnWork)
        val lblEmployee = d.findViewById<TextView>(R.id.textView16)
        val imgClose = d.findViewById<ImageView>(R.id.imgClose)
        val txtEmail = d.findViewById<EditText>(R.id.txtEmail)
        // The !! throws if no user is logged in or the user has no email.
        txtEmail.setText(userLogged?.email!!)



        // For non-company users the employee id sent with the request stays at its initial 0.
        if (userLogged?.permission != "company") {
            spnEmployeesItem.visibility = View.GONE
            lblEmployee.visibility = View.GONE
        }

        imgClose.setOnClickListener {
            d.dismiss()
        }

        //SPINNER EMPLOYEES
        namesEmployees.clear()
        namesEmployees.add(getString(R.string.todos))
        // namesEmployees was cleared just above, so each opening rebuilds the names instead of
        // appending duplicates.
        for(item in employees) {
            namesEmployees.add(item.name)
        }

        val adapter = ArrayAdapter(context!!, R.layout.item_type_table,R.id.lblTextSpinner, namesEmployees)
        adapter.setDropDownViewResource(R.layout.item_type_table)

        spnEmployeesItem.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                if (pos != 0)   {
                    // Subtracting one skips the "all" entry, e.g. pos 2 selects employees[1].
                    idEmployeeSelected = employees[pos-1].idUser
                }
                else {
                    idEmployeeSelected = 0
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        spnEmployeesItem.adapter = adapter

        btnCancel.setOnClickListener {
            d.dismiss()
        }

        btnOK.setOnClickListener {

            // Checks run in order: not empty, then valid email, then date order. Each failure
            // shows its own toast and sends nothing.
            if (txtEmail.text.isNotEmpty()) {
                if (isEmailValid(txtEmail.text.toString())) {

                    // before() is strict, so a range where both labels show the same day passes
                    // only through the text equality check.
                    if (simplePretty.parse(lblFrom.text.toString()).before(simplePretty.parse(lblTo.text.toString())) || lblFrom.text.toString() == lblTo.text.toString()) {

                        // While the request is in flight, both buttons are disabled so it cannot
                        // be sent twice or the dialog cancelled. Every callback path that passes
                        // the isAdded guard enables them again.
                        pbar.visibility = View.VISIBLE
                        btnOK.isEnabled = false
                        btnCancel.isEnabled = false

                        buildApiClient(context!!)?.postGetReportEmail(idEmployeeSelected, txtEmail.text.toString(), simpleDB.format(simplePretty.parse(lblFrom.text.toString())), simpleDB.format(simplePretty.parse(lblTo.text.toString())))?.enqueue(object : Callback<ResponseDto<String>> {
                            override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
                                if (!isAdded) return

                                // Only code 0 counts as success and closes the dialog. Any other
                                // code or an empty body leaves it open with the buttons enabled
                                // and shows no message.
                                if (response.body()?.code == 0) {
                                    showSuccessToast(getString(R.string.en_breve), context!!)
                                    d.dismiss()
                                }
                                pbar.visibility = View.GONE
                                btnOK.isEnabled = true
                                btnCancel.isEnabled = true
                            }

                            override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                                if (!isAdded) return
                                showFailToast(getString(R.string.error_server), context!!)

                                pbar.visibility = View.GONE
                                btnOK.isEnabled = true
                                btnCancel.isEnabled = true
                            }
                        })

                    } else
                        showFailToast(getString(R.string.anterior_fechs), context!!)

                } else {
                    showFailToast(getString(R.string.format_email), context!!)
                }
            } else {
                showFailToast(getString(R.string.campo_vacio), context!!)
            }
        }

        // The defaults are today for "to" and one month earlier for "from". Calendar.add clamps
        // the day, so starting on the 31st and going back into a 30-day month gives the 30th.
        lblTo.text = simplePretty.format(Date())

        var c = Calendar.getInstance()
        c.time = Date()
        c.add(Calendar.MONTH, -1)

        lblFrom.text = simplePretty.format(c.time)
        lblFrom.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // The picker always opens on the current date, not on the label's value. m is
            // zero-based, hence m+1, and the branches zero-pad day and month so the text parses
            // with simplePretty, e.g. d=5 with m=2 gives "05/03/y".
            val datePickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                var selectedDate: String

                if (m + 1 < 10 && d < 10)
                    selectedDate = "0$d/0${m+1}/$y"
                else if (m + 1 < 10)
                    selectedDate = "$d/0${m+1}/$y"
                else if (d < 10)
                    selectedDate = "0$d/${m+1}/$y"
                else
                    selectedDate = "$d/${m+1}/$y"

                lblFrom.text = selectedDate
            }, year, month, day)
            datePickerDialog.show()
        }
        // This is the same picker logic as for lblFrom, but it writes lblTo.
        lblTo.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                var selectedDate: String

                if (m + 1 < 10 && d < 10)
                    selectedDate = "0$d/0${m+1}/$y"
                else if (m + 1 < 10)
                    selectedDate = "$d/0${m+1}/$y"
                else if (d < 10)
                    selectedDate = "0$d/${m+1}/$y"
                else
                    selectedDate = "$d/${m+1}/$y"

                lblTo.text = selectedDate
            }, year, month, day)
            datePickerDialog.show()
        }

        // The window attributes are adjusted after show(): full width, height fitted to the
        // content and the default background replaced with a transparent one.
        d.show()

        val window = d.window!!
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        d.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
