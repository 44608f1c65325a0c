/*
 * Finishes a first login by sending the user's details, a new password and the signature from the
 * previous screen in one multipart request. clicks pre-fills name, surname, DNI and NAF from
 * userLogged, wires eye icons that switch each password field between masked and plain, and
 * validates input on send. bitmapToSign must already be set; savebitmap turns it into a file for
 * the signature part. The password is hashed with SHA-1 through hashString and lowercased before
 * it is sent. A response whose code is 0 opens MainActivity in a fresh task.
 */
package com.taldenix.labhour.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.taldenix.labhour.R
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.bitmapToSign
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.hashString
import com.taldenix.labhour.utils.savebitmap
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.showSuccessToast
import com.taldenix.labhour.utils.userLogged

import kotlinx.android.synthetic.main.activity_first_login_data.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstLoginDataActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_login_data)
        clicks()
    }

    private fun clicks() {
        txtNameAdmin.setText(userLogged?.name)
        txtSurname.setText(userLogged?.surname)
        txtDNI.setText(userLogged?.dni)
        txtNAF.setText(userLogged?.naf)

        imgClose.setOnClickListener { finish() }

        // This local is captured by the listener closure and keeps its value between taps; false
        // means the field is masked.
        var passVisible = false
        imgEye.setOnClickListener {
            if (passVisible) {
                passVisible = false
                imgEye.drawable.setTint(resources.getColor(android.R.color.darker_gray))
                // Adding the password variation to plain text masks the characters, and plain
                // TYPE_CLASS_TEXT shows them.
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                passVisible = true
                imgEye.drawable.setTint(resources.getColor(android.R.color.black))
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
        }

        var passVisibleRepeat = false
        imgEyeRepeat.setOnClickListener {
            if (passVisibleRepeat) {
                passVisibleRepeat = false
                imgEyeRepeat.drawable.setTint(resources.getColor(android.R.color.darker_gray))
                txtPasswordRepeat.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                passVisibleRepeat = true
                imgEyeRepeat.drawable.setTint(resources.getColor(android.R.color.black))
                txtPasswordRepeat.inputType = InputType.TYPE_CLASS_TEXT
            }
        }


        btnSend.setOnClickListener {
            // DNI and NAF may be empty; only the name, surname and both password fields are
            // required.
            if (txtNameAdmin.text.isNotEmpty() && txtSurname.text.isNotEmpty() && txtPassword.text.isNotEmpty() && txtPasswordRepeat.text.isNotEmpty()) {
                // Compares the string contents of the two fields, so the repeat field hashed below
                // holds the same password.
                if (txtPassword.text.toString() == txtPasswordRepeat.text.toString()) {
                    progressBar.visibility = View.VISIBLE
                    // Disabling the button stops a second request while one is in flight; both
                    // callbacks turn it back on.
                    btnSend.isEnabled = false

                    //file
                    val file = savebitmap(bitmapToSign!!,this)
                    val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
                    val fileToUpload = MultipartBody.Part.createFormData("signature", file!!.name, requestBody)

                    //params
                    val apiClient = buildApiClient(this)
                    // The parts are passed in the order postFirstLogin takes them: email, hashed
                    // password, signature, name, surname, DNI, NAF. If buildApiClient returns
                    // null, call is null and enqueue is skipped.
                    val call = apiClient?.postFirstLogin(
                        RequestBody.create(MediaType.parse("text/plain"), userLogged?.email!!),
                        RequestBody.create(MediaType.parse("text/plain"), hashString("SHA-1", txtPasswordRepeat.text.toString()).toLowerCase()),
                        fileToUpload,
                        RequestBody.create(MediaType.parse("text/plain"), txtNameAdmin.text.toString()),
                        RequestBody.create(MediaType.parse("text/plain"), txtSurname.text.toString()),
                        RequestBody.create(MediaType.parse("text/plain"), txtDNI.text.toString()),
                        RequestBody.create(MediaType.parse("text/plain"), txtNAF.text.toString())
                    )

                call?.enqueue(object : Callback<ResponseDto<String>>{
                   override fun onResponse(
                       call: Call<ResponseDto<String>>,
                       response: Response<ResponseDto<String>>
                   ) {
                       val data = response.body()
                       // Only code 0 counts as success; a null body or any other code shows no
                       // message and only unlocks the form.
                       if(data!=null && data.code==0){
                           showSuccessToast(getString(R.string.cuenta_verified),this@FirstLoginDataActivity)
                           val intent = Intent(this@FirstLoginDataActivity, MainActivity::class.java)
                           // CLEAR_TASK together with NEW_TASK removes the first-login screens
                           // from the back stack, so Back from MainActivity cannot return here.
                           intent.flags =
                               Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                           startActivity(intent)

                       }
                       // This also runs after a success, so the button becomes enabled again.
                       progressBar.visibility = View.GONE
                       btnSend.isEnabled=true

                   }
                   override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                       // Covers network errors and unreadable responses: it shows the server error
                       // and unlocks the form so the user can retry.
                       showFailToast(getString(R.string.error_server),this@FirstLoginDataActivity)
                       progressBar.visibility = View.GONE
                       btnSend.isEnabled=true
                   }

               })}
                else showFailToast(getString(R.string.match_password),this)
            } else showFailToast(getString(R.string.campo_vacio), this)

        }
    }

}
