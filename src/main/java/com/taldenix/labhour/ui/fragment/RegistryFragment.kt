/*
 * Shows a worker's clock-in state, today's entries and past entries, and lets the user clock in or
 * out with one button. onCreateView fills currentTime, today and history from userLogged and draws
 * them with setupView, then loads a banner ad and calls getClockIn to refresh from the server.
 * Each successful refresh overwrites those three fields and redraws through setupView. A tap flips
 * the button at once, then doCheck posts to the server: success triggers another getClockIn, and
 * failure flips the button back through revertButton.
 */
package com.taldenix.labhour.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.taldenix.labhour.R
import com.taldenix.labhour.models.ClockIn
import com.taldenix.labhour.models.ClockInLogin
import com.taldenix.labhour.models.ResponseDto
import com.taldenix.labhour.utils.userLogged
import com.taldenix.labhour.utils.buildApiClient
import com.taldenix.labhour.utils.showFailToast

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegistryFragment : Fragment() {

  private var v: View? = null
  private lateinit var recyToday: RecyclerView
  private lateinit var recyHistory: RecyclerView
  private lateinit var clCheck: ConstraintLayout
  private lateinit var lblCheck: TextView
  private lateinit var lblToday: TextView
  private lateinit var lblEmpty: TextView
  private lateinit var lblEmptyHistory: TextView
  private lateinit var pbRegistry: ProgressBar
  private lateinit var adView: AdView
  private lateinit var mAdapterToday: RecyclerAdapter<ViewHolderToday>
  private lateinit var mAdapterHistorico: RecyclerAdapter<ViewHolderHistory>

  /**
   * All formatters use the device locale, so day and month names follow the user's language;
   * simpleDB parses the yyyy-MM-dd dates of history entries.
   */
  private var simpleDay = SimpleDateFormat("dd", Locale.getDefault())
  private var simpleMonth = SimpleDateFormat("MMMM", Locale.getDefault())
  private var simpleYear = SimpleDateFormat("yyyy", Locale.getDefault())
  private var simpleDayName = SimpleDateFormat("EEE", Locale.getDefault())
  private var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
  /**
   * An empty currentTime means no open entry; setupView only changes the button when it is
   * non-empty.
   */
  private var currentTime: String = ""
  private var today: ArrayList<ClockIn> = arrayListOf()
  private var history: ArrayList<ClockIn> = arrayListOf()

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    v = inflater.inflate(R.layout.fragment_registry, container, false)
    clCheck = v!!.findViewById(R.id.clCheck)
    lblCheck = v!!.findViewById(R.id.lblCheck)
    lblToday = v!!.findViewById(R.id.lblToday)
    recyToday = v!!.findViewById(R.id.recyToday)
    recyHistory = v!!.findViewById(R.id.recyHistory)
    lblEmpty = v!!.findViewById(R.id.lblEmpty)
    lblEmptyHistory = v!!.findViewById(R.id.lblEmptyHistory)
    pbRegistry = v!!.findViewById(R.id.pbRegistry)
    adView = v!!.findViewById(R.id.adView)

    // Seeded from the logged-in user so the first draw does not wait for the network reply.
    currentTime = userLogged?.clockIn?.currentTime!!
    today = userLogged?.clockIn?.today!!
    history = userLogged?.clockIn?.history!!

    setupView()
    loadAd()
    getClockIn()

    return v
  }

  private fun loadAd() {
    val adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)
  }

  private fun getClockIn() {
    pbRegistry.visibility = View.VISIBLE
    buildApiClient(context!!)?.getClockIn()?.enqueue(object : Callback<ResponseDto<ClockInLogin>> {
      override fun onResponse(call: Call<ResponseDto<ClockInLogin>>, response: Response<ResponseDto<ClockInLogin>>) {
        // The reply can arrive after the fragment is detached; returning early skips getString,
        // resources and context calls that need an attached fragment.
        if (!isAdded) return
        // Only a body with code 0 replaces the data and redraws; any other reply keeps the current
        // lists and just hides the progress bar.
        if (response.body() != null && response.body()?.code == 0) {
          currentTime = response.body()?.data!!.currentTime
          today = response.body()?.data!!.today
          history = response.body()?.data!!.history
          setupView()
        }
        pbRegistry.visibility = View.GONE
      }

      override fun onFailure(call: Call<ResponseDto<ClockInLogin>>, t: Throwable) {
        if (!isAdded) return
        showFailToast(getString(R.string.error_server), context!!)
        pbRegistry.visibility = View.GONE
      }
    })
  }

  /**
   * Runs again after each refresh and rebuilds both adapters from the current fields;
   * setOnClickListener replaces the earlier listener rather than adding a second one.
   */
  private fun setupView() {
    if (currentTime.isNotEmpty()) { // Si tiene entrada es porque está trabajando
      clCheck.background.setTint(resources.getColor(R.color.yellowAdd))
      lblCheck.text = String.format(getString(R.string.grabar_salida), currentTime)
    }

    clCheck.setOnClickListener {
      // The label text is the button's state: the entry prompt means the user is clocking in, so
      // the button turns yellow with the exit prompt and no time. Otherwise it returns to green
      // with the entry prompt. The flip happens before doCheck gets an answer.
      if (lblCheck.text.toString() == getString(R.string.grabar_entrada)) {
        clCheck.background.setTint(resources.getColor(R.color.yellowAdd))
        lblCheck.text = String.format(getString(R.string.grabar_salida), "")
      } else {
        clCheck.background.setTint(resources.getColor(R.color.greenApp))
        lblCheck.text = getString(R.string.grabar_entrada)
      }
      doCheck()
    }

    // Fills today_pretty with the day number, the capitalized month name and the year, each taken
    // from its own Date().
    lblToday.text = String.format(
      getString(R.string.today_pretty), simpleDay.format(Date()),
      simpleMonth.format(Date()).capitalize(), simpleYear.format(Date())
    )

    if (today.isEmpty()) { // No hay registros hoy
      lblEmpty.visibility = View.VISIBLE
      // Detaching the adapter clears rows left from an earlier draw once today's list is empty.
      recyToday.adapter = null
    } else { // Hay registros
      lblEmpty.visibility = View.GONE
      recyToday.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
      mAdapterToday = object : RecyclerAdapter<ViewHolderToday>(today, R.layout.item_today_check, ViewHolderToday::class.java) {
        override fun onBindViewHolder(viewHolder: ViewHolderToday, position: Int) {
          // Times are cut to their first five characters, so a value like 08:30:00 shows as 08:30.
          // An empty timeEnd marks an open entry, shown as n/a in black; a closed one shows its
          // exit time in green.
          viewHolder.lblEnter.text = today[position].timeStart.substring(0, 5)
          if (today[position].timeEnd.isNotEmpty()) {
            viewHolder.lblExit.text = today[position].timeEnd.substring(0, 5)
            viewHolder.lblExit.setTextColor(resources.getColor(R.color.greenConfirm))
          } else {
            viewHolder.lblExit.text = "n/a  "
            viewHolder.lblExit.setTextColor(resources.getColor(R.color.blackApp))
          }
          viewHolder.view.setOnClickListener { }
        }
      }

      recyToday.adapter = mAdapterToday
    }

    if (history.isEmpty()) { // No hay historico
      lblEmptyHistory.visibility = View.VISIBLE
    } else { // Hay registros
      lblEmptyHistory.visibility = View.GONE
      recyHistory.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
      mAdapterHistorico = object : RecyclerAdapter<ViewHolderHistory>(history, R.layout.item_date_history, ViewHolderHistory::class.java) {
        override fun onBindViewHolder(viewHolder: ViewHolderHistory, position: Int) {
          // Shows the date header only when this row's dateStart differs from the previous row's,
          // so consecutive entries of one day share a header, in whatever order rows are bound.
          if (position == 0 || history[position - 1].dateStart != history[position].dateStart) {
            viewHolder.lblDate.visibility = View.VISIBLE
          } else {
            viewHolder.lblDate.visibility = View.INVISIBLE
          }
          // The same date string is parsed once for each part: the short day name, the day number,
          // the month name and the year, with both names capitalized.
          val dateAux = history[position].dateStart
          viewHolder.lblDate.text = String.format("%s %s %s %s",
            simpleDayName.format(simpleDB.parse(dateAux)).capitalize(),
            simpleDay.format(simpleDB.parse(dateAux)),
            simpleMonth.format(simpleDB.parse(dateAux)).capitalize(),
            simpleYear.format(simpleDB.parse(dateAux))
          )
          viewHolder.lblEnter.text = history[position].timeStart.substring(0, 5)
          viewHolder.lblExit.text = history[position].timeEnd.substring(0, 5)
        }
      }

      recyHistory.adapter = mAdapterHistorico
    }
  }

  private fun doCheck() {
    buildApiClient(context!!)?.postClock(0.0, 0.0)?.enqueue(object : Callback<ResponseDto<String>> {
      override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
        if (!isAdded) return
        // On code 0 the list is reloaded from the server. Any other result flips the button back,
        // codes 17 and 18 with a toast.
        when (response.body()?.code) {
          0 -> {
            getClockIn()
          }
          17 -> {
            showFailToast("Error al grabar entrada", context!!)
          }
          18 -> {
            showFailToast("Error al grabar salida", context!!)
          }
        }
        // A missing body yields a null code, which also differs from 0 and reverts the button.
        if (response.body()?.code != 0) revertButton()
      }

      override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
        if (!isAdded) return
        showFailToast(getString(R.string.error_server), context!!)
        revertButton()
      }
    })
  }

  /**
   * Applies the opposite of the current label and so undoes the click listener's flip. If the
   * label shows the entry prompt, the button turns yellow with the exit prompt and 00h 00m;
   * otherwise it returns to green with the entry prompt.
   */
  private fun revertButton() {
    if (lblCheck.text.toString() == getString(R.string.grabar_entrada)) {
      clCheck.background.setTint(resources.getColor(R.color.yellowAdd))
      lblCheck.text = String.format(getString(R.string.grabar_salida), "00h 00m")
    } else {
      clCheck.background.setTint(resources.getColor(R.color.greenApp))
      lblCheck.text = getString(R.string.grabar_entrada)
    }
  }

  /**
   * Holds a row from item_today_check with its entry and exit labels; view is kept so the bind
   * code can attach a click listener.
   */
  class ViewHolderToday(val view: View) : RecyclerView.ViewHolder(view) {
    val lblEnter: TextView = view.findViewById(R.id.lblEnter)
    val lblExit = view.findViewById<TextView>(R.id.lblExit)
  }

  class ViewHolderHistory(val view: View) : RecyclerView.ViewHolder(view) {
    val lblDate: TextView = view.findViewById(R.id.lblDate)
    val lblEnter: TextView = view.findViewById(R.id.lblEnter)
    val lblExit = view.findViewById<TextView>(R.id.lblExit)
  }

  companion object {
    fun newInstance(): RegistryFragment {
      return RegistryFragment()
    }
  }
}
