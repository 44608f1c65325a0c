/*
 * Collects a handwritten signature as the first step of a first login. onCreate sets the layout,
 * and clicks fills the contract text with the logged user's company name, cif and address, then
 * wires the screen's listeners. A non-empty signature is stored in the shared bitmapToSign value
 * before FirstLoginDataActivity starts, and that screen reads it from there. Back calls logOut
 * before the default back handling.
 */
package com.taldenix.labhour.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.taldenix.labhour.R
import com.taldenix.labhour.utils.bitmapToSign
import com.taldenix.labhour.utils.logOut
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.userLogged

import kotlinx.android.synthetic.main.activity_first_login.*

class FirstLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_login)
        clicks()
    }

    override fun onBackPressed() {
        logOut(this)
        super.onBackPressed()
    }

    private fun clicks() {

        // The three company values fill the contract_firma placeholders in this order.
        lblContract.text= String.format(getString(R.string.contrato_firma),userLogged?.company?.name,userLogged?.company?.cif,userLogged?.company?.address)
        lblTerms.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://app.example/privacy.html"))
            startActivity(browserIntent)
        }

        lblClean.setOnClickListener {
            signaturePad.clear()
        }

        btnSign.setOnClickListener {

            // An empty pad is rejected here, so only a drawn signature ever reaches bitmapToSign.
            if (signaturePad.isEmpty) showFailToast(getString(R.string.dibuje_firma),this)
            else{
                val intent = Intent(this, FirstLoginDataActivity::class.java)
                // This is set before startActivity so the next screen can find the bitmap when it
                // builds its upload.
                bitmapToSign = signaturePad.signatureBitmap
                startActivity(intent)
            }

        }

        imgClose.setOnClickListener {
            finish()
        }
    }
}
