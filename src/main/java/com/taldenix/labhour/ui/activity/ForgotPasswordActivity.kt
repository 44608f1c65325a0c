/*
 * Sends a password-recovery request for the typed email address after checking it locally, and
 * closes the screen once the server answers with code 0. The btnSend click handler checks that the
 * field is filled, then checks its format, then shows the progress bar and queues the request. The
 * Retrofit callbacks hide the bar again and show a toast for success or failure.
 */
package com.taldenix.labhour.ui.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.taldenix.labhour.R
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.isEmailValid
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.showSuccessToast
import kotlinx.android.synthetic.main.activity_recover_password.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)

        btnSend.setOnClickListener{
            // The field is checked for emptiness before format, so a blank field gets the
            // email_obligatorio message rather than the format one.
            if (txtEmail.text.isNotEmpty()){
                if (isEmailValid(txtEmail.text.toString())){
                        progressBar.visibility = View.VISIBLE

                        // buildApiClient returns a nullable client, and the safe calls skip the
                        // request entirely when it is null.
                        val call = buildApiClient(this)?.postRecoverPassword(txtEmail.text.toString())
                        call?.enqueue(object : Callback<ResponseDto<String>>{
                            override fun onResponse(
                                call: Call<ResponseDto<String>>,
                                response: Response<ResponseDto<String>>
                            ) {
                                // Only code 0 counts as success. A null body or any other code
                                // skips the toast and finish(), and the screen stays open with the
                                // bar hidden.
                                if (response.body()?.code == 0){
                                    showSuccessToast(getString(R.string.peticion_enviada) , this@ForgotPasswordActivity)
                                    finish()
                                }
                                progressBar.visibility = View.GONE
                            }

                            override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                                showFailToast(getString(R.string.error_server), this@ForgotPasswordActivity)
                                progressBar.visibility = View.GONE
                            }
                        })

                } else{
                    showFailToast(getString(R.string.format_email), this)
                }
            } else{
                showFailToast(getString(R.string.email_obligatorio), this)
            }
        }
    }
}
