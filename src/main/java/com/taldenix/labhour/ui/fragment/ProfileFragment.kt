/*
 * Shows the logged-in user's personal and company data in editable fields and sends changes to the
 * server. onCreateView inflates the layout and binds every widget into nullable fields, then runs
 * checkPermission and setupView in that order, so both see bound views. setupView fills the fields
 * from userLogged and wires the click toggles. For most edit icons, the first tap unlocks the
 * field, and the second tap locks it and calls either saveData or saveDataCompany. Both save
 * methods post asynchronously and copy the field text into userLogged only when the response code
 * is 0, so the data setupView reads changes only on success.
 */
package com.taldenix.labhour.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taldenix.labhour.R
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.hashString
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.userLogged
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : Fragment() {

    /**
     * Input widgets. They stay null until onCreateView binds them, which is why every access uses
     * ?. or !!.
     */
    private var txtNameCompany: EditText? = null
    private var txtCif: EditText? = null
    private var txtAddress: EditText? = null
    private var txtName: EditText? = null
    private var txtSurname: EditText? = null
    private var txtDNI: EditText? = null
    private var txtEmail: EditText? = null
    private var txtNAF: EditText? = null
    private var txtPassword: EditText? = null
    private var txtRepitePassword: EditText? = null
    private var txtCCC: EditText? = null
    /**
     * This is a Spinner despite the txt prefix. Its selected position is the location value sent
     * to the server and stored in company.isCanarias.
     */
    private var txtLocation: Spinner? = null

    /**
     * Edit icons that double as save buttons. Each click handler swaps the drawable between
     * ic_pencil and ic_save_black_24dp to show which state its field is in.
     */
    private var imgEditNameCompany: ImageView? = null
    private var imgEditCif: ImageView? = null
    private var imgEditAddress: ImageView? = null
    private var imgEditCCC: ImageView? = null
    private var imgEditName: ImageView? = null
    private var imgEditSurname: ImageView? = null
    private var imgEditDNI: ImageView? = null
    private var imgEditEmail: ImageView? = null
    private var imgEditNAF: ImageView? = null
    private var imgEditPassword: ImageView? = null
    private var imgEditRepitePassword: ImageView? = null
    private var imgEditLocation: ImageView? = null
    /**
     * Eye icons that toggle whether the two password fields show plain text.
     */
    private var imgEye: ImageView? = null
    private var imgEyeRepeat: ImageView? = null

    /**
     * Section header whose text checkPermission replaces for employees.
     */
    private var lblEmployeeAdmin: TextView? = null

    /**
     * Root of the inflated layout, kept so the findViewById lookups below can run against it.
     */
    private var v: View? = null

    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.fragment_profile, container, false)

        txtNameCompany = v?.findViewById(R.id.txtNameCompany)
        txtCif = v?.findViewById(R.id.txtCif)
        txtAddress = v?.findViewById(R.id.txtAddress)
        txtName = v?.findViewById(R.id.txtName)
        txtSurname = v?.findViewById(R.id.txtSurname)
        txtDNI = v?.findViewById(R.id.txtDNI)
        txtEmail = v?.findViewById(R.id.txtEmail)
        txtNAF = v?.findViewById(R.id.txtNAF)
        txtPassword = v?.findViewById(R.id.txtPassword)
        txtRepitePassword = v?.findViewById(R.id.txtRepitePassword)
        txtCCC = v?.findViewById(R.id.txtCCC)
        txtLocation = v?.findViewById(R.id.txtLocation)

        imgEditNameCompany = v?.findViewById(R.id.imgEditNameCompany)
        imgEditCif = v?.findViewById(R.id.imgEditCif)
        imgEditCCC = v?.findViewById(R.id.imgEditCCC)
        imgEditAddress = v?.findViewById(R.id.imgAddress)
        imgEditName = v?.findViewById(R.id.imgEditName)
        imgEditSurname = v?.findViewById(R.id.imgEditSurname)
        imgEditDNI = v?.findViewById(R.id.imgEditDNI)
        imgEditEmail = v?.findViewById(R.id.imgEditEmail)
        imgEditNAF = v?.findViewById(R.id.imgEditNAF)
        imgEditPassword = v?.findViewById(R.id.imgEditPassword)
        imgEditRepitePassword = v?.findViewById(R.id.imgEditRepitePassword)
        imgEditLocation = v?.findViewById(R.id.imgEditLocation)
        imgEye = v?.findViewById(R.id.imgEye)
        imgEyeRepeat = v?.findViewById(R.id.imgEyeRepeat)

        lblEmployeeAdmin = v?.findViewById(R.id.lblEmployeeAdmin)
        // checkPermission and setupView both read the fields bound above, so every lookup must
        // finish before these calls.
        checkPermission()
        setupView()

        return v
    }

    /**
     * Hides the edit icons when the permission equals "employee". Any other value, or a null
     * userLogged, keeps all icons visible. The password, repeat-password and location icons are
     * not in this list, so they stay visible for employees too.
     */
    private fun checkPermission() {
        if (userLogged?.permission == "employee") {
            imgEditNameCompany?.visibility = View.GONE
            imgEditCif?.visibility = View.GONE
            imgEditCCC?.visibility = View.GONE
            imgEditAddress?.visibility = View.GONE
            imgEditName?.visibility = View.GONE
            imgEditSurname?.visibility = View.GONE
            imgEditDNI?.visibility = View.GONE
            imgEditEmail?.visibility = View.GONE
            imgEditNAF?.visibility = View.GONE

            lblEmployeeAdmin?.text = getString(R.string.datos_usuario)

        }
    }

    /**
     * Copies the current userLogged values into the fields and installs every listener. It runs
     * once per view creation, so the listeners and the local state they capture last as long as
     * the view.
     */
    private fun setupView() {
        txtNameCompany?.setText(userLogged?.company?.name)
        txtCif?.setText(userLogged?.company?.cif)
        txtAddress?.setText(userLogged?.company?.address)
        txtCCC?.setText(userLogged?.company?.ccc)
        txtName?.setText(userLogged?.name)
        txtSurname?.setText(userLogged?.surname)
        txtDNI?.setText(userLogged?.dni)
        txtEmail?.setText(userLogged?.email)
        txtNAF?.setText(userLogged?.naf)

        // Shared by all the handlers below to show and hide the keyboard for the field being
        // edited.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Local flag captured by the eye closure; it starts false to match a masked field. Each
        // tap flips it: from false the icon is tinted black and the field becomes plain text; from
        // true the icon is tinted gray and the password variation returns.
        var passVisible = false
        imgEye?.setOnClickListener(View.OnClickListener {
            passVisible = if (passVisible) {
                imgEye?.drawable?.setTint(resources.getColor(android.R.color.darker_gray))
                txtPassword?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                false
            } else {
                imgEye?.drawable?.setTint(resources.getColor(android.R.color.black))
                txtPassword?.inputType = InputType.TYPE_CLASS_TEXT
                true
            }
        })
        // Same toggle as above, with its own flag for the repeat field.
        var passVisibleRepeat = false
        imgEyeRepeat?.setOnClickListener(View.OnClickListener {
            passVisibleRepeat = if (passVisibleRepeat) {
                imgEyeRepeat?.drawable?.setTint(resources.getColor(android.R.color.darker_gray))
                txtRepitePassword?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                false
            } else {
                imgEyeRepeat?.drawable?.setTint(resources.getColor(android.R.color.black))
                txtRepitePassword?.inputType = InputType.TYPE_CLASS_TEXT
                true
            }
        })


        // isFocusableInTouchMode serves as the edit-mode flag. When the field is not focusable, a
        // tap unlocks it, focuses it, opens the keyboard and shows the save icon. When it is
        // focusable, a tap closes the keyboard, restores the pencil, locks the field and tries to
        // save.
        imgEditName?.setOnClickListener(View.OnClickListener {
            if (txtName!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtName?.windowToken, 0)
                imgEditName?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtName?.isFocusableInTouchMode = false
                // Name, surname and email are all required whichever personal field was edited,
                // because saveData always sends every personal field. Example: clear the email,
                // then save the DNI, and the result is the campo_vacio toast and no request.
                if (txtName!!.text.isNotEmpty() && txtSurname!!.text.isNotEmpty() && txtEmail!!.text.isNotEmpty()) {
                    saveData()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditName?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtName?.isFocusableInTouchMode = true
                txtName?.requestFocus()
                imm.showSoftInput(txtName, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        // Same toggle and the same three-field check as the name handler, applied to the surname.
        imgEditSurname?.setOnClickListener(View.OnClickListener {
            if (txtSurname!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtSurname?.windowToken, 0)
                imgEditSurname?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtSurname?.isFocusableInTouchMode = false
                if (txtName!!.text.isNotEmpty() && txtSurname!!.text.isNotEmpty() && txtEmail!!.text.isNotEmpty()) {
                    saveData()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditSurname?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtSurname?.isFocusableInTouchMode = true
                txtSurname?.requestFocus()
                imm.showSoftInput(txtSurname, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        // The DNI and the NAF below may be empty; only name, surname and email are checked.
        imgEditDNI?.setOnClickListener(View.OnClickListener {
            if (txtDNI!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtDNI?.windowToken, 0)
                imgEditDNI?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtDNI?.isFocusableInTouchMode = false
                if (txtName!!.text.isNotEmpty() && txtSurname!!.text.isNotEmpty() && txtEmail!!.text.isNotEmpty()) {
                    saveData()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditDNI?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtDNI?.isFocusableInTouchMode = true
                txtDNI?.requestFocus()
                imm.showSoftInput(txtDNI, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        imgEditEmail?.setOnClickListener(View.OnClickListener {
            if (txtEmail!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtEmail?.windowToken, 0)
                imgEditEmail?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtEmail?.isFocusableInTouchMode = false
                if (txtName!!.text.isNotEmpty() && txtSurname!!.text.isNotEmpty() && txtEmail!!.text.isNotEmpty()) {
                    saveData()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditEmail?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtEmail?.isFocusableInTouchMode = true
                txtEmail?.requestFocus()
                imm.showSoftInput(txtEmail, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        imgEditNAF?.setOnClickListener(View.OnClickListener {
            if (txtNAF!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtNAF?.windowToken, 0)
                imgEditNAF?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtNAF?.isFocusableInTouchMode = false
                if (txtName!!.text.isNotEmpty() && txtSurname!!.text.isNotEmpty() && txtEmail!!.text.isNotEmpty()) {
                    saveData()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditNAF?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtNAF?.isFocusableInTouchMode = true
                txtNAF?.requestFocus()
                imm.showSoftInput(txtNAF, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        // Company fields follow the same toggle, but only the company name is checked before
        // saveDataCompany runs, so CIF, CCC and address may be saved empty.
        imgEditNameCompany?.setOnClickListener(View.OnClickListener {
            if (txtNameCompany!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtNameCompany?.windowToken, 0)
                imgEditNameCompany?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtNameCompany?.isFocusableInTouchMode = false
                if (txtNameCompany!!.text.isNotEmpty()) {
                    saveDataCompany()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditNameCompany?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtNameCompany?.isFocusableInTouchMode = true
                txtNameCompany?.requestFocus()
                imm.showSoftInput(txtNameCompany, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        imgEditCif?.setOnClickListener(View.OnClickListener {
            if (txtCif!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtCif?.windowToken, 0)
                imgEditCif?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtCif?.isFocusableInTouchMode = false
                if (txtNameCompany!!.text.isNotEmpty()) {
                    saveDataCompany()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditCif?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtCif?.isFocusableInTouchMode = true
                txtCif?.requestFocus()
                imm.showSoftInput(txtCif, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        imgEditCCC?.setOnClickListener(View.OnClickListener {
            if (txtCCC!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtCCC?.windowToken, 0)
                imgEditCCC?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtCCC?.isFocusableInTouchMode = false
                if (txtNameCompany!!.text.isNotEmpty()) {
                    saveDataCompany()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditCCC?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtCCC?.isFocusableInTouchMode = true
                txtCCC?.requestFocus()
                imm.showSoftInput(txtCCC, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        imgEditAddress?.setOnClickListener(View.OnClickListener {
            if (txtAddress!!.isFocusableInTouchMode) {
                imm.hideSoftInputFromWindow(txtAddress?.windowToken, 0)
                imgEditAddress?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtAddress?.isFocusableInTouchMode = false
                if (txtNameCompany!!.text.isNotEmpty()) {
                    saveDataCompany()
                } else {
                    showFailToast(getString(R.string.campo_vacio), context!!)
                }
            } else {
                imgEditAddress?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtAddress?.isFocusableInTouchMode = true
                txtAddress?.requestFocus()
                imm.showSoftInput(txtAddress, InputMethodManager.SHOW_IMPLICIT)
            }
        })
        // Only unlocks the field. Saving happens through the repeat-password icon once that field
        // has text.
        imgEditPassword?.setOnClickListener(View.OnClickListener {
            txtPassword?.isFocusableInTouchMode = true
            txtPassword?.requestFocus()
            imm.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT)
        })
        // Kept in a val so the repeat-password watcher can restore this listener when the field is
        // emptied again.
        val editRepitePassword = View.OnClickListener {
            txtRepitePassword?.isFocusableInTouchMode = true
            txtRepitePassword?.requestFocus()
            imm.showSoftInput(txtRepitePassword, InputMethodManager.SHOW_IMPLICIT)
        }
        imgEditRepitePassword?.setOnClickListener(editRepitePassword)
        txtPassword?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // While the password has any text its edit icon is hidden; it reappears only when the
            // field is emptied.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.length > 0) {
                    imgEditPassword?.visibility = View.GONE
                } else {
                    imgEditPassword?.visibility = View.VISIBLE
                }
            }

        })
        txtRepitePassword?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Switches the icon's role on text length. Non-empty text installs a confirm-and-save
            // listener; empty text restores editRepitePassword and the pencil. This runs on every
            // keystroke, replacing the listener each time with one that behaves the same.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.length > 0) {
                    imgEditRepitePassword?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                    imgEditRepitePassword?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Both texts must be equal as strings; only then is password set and
                            // saveData called. Example: "abc1" against "abc2" shows match_password
                            // and sends nothing.
                            if (txtPassword?.text?.toString() == txtRepitePassword?.text?.toString()) {
                                // Stores the lowercased result of hashString with "SHA-1". This
                                // value is then sent by this and every later saveData call from
                                // this fragment instance.
                                password = hashString("SHA-1", txtPassword?.text.toString()).toLowerCase()
                                saveData()
                            } else {
                                showFailToast(getString(R.string.match_password), context!!)
                            }
                        }
                    })
                } else {
                    imgEditRepitePassword?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                    imgEditRepitePassword?.setOnClickListener(editRepitePassword)
                }
            }

        })
        // Location uses the same focusable flag but no keyboard. Unlocking calls performClick to
        // open the dropdown; locking saves the company data with no empty-field check.
        imgEditLocation?.setOnClickListener(View.OnClickListener {
            if (txtLocation!!.isFocusableInTouchMode) {
                imgEditLocation?.setImageDrawable(resources.getDrawable(R.drawable.ic_pencil))
                txtLocation?.isFocusableInTouchMode = false
                saveDataCompany()
            } else {
                imgEditLocation?.setImageDrawable(resources.getDrawable(R.drawable.ic_save_black_24dp))
                txtLocation?.isFocusableInTouchMode = true
                txtLocation?.performClick()
            }
        })


        // Entries in this order map position 0 to peninsula and position 1 to canarias. That
        // position is what is sent and stored.
        val list: ArrayList<String> = ArrayList()
        list.add(getString(R.string.peninsula))
        list.add(getString(R.string.canarias))
        val adapter: ArrayAdapter<String> = ArrayAdapter(context!!, R.layout.item_type_table, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_type_table)
        // Selection changes do nothing on their own. The value is read from selectedItemPosition
        // only when saveDataCompany runs.
        txtLocation?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {

            }
        }

        // The adapter is set before setSelection so that the position refers to one of the two
        // entries.
        txtLocation?.adapter = adapter
        if (txtLocation != null) {
            // company.isCanarias is used directly as the list position, so it is expected to be 0
            // or 1.
            txtLocation?.setSelection(userLogged?.company?.isCanarias!!)
        }

    }

    /**
     * Stays empty until the repeat-password confirmation fills it; saveData sends whatever value
     * it holds at the time.
     */
    internal var password = ""
    /**
     * Posts email, password, name, surname, DNI and NAF in that argument order. If buildApiClient
     * yields null, no call is made and nothing happens.
     */
    internal fun saveData() {
        val call = buildApiClient(context!!)?.postEditProfile(txtEmail?.text.toString(), password, txtName?.text.toString(), txtSurname?.text.toString(), txtDNI?.text.toString(), txtNAF?.text.toString()
        )
        call?.enqueue(object : Callback<ResponseDto<String>> {
            override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
                // Code 0 is the only success case here. A null body gives a null code and falls to
                // the error branch, which then shows the error_server text. The field text is read
                // when the response arrives, not when the request was sent.
                if (response.body()?.code == 0) {
                    userLogged?.name = txtName?.text.toString()
                    userLogged?.surname = txtSurname?.text.toString()
                    userLogged?.dni = txtDNI?.text.toString()
                    userLogged?.email = txtEmail?.text.toString()
                    userLogged?.naf = txtNAF?.text.toString()
                } else if (isAdded) {
                    showFailToast(response.body()?.message ?: getString(R.string.error_server), context!!)
                }
            }

            override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                // Same guard on network failure; the Throwable itself is not used.
                if (!isAdded) return
                showFailToast(getString(R.string.error_server), context!!)
            }
        })
    }

    /**
     * Sends company name, CIF, CCC, address and the spinner position. On code 0 it copies them
     * into userLogged.company, storing the position as isCanarias.
     */
    private fun saveDataCompany() {
        val call = buildApiClient(context!!)?.postEditCompany(txtNameCompany?.text.toString(), txtCif?.text.toString(), txtCCC?.text.toString(), txtAddress?.text.toString(), txtLocation!!.selectedItemPosition
        )
        call?.enqueue(object : Callback<ResponseDto<String>> {
            override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
                if (response.body()?.code == 0) {
                    userLogged?.company?.name = txtNameCompany?.text.toString()
                    userLogged?.company?.cif = txtCif?.text.toString()
                    userLogged?.company?.ccc = txtCCC?.text.toString()
                    userLogged?.company?.address = txtAddress?.text.toString()
                    userLogged?.company?.isCanarias = txtLocation!!.selectedItemPosition
                } else if (isAdded) {
                    showFailToast(response.body()?.message ?: getString(R.string.error_server), context!!)
                }
            }

            override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                if (!isAdded) return
                showFailToast(getString(R.string.error_server), context!!)
            }
        })
    }
}
