/*
 * Hosts the main screen, made of a tinted top bar, the fragment container frLayout and a slide-in
 * side menu linearMenu. clicks() runs once from onCreate, loads RegistryFragment as the starting
 * section and wires the menu entries. Each section entry tints clTop, sets lblTitle, swaps the
 * fragment and closes the menu. Logging out needs a confirmation dialog and a successful server
 * call before the local session is cleared. Back closes an open menu before it leaves the
 * activity.
 */
package com.taldenix.labhour.ui.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taldenix.labhour.R
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.ui.fragment.AddFragment
import com.taldenix.labhour.ui.fragment.OptionsFragment
import com.taldenix.labhour.ui.fragment.ProfileFragment
import com.taldenix.labhour.ui.fragment.RegistryFragment
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.putStringPref
import com.taldenix.labhour.utils.showFailToast
import com.taldenix.labhour.utils.userLogged
import kotlinx.android.synthetic.main.activity_home.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        clicks()
    }

    /**
     * Accion de los clicks de la actividad principal
     */
    private fun clicks() {
        // The starting tint, title and fragment are the same as those set by the clFichar entry,
        // so opening the app and choosing "fichar" give the same screen.
        clTop.background.setTint(resources.getColor(R.color.red))

        lblTitle.text = getString(R.string.fichar)

        supportFragmentManager.beginTransaction().replace(R.id.frLayout, RegistryFragment.newInstance()).commit()

        // The add entry is hidden only for the "employee" permission. If userLogged is null the
        // comparison is false, and the entry stays visible.
        if (userLogged?.permission == "employee"){
            clAdd.visibility = View.GONE
        }

        imgMenu.setOnClickListener{
            // The icon toggles the menu based on its current visibility.
            if (linearMenu.visibility == View.GONE){
                showMenu()
            } else{
                closeMenu()
            }
        }

        clProfile.setOnClickListener {
            clTop.background.setTint(resources.getColor(R.color.redProfile))

            lblTitle.text = getString(R.string.perfil)

            // replace() leaves exactly one section fragment in frLayout. No back-stack entry is
            // added, so Back does not return to the previous section.
            supportFragmentManager.beginTransaction().replace(R.id.frLayout, ProfileFragment.newInstance()).commit()

            closeMenu()
        }

        clFichar.setOnClickListener {
            clTop.background.setTint(resources.getColor(R.color.red))

            lblTitle.text = getString(R.string.fichar)

            supportFragmentManager.beginTransaction().replace(R.id.frLayout, RegistryFragment.newInstance()).commit()

            closeMenu()
        }

        clAdd.setOnClickListener{
            clTop.background.setTint(resources.getColor(R.color.yellowAdd))

            lblTitle.text = getString(R.string.trabajadores)

            supportFragmentManager.beginTransaction().replace(R.id.frLayout, AddFragment.newInstance()).commit()

            closeMenu()
        }

        clOptions.setOnClickListener{
            clTop.background.setTint(resources.getColor(R.color.azulEmployee))

            lblTitle.text = getString(R.string.opciones)

            supportFragmentManager.beginTransaction().replace(R.id.frLayout, OptionsFragment.newInstance()).commit()

            closeMenu()
        }

        imgLogOut.setOnClickListener {
            showDialogLogOut()
        }

        imgClose.setOnClickListener {
            closeMenu()
        }
    }

    /**
     * Abrir el dialog para confirmar el cierre de sesion
     */
    private fun showDialogLogOut() {
        // A new dialog is built on each logout click.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_verification)

        val btnOk: Button = dialog.findViewById(R.id.btnOk)
        val btnCancel: Button = dialog.findViewById(R.id.btnCancel)
        // This lblTitle is looked up inside the dialog's layout. It is a different view from the
        // activity's top-bar lblTitle.
        val lblDialogTitle: TextView = dialog.findViewById(R.id.lblTitle)
        val lblDialogContent: TextView = dialog.findViewById(R.id.lblContent)

        lblDialogTitle.text = getString(R.string.cerrar_sesion)
        lblDialogContent.text = getString(R.string.confirm_logout)

        btnCancel.visibility = View.VISIBLE
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnOk.text = getString(R.string.aceptar)
        btnOk.setOnClickListener {
            val call = buildApiClient(this)?.getLogOut()
            call?.enqueue(object : Callback<ResponseDto<String>>{
                override fun onResponse(
                    call: Call<ResponseDto<String>>,
                    response: Response<ResponseDto<String>>
                ) {
                    // The session is cleared only when the server returns code 0. userLogged is
                    // reset and the "token" preference is overwritten before MainActivity opens.
                    if (response.body()?.code == 0){
                        userLogged = null
                        putStringPref("token", "", this@HomeActivity)
                        val intent = Intent(this@HomeActivity, MainActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK removes the current task, including
                        // this activity, so Back cannot return to the home screen after logout.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                }

                override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
                    showFailToast(getString(R.string.error_server), this@HomeActivity)
                }
            })
        }

        // After show(), the window attributes are set to full width and content height. The window
        // background is made transparent, so only the dialog layout's own drawing is visible.
        dialog.show()
        val attributes = dialog.window!!.attributes
        attributes.width =  WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Mostrar el menu
     */
    private fun showMenu() {
        // beginDelayedTransition must run before the visibility change so that the change animates
        // as a slide from the start edge.
        TransitionManager.beginDelayedTransition(clHome, Slide(Gravity.START))
        linearMenu.visibility = View.VISIBLE
    }

    /**
     * Cerrar el menu
     */
    private fun closeMenu() {
        TransitionManager.beginDelayedTransition(clHome, Slide(Gravity.START))
        linearMenu.visibility = View.GONE
    }

    override fun onBackPressed() {
        // An open menu takes Back first. Only a closed menu lets the activity handle Back
        // normally.
        if (linearMenu.visibility == View.VISIBLE){
            closeMenu()
        } else{
            super.onBackPressed()
        }
    }
}
