/*
 * Runs a multi-step sign-up flow inside one layout by hiding and showing container views. The
 * start panel clCreate leads to one of two paths once the terms box is ticked. The employee path
 * checks an email with the server. The company path collects a company name, then admin details
 * and a location, then shows clSuccess. Server calls go through buildApiClient and are enqueued
 * with Retrofit, so their callbacks update the UI later. isCanarias is shared state: the location
 * spinner writes it and the company submit step reads it.
 */
package com.taldenix.labhour.ui.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taldenix.labhour.R
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.hashString
import com.taldenix.labhour.utils.isEmailValid
import com.taldenix.labhour.utils.showFailToast
import kotlinx.android.synthetic.main.activity_sign_up.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpActivity : AppCompatActivity() {

    /**
     * Holds the location choice sent to postSignUp. -1 means no real location is picked, and the
     * company submit refuses to proceed while it is -1.
     */
    internal var isCanarias : Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        clicks()
    }

    /**
     * Sets up the start panel. Both account-type buttons are gated on checkTerm and show the
     * accept_terms toast while it is unticked.
     */
    private fun clicks(){
        btnEmpresa.setOnClickListener {
            if (checkTerm.isChecked){
                showStep2Company()
            }else{
                showFailToast(getString(R.string.accept_terms), this@SignUpActivity)
            }
        }

        btnEmployee.setOnClickListener {
            if (checkTerm.isChecked){
                showStep2Employee()
            }else{
                showFailToast(getString(R.string.accept_terms), this@SignUpActivity)
            }
        }

        // Opens the privacy page in whatever app handles ACTION_VIEW for that URI.
        lblTerms.setOnClickListener {
                val webpage: Uri = Uri.parse("http://privacy-portal.example/privacy.html")
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
        }
    }

    /**
     * Swaps the start panel for the employee panel and sets up its submit button.
     */
    private fun showStep2Employee(){
        lblTitle.text = getString(R.string.employee_account)
        clCreate.visibility = View.GONE
        clEmployee.visibility = View.VISIBLE

        // The email is trimmed before the format check and before sending, so surrounding spaces
        // never cause a rejection. An empty field shows campo_vacio, and a malformed one shows
        // format_email.
        btnSend.setOnClickListener {
            if(txtEmail.text.isNotEmpty()){
                if(isEmailValid(txtEmail.text.toString().trim())){
                    // If buildApiClient returns null, the safe calls skip the request and the tap
                    // does nothing.
                    buildApiClient(this@SignUpActivity)?.postEmailExists(txtEmail.text.toString().trim())?.enqueue(object : Callback<ResponseDto<Boolean>> {
                        override fun onResponse(call: Call<ResponseDto<Boolean>>, response: Response<ResponseDto<Boolean>>) {
                            // Branches on the response code only. 0 opens showSendPassAgain, 8 or
                            // 9 opens showDontExist, and 10 shows email_validado. Any other code,
                            // or a missing body, leaves the screen as it is.
                            if(response.body()?.code == 0){
                                showSendPassAgain()
                            }else if(response.body()?.code == 8 || response.body()?.code == 9){
                                showDontExist()
                            }else if(response.body()?.code == 10){
                                showFailToast(getString(R.string.email_validado), this@SignUpActivity)
                            }
                        }

                        override fun onFailure(call: Call<ResponseDto<Boolean>>, t: Throwable) {
                            showFailToast(getString(R.string.error_server), this@SignUpActivity)
                        }

                    })
                }else{
                    showFailToast(getString(R.string.format_email), this@SignUpActivity)
                }
            }else{
                showFailToast(getString(R.string.campo_vacio), this@SignUpActivity)
            }
        }
    }

    /**
     * Shows the company-name panel. Each call registers its listeners again, replacing the earlier
     * ones.
     */
    private fun showStep2Company(){
        lblTitle.text = getString(R.string.company_account)
        clCreate.visibility = View.GONE
        clCompany.visibility = View.VISIBLE

        // Goes back from the company-name panel to the start panel.
        imgLeft2.setOnClickListener {
            clCompany.visibility = View.GONE
            clCreate.visibility = View.VISIBLE
        }

        // Only the company name is required to reach the next step.
        imgRight.setOnClickListener {
            if(txtName.text.isNotEmpty()){
                showStep3Company()
            }else{
                showFailToast(getString(R.string.campo_vacio), this@SignUpActivity)
            }
        }
    }

    /**
     * Final state after a successful sign-up. The back button closes the activity.
     */
    internal fun showSuccess(){
        clCompany2.visibility = View.GONE
        clSuccess.visibility = View.VISIBLE

        btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Shows the admin panel and wires the password toggles, the submit button, the back arrow and
     * the location spinner. Both visibility flags are local, so each entry starts them hidden
     * (false).
     */
    private fun showStep3Company(){
        clCompany.visibility = View.GONE
        clCompany2.visibility = View.VISIBLE

        var passVisible = false
        // Toggles between a masked password input type and plain text, and tints the eye icon
        // black when the text is shown. The repeat field below works the same way with its own
        // flag.
        imgEye.setOnClickListener {
            if(passVisible){
                passVisible = false
                imgEye.drawable.setTint(resources.getColor(android.R.color.darker_gray))
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }else{
                passVisible = true
                imgEye.drawable.setTint(resources.getColor(android.R.color.black))
                txtPassword.inputType =  InputType.TYPE_CLASS_TEXT
            }
        }

        var passVisibleRepeat = false
        imgEyeRepeat.setOnClickListener {
            if(passVisibleRepeat){
                passVisibleRepeat = false
                imgEyeRepeat.drawable.setTint(resources.getColor(android.R.color.darker_gray))
                txtPasswordRepeat.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }else{
                passVisibleRepeat = true
                imgEyeRepeat.drawable.setTint(resources.getColor(android.R.color.black))
                txtPasswordRepeat.inputType =  InputType.TYPE_CLASS_TEXT
            }
        }

        // Checks run in a fixed order and stop at the first failure. First come all required
        // fields plus a chosen location, then email match, then email format, then password match.
        // DNI, CIF, address, NAF and CCC are not checked and may be sent empty.
        imgRight2.setOnClickListener {
            if(txtNameAdmin.text.isNotEmpty() && txtSurname.text.isNotEmpty() && txtEmailAdmin.text.isNotEmpty() && txtEmailAdminRepeat.text.isNotEmpty()
                && txtPassword.text.isNotEmpty() && txtPasswordRepeat.text.isNotEmpty() && isCanarias != -1){
                // The emails are compared after trimming, but the passwords are compared exactly
                // as typed.
                if(txtEmailAdmin.text.toString().trim() == txtEmailAdminRepeat.text.toString().trim()){
                    if(isEmailValid(txtEmailAdmin.text.toString().trim())){
                        if(txtPassword.text.toString() == txtPasswordRepeat.text.toString()){
                            // The progress bar stays visible until one of the two callbacks hides
                            // it.
                            progressBar.visibility = View.VISIBLE

                            // Only the lowercased result of hashString("SHA-1", …) is passed as
                            // the password, not the field text. txtName still holds the value
                            // entered on the previous panel.
                            buildApiClient(this@SignUpActivity)?.postSignUp(
                                txtEmailAdmin.text.toString().trim(),
                                hashString("SHA-1", txtPassword.text.toString()).toLowerCase(),
                                txtNameAdmin.text.toString(),
                                txtSurname.text.toString(),
                                txtDNI.text.toString(),
                                txtName.text.toString(), txtCif.text.toString(),
                                txtAddress.text.toString(),
                                txtNAF.text.toString(), txtCCC.text.toString(), isCanarias)?.enqueue(object: Callback<ResponseDto<String>>{
                                override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
                                    if(response.body()?.code == 0) {
                                        showSuccess()
                                    }else if(response.body()?.code == 6){
                                        showFailToast(getString(R.string.email_exist), this@SignUpActivity)
                                    }else{
                                        // Falls back to error_server when the body or its message
                                        // is null.
                                        showFailToast(response.body()?.message ?: getString(R.string.error_server), this@SignUpActivity)
                                    }
                                    // Runs after every response branch, so the spinner clears on
                                    // success and on error codes alike.
                                    progressBar.visibility = View.GONE
                                }

                                override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                                    showFailToast(getString(R.string.error_server), this@SignUpActivity)
                                    progressBar.visibility = View.GONE
                                }
                            })
                        }else{
                            showFailToast(getString(R.string.match_password), this@SignUpActivity)
                        }
                    }else {
                        showFailToast(getString(R.string.format_email), this@SignUpActivity)
                    }
                }else{
                    showFailToast(getString(R.string.match_email), this@SignUpActivity)
                }
            }else{
                showFailToast(getString(R.string.campo_vacio), this@SignUpActivity)
            }
        }

        // Returns to the company-name panel by calling showStep2Company, which reattaches that
        // panel's listeners.
        imgLeft.setOnClickListener {
            clCompany2.visibility = View.GONE
            showStep2Company()
        }

        // Position 0 is a prompt entry. Only positions 1 and 2 are real locations.
        var list = ArrayList<String>()

        list.add(getString(R.string.localizaci_n))
        list.add(getString(R.string.peninsula))
        list.add(getString(R.string.canarias))

        //spinner to select location
        val adapterSpinner  = ArrayAdapter(this, R.layout.item_type_table, R.id.lblTextSpinner, list)
        adapterSpinner.setDropDownViewResource(R.layout.item_type_table)

        // Maps the spinner position to isCanarias. For example, picking the third entry (position
        // 2) sets it to 1, and that value is sent to postSignUp. Reselecting the prompt sets it
        // back to -1.
        txtLocation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                when(position){
                    0 -> isCanarias = -1
                    1 -> isCanarias = 0
                    2 -> isCanarias = 1
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Setting the adapter normally fires onItemSelected for position 0, which resets
        // isCanarias to -1 on each entry to this step.
        txtLocation.adapter = adapterSpinner
    }

    /**
     * Shows the dialog used for response code 0, with its own title and text. Its OK button closes
     * the whole activity, not just the dialog.
     */
    internal fun showSendPassAgain(){
        val dialog = Dialog(this@SignUpActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_verification)

        val button: Button = dialog.findViewById(R.id.btnOk)
        val title: TextView = dialog.findViewById(R.id.lblTitle)
        val content: TextView = dialog.findViewById(R.id.lblContent)

        title.text = getString(R.string.email_verificado)
        content.text = getString(R.string.again_send)

        button.setOnClickListener {
           finish()
        }
        dialog.show()

        // The size and background are set after show(), once the dialog's window exists. This
        // makes the dialog full width with a transparent backdrop around the layout.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Uses the same dialog layout without setting lblTitle or lblContent, so it shows the layout's
     * default text.
     */
    internal fun showDontExist(){
        val dialog = Dialog(this@SignUpActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_verification)

        val button: Button = dialog.findViewById(R.id.btnOk)

        // Only dismisses the dialog, so the user stays on the employee panel and can edit the
        // email.
        button.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


}
