/*
 * The start of Shop Admin here: Robolectric stands in for the Android device that hosts
 * AdminActivity, and the shop-server stand-in runs beside it. It opens the app, writes what the
 * screen shows to target/screen.png and prints that path. README: mvn -B -q test -Dtest=Start
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.meldavia.admin.AdminActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        System.setProperty("shop.host", ShopServer().url)
        val screen = Robolectric.buildActivity(AdminActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(png)
    }
}
