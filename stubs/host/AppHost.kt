// Stand-in for the Android device that hosts the app: Robolectric plays it. Starts the Humanitics
// stand-in, launches the app from its manifest (BritelixApp, then MainActivity), prints the
// screen's visible texts and writes target/screen.png. Run: mvn -B -q test -Dtest=AppHost
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.britelix.gate.MainActivity
import humanitics.HumaniticsStub
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp-mdpi")
class AppHost {
    @Test
    fun start() {
        val port = System.getProperty("humanitics.url").substringAfterLast(':').toInt()
        val cloud = HumaniticsStub.start(port, Path.of("stubs/server/humanitics/users.tsv"))
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            println("=== ${activity.title}")
            printTexts(activity.window.decorView)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== screen written to target/screen.png")
        } finally {
            cloud.stop()
        }
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView) (v.text.ifEmpty { v.hint ?: "" }).takeIf { it.isNotBlank() }?.let { println(it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
