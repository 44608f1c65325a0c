package com.taldenix.labhour

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.taldenix.labhour.ui.activity.HomeActivity
import com.taldenix.labhour.ui.activity.MainActivity
import com.taldenix.labhour.utils.userLogged
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The API server replacement of stubs/, started afresh from its seed for each test, and the app pointed at it. */
object ApiStub {
    private var process: Process? = null
    val data = File("target/api-stub-test")

    fun start() {
        if (System.getProperty("labhour.baseUrl") == null) {
            System.setProperty("labhour.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/Api/")
        }
        data.deleteRecursively()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val port = URL(System.getProperty("labhour.baseUrl")).port.toString()
        process = ProcessBuilder(java, "-cp", "target/stub-server", "ApiServer", port, data.path).redirectErrorStream(true).start()
        val line = process!!.inputStream.bufferedReader().readLine()
        if (line?.startsWith("API server") != true) fail("API server replacement did not start: $line")
    }

    fun stop() {
        process?.destroyForcibly()?.waitFor()
    }

    /** Freezes (STOP) or thaws (CONT) the server: calls made meanwhile wait for their replies. */
    fun signal(name: String) {
        ProcessBuilder("kill", "-$name", process!!.pid().toString()).start().waitFor()
    }

    fun mails(): List<String> = File(data, "outbox").listFiles()!!.sortedBy { it.name }.map { it.readText() }

    /** A call made by someone else than the app under test (another device), answering the reply's body. */
    fun call(path: String, form: String = "", token: String = ""): String {
        val connection = URL(System.getProperty("labhour.baseUrl") + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("token", token)
        if (form.isNotEmpty()) {
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    fun token(email: String) =
        Regex("\"token\":\"(\\w+)\"").find(call("login", "email=$email&password=$PASSWORD_SHA1"))!!.groupValues[1]
}

const val COMPANY = "empresa@ribera.example"
const val WORKER = "luis@ribera.example"
const val NEW_WORKER = "ana@ribera.example"
const val PASSWORD = "secreto1"
const val PASSWORD_SHA1 = "40b690ef6de34077eb78904984b6a45faf1c7e18"

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startServer() {
        ApiStub.start()
        userLogged = null
        // The device's clock: Robolectric's starts in 1970.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
    }

    @After
    fun stopServer() = ApiStub.stop()

    /** Lets the app's Retrofit callbacks reach the main looper until the condition holds. */
    fun await(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out; last toast: ${toast()}")
    }

    /** Lets replies that show nothing reach the main looper. */
    fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun awaitToast(text: String) {
        await { toast() == text }
        ShadowToast.reset()
    }

    fun awaitStarted(activity: Activity): Intent {
        var intent: Intent? = null
        await { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    fun <T : View> Dialog.view(id: Int): T = findViewById(id)

    fun EditText.type(text: String) = setText(text)

    fun string(id: Int, vararg args: Any): String =
        org.robolectric.RuntimeEnvironment.getApplication().getString(id, *args)

    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Logs in through MainActivity's dialog as a user does; answers the activity that the login starts. */
    fun login(email: String, company: Boolean, password: String = PASSWORD): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view<View>(if (company) R.id.loginCompany else R.id.loginEmployee).performClick()
        dialog().view<EditText>(R.id.txtEmail).type(email)
        dialog().view<EditText>(R.id.txtPassword).type(password)
        dialog().view<View>(R.id.btnLogin).performClick()
        return awaitStarted(main)
    }

    fun home(email: String, company: Boolean): HomeActivity {
        val intent = login(email, company)
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        return start(intent)
    }

    /** Binds each row of a list through the app's own adapter, as the list shows them. */
    fun rows(list: RecyclerView): List<RecyclerView.ViewHolder> {
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { row -> adapter.bindViewHolder(row, it) } }
    }

    /** Binds a row that showed another position, as a list does with the rows it recycles. */
    fun rebind(list: RecyclerView, row: RecyclerView.ViewHolder, position: Int) = row.also { list.adapter!!.bindViewHolder(it, position) }

    /** Logs in, lets the clock-in section load, then (after [meanwhile]) opens another section from the menu. */
    fun open(email: String, company: Boolean, item: Int, meanwhile: () -> Unit = {}): HomeActivity {
        val home = home(email, company)
        await { home.view<View>(R.id.pbRegistry).visibility == View.GONE }
        meanwhile()
        home.go(item)
        return home
    }

    /** Opens a section from the menu. */
    fun HomeActivity.go(item: Int) {
        view<View>(R.id.imgMenu).performClick()
        view<View>(item).performClick()
        await { true }
    }
}
