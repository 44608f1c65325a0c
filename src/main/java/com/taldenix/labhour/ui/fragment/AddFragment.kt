/*
 * Shows the employee list fetched from the server, filters it by name or surname as the user
 * types, and lets the user invite a new employee by email, resend an invite, edit an employee or
 * delete one. Each server call is a Retrofit enqueue whose callbacks return early once the
 * fragment is no longer added. A successful invite, edit or delete reloads the list through
 * getEmployees, which rebuilds the adapter in drawEmployees. After an invite, emailToEdit carries
 * the address across that reload so the edit dialog opens for the new entry. Rows bind from
 * shownEmployees, which drawEmployees resets to the full list and filterEmployees replaces with
 * the matches.
 */
package com.taldenix.labhour.ui.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taldenix.labhour.R
import com.taldenix.labhour.models.Login
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.isEmailValid
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.showSuccessToast

import es.alesagal.recycleradapter.RecyclerAdapter

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFragment : Fragment() {
    /**
     * Root view inflated in onCreateView; the lateinit views below are looked up from it there.
     */
    private lateinit var v: View

    /**
     * Holds an address between a successful invite and the next successful reload, which opens the
     * edit dialog for it and then clears it.
     */
    var emailToEdit: String = ""
    /**
     * Full list from the last successful load; each reload replaces it rather than merging into
     * it.
     */
    var employees: ArrayList<Login> = ArrayList()
    // The workers that the rows show and act on: all of them, or those that the filter kept.
    private var shownEmployees: ArrayList<Login> = ArrayList()

    /**
     * Created only in drawEmployees, so it stays uninitialized until the first list arrives.
     */
    private lateinit var mAdapterEmployees: RecyclerAdapter<ViewHolderEmployee>
    private lateinit var btnInvite: Button
    private lateinit var txtEmail: EditText
    private lateinit var txtSearch: EditText
    private lateinit var recyEmployees: RecyclerView

    companion object {
        fun newInstance(): AddFragment {
            return AddFragment()
        }
    }

    /**
     * Binds the views, then starts the first load. The rows stay empty until that asynchronous
     * response comes back.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_add, container, false)

        btnInvite = v.findViewById(R.id.btnInvitar)
        txtEmail = v.findViewById(R.id.txtEmail)
        txtSearch = v.findViewById(R.id.txtSearch)
        recyEmployees = v.findViewById(R.id.recyEmployees)

        getEmployees()

        clicks()
        return v
    }

    private fun clicks(){
        // Checks run in order: an empty field shows campo_vacio, a badly formed address shows
        // format_email, and only a valid address is posted.
        btnInvite.setOnClickListener{
            if(txtEmail.text.isNotEmpty()){
                if(isEmailValid(txtEmail.text.toString())){
                    val api = buildApiClient(context!!)
                    val call = api?.postAddEmployee(txtEmail.text.toString())
                    call?.enqueue(object: Callback<ResponseDto<String>> {
                        override fun onResponse(
                            call: Call<ResponseDto<String>>,
                            response: Response<ResponseDto<String>>
                        ) {
                            // The response can arrive after the fragment is detached; without this
                            // guard, context!! and getString would throw.
                            if(!isAdded) return
                            if(response.body()?.code == 0){
                                // Stored before the field is cleared, because the reload started
                                // below reads it to open the edit dialog for the new employee.
                                emailToEdit = txtEmail.text.toString()
                                txtEmail.text.clear()
                                showSuccessToast("Empleado añadido con éxito", context!!)
                                getEmployees()
                            }else{
                                // Only code 12 produces a message; any other non-zero code, or a
                                // missing body, leaves the screen unchanged.
                                if(response.body()?.code == 12){
                                    showFailToast(getString(R.string.email_exist), context!!)
                                }
                            }
                        }

                        override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                            if(!isAdded) return
                            showFailToast(getString(R.string.error_server), context!!)
                        }
                    })
                }else{
                    showFailToast(getString(R.string.format_email), context!!)
                }
            }else{
                showFailToast(getString(R.string.campo_vacio), context!!)
            }
        }

        // Only onTextChanged is used, so the list is refiltered on every keystroke.
        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterEmployees(s.toString())
            }
        })
    }

    /**
     * Case-insensitive substring match on name or surname, using the default locale. For example,
     * "ana" keeps both a name "Ana" and a surname "Santana". An empty query keeps every employee,
     * since every string contains the empty string.
     */
    private fun filterEmployees(words: String){
        var newEmployees: ArrayList<Login> = arrayListOf()
        for(employee in employees){
            if(employee.name.lowercase(Locale.getDefault()).contains(words.lowercase(Locale.getDefault())) ||
                employee.surname.lowercase(Locale.getDefault()).contains(words.lowercase(Locale.getDefault()))){
                newEmployees.add(employee)
            }
        }
        // Reassigned before the adapter is told, because the bind callbacks index this list by
        // position.
        shownEmployees = newEmployees
        // Nothing is shown to filter until the first list has arrived.
        if(::mAdapterEmployees.isInitialized) mAdapterEmployees.setData(newEmployees)
    }

    /**
     * On code 0 it replaces employees and redraws, which resets the shown rows to the full list.
     * Any other code leaves the old list on screen without a message.
     */
    internal fun getEmployees(){
        val api = buildApiClient(context!!)
        val call = api?.getEmployees()
        call?.enqueue(object: Callback<ResponseDto<ArrayList<Login>>>{
            override fun onResponse(
                call: Call<ResponseDto<ArrayList<Login>>>,
                response: Response<ResponseDto<ArrayList<Login>>>
            ) {
                if(!isAdded) return
                if(response.body()?.code == 0){
                    employees = response.body()?.data!!
                    drawEmployees()

                    // Runs after drawEmployees so the dialog opens over the new list. Clearing
                    // afterwards stops later reloads, such as the one after an edit or delete,
                    // from reopening it.
                    if(emailToEdit != ""){
                        val employee = getEmployeeByEmail(emailToEdit)
                        showEditDialog(employee!!)
                    }
                    emailToEdit = ""
                }
            }

            override fun onFailure(call: Call<ResponseDto<ArrayList<Login>>>, t: Throwable) {
                if(!isAdded) return
                showFailToast(getString(R.string.error_server), context!!)
            }
        })
    }

    /**
     * Linear scan that returns the first exact email match, or null when none matches.
     */
    private fun getEmployeeByEmail(email: String): Login?{
        for(employee in employees){
            if(employee.email == email){
                return employee
            }
        }
        return null
    }

    /**
     * Called on every successful load. Each call creates a new layout manager and a new adapter
     * and attaches them to the RecyclerView.
     */
    private fun drawEmployees(){
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyEmployees.layoutManager = manager
        // Decorations accumulate across calls, so the divider is added only when none is present;
        // otherwise each reload would add another divider.
        if(recyEmployees.itemDecorationCount == 0) recyEmployees.addItemDecoration(DividerItemDecoration(context!!, manager.orientation))

        // Resets any earlier filter, so after a reload the rows show every employee.
        shownEmployees = employees
        // The adapter receives the full list, but onBindViewHolder reads the name, email and
        // actions from shownEmployees at the bound position.
        mAdapterEmployees = object : RecyclerAdapter<ViewHolderEmployee>(
            employees,R.layout.item_employee_invite,ViewHolderEmployee::class.java){
            override fun onBindViewHolder(viewHolder: ViewHolderEmployee, position: Int) {
                viewHolder.lblName.text = shownEmployees[position].name + " " + shownEmployees[position].surname
                viewHolder.lblEmail.text = shownEmployees[position].email

                // The resend icon is visible only for entries with firstLogin set. INVISIBLE
                // keeps the icon's space in the row.
                if(!shownEmployees[position].firstLogin){
                    viewHolder.imgSend.visibility = View.INVISIBLE
                }else{
                    viewHolder.imgSend.visibility = View.VISIBLE
                }

                // Each bind sets a new listener on the recycled view, replacing the previous one.
                // The employee is looked up by position when the icon is tapped.
                viewHolder.imgSend.setOnClickListener{
                    resendEmployee(shownEmployees[position].idUser)
                }

                viewHolder.imgEdit.setOnClickListener{
                    showEditDialog(shownEmployees[position])
                }

                viewHolder.imgDelete.setOnClickListener{
                    showDeleteDialog(shownEmployees[position].idUser)
                }
            }
        }
        recyEmployees.adapter = mAdapterEmployees
    }

    /**
     * Posts only the user id. A success toast appears on code 0; other codes show nothing, and a
     * network failure shows error_server.
     */
    internal fun resendEmployee(idUser: Int){
        val api = buildApiClient(context!!)
        val call = api?.postResendEmployee(idUser)
        call?.enqueue(object: Callback<ResponseDto<String>>{
            override fun onResponse(
                call: Call<ResponseDto<String>>,
                response: Response<ResponseDto<String>>
            ) {
                if(!isAdded) return
                if(response.body()?.code == 0){
                    showSuccessToast("Email enviado con éxito", context!!)
                }
            }

            override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                if(!isAdded) return
                showFailToast(getString(R.string.error_server), context!!)
            }

        })
    }

    /**
     * Does nothing for a null employee. Otherwise it prefills five fields from the employee and
     * posts the edited values under the same idUser.
     */
    internal fun showEditDialog(employee: Login?) {
        if (employee != null) {
            val dialog = Dialog(context!!)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_edit)

            val txtName: EditText = dialog.findViewById(R.id.txtName)
            val txtSurname: EditText = dialog.findViewById(R.id.txtSurname)
            val txtDNI: EditText = dialog.findViewById(R.id.txtDNI)
            val txtEmail: EditText = dialog.findViewById(R.id.txtEmail)
            val txtNAF: EditText = dialog.findViewById(R.id.txtNAF)
            val btnOk: Button = dialog.findViewById(R.id.btnOk)
            val btnCancel: Button = dialog.findViewById(R.id.btnCancel)
            val imgClose: ImageView = dialog.findViewById(R.id.imgClose)

            txtName.setText(employee.name)
            txtSurname.setText(employee.surname)
            txtDNI.setText(employee.dni)
            txtEmail.setText(employee.email)
            txtNAF.setText(employee.naf)

            btnOk.setOnClickListener {
                // All five fields must be non-empty before the email format is checked, matching
                // the order used by the invite button.
                if(txtName.text.isNotEmpty()
                    && txtSurname.text.isNotEmpty()
                    && txtDNI.text.isNotEmpty()
                    && txtEmail.text.isNotEmpty()
                    && txtNAF.text.isNotEmpty()){
                    if(isEmailValid(txtEmail.text.toString())){
                        val api = buildApiClient(context!!)
                        val call = api?.postEditEmployee(employee.idUser, txtEmail.text.toString(),
                            txtName.text.toString(), txtSurname.text.toString(), txtDNI.text.toString(),
                            txtNAF.text.toString())
                        call?.enqueue(object: Callback<ResponseDto<String>> {
                            override fun onResponse(
                                call: Call<ResponseDto<String>>,
                                response: Response<ResponseDto<String>>
                            ) {
                                if(!isAdded) return
                                // The dialog closes only on code 0 and the list reloads. Code 13
                                // shows email_exist, and the dialog stays open so the user can
                                // correct the address.
                                if(response.body()?.code == 0){
                                    dialog.dismiss()
                                    getEmployees()
                                }else{
                                    if(response.body()?.code == 13){
                                        showFailToast(getString(R.string.email_exist), context!!)
                                    }
                                }
                            }

                            override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                            }
                        })
                    }else{
                        showFailToast(getString(R.string.format_email), context!!)
                    }
                }else{
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            }

            btnCancel.setOnClickListener {
                dialog.dismiss()
            }

            imgClose.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()

            // These attributes are applied after show(), stretching the dialog to full width with
            // wrap-content height. The transparent background lets the layout's own drawing show
            // at the edges.
            val window: Window = dialog.window!!
            val wlp: WindowManager.LayoutParams = window.attributes

            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = wlp

            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Reuses the verification layout as a delete confirmation, with its title and content set from
     * string resources.
     */
    internal fun showDeleteDialog(idUser: Int) {
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_verification)

        val btnOk: Button = dialog.findViewById(R.id.btnOk)
        val lblTitle: TextView = dialog.findViewById(R.id.lblTitle)
        val lblContent: TextView = dialog.findViewById(R.id.lblContent)
        val btnCancel: Button = dialog.findViewById(R.id.btnCancel)

        // The cancel button is made visible explicitly for this confirmation.
        btnCancel.visibility = View.VISIBLE

        lblTitle.text = getString(R.string.delete_employee)
        lblContent.text = getString(R.string.seguro_delete)

        // Each tap on OK posts a delete for idUser. The dialog closes and the list reloads only on
        // code 0; a network failure shows error_server and keeps the dialog open.
        btnOk.setOnClickListener {
            val api = buildApiClient(context!!)
            val call = api?.postDeleteEmployee(idUser)
            call?.enqueue(object: Callback<ResponseDto<String>> {
                override fun onResponse(
                    call: Call<ResponseDto<String>>,
                    response: Response<ResponseDto<String>>
                ) {
                    if(!isAdded) return
                    if(response.body()?.code == 0){
                        dialog.dismiss()
                        getEmployees()
                    }
                }

                override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                    if(!isAdded) return
                    showFailToast(getString(R.string.error_server), context!!)
                }
            })
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        val window: Window = dialog.window!!
        val wlp: WindowManager.LayoutParams = window.attributes

        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = wlp

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Looks up the row's text and icon views once per holder, so binding only sets their values
     * and listeners.
     */
    class ViewHolderEmployee(val view: View): RecyclerView.ViewHolder(view){
        val lblName: TextView = view.findViewById(R.id.lblName)
        val lblEmail: TextView = view.findViewById(R.id.lblEmail)
        val imgSend: ImageView = view.findViewById(R.id.imgSend)
        val imgEdit: ImageView = view.findViewById(R.id.imgEdit)
        val imgDelete: ImageView = view.findViewById(R.id.imgDelete)
    }
}
