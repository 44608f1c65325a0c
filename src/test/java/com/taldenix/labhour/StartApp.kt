package com.taldenix.labhour

import android.graphics.Bitmap
import android.graphics.Canvas
import com.taldenix.labhour.ui.activity.MainActivity
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the API server replacement, launches the manifest's launcher activity
 * under Robolectric pointed at it, and leaves a picture of its screen in target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        await { true }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshots/${launcher.component!!.shortClassName.substringAfterLast('.')}.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launcher.component!!.className} against ${System.getProperty("labhour.baseUrl")}; screen: ${file.absolutePath}")
    }
}
