/*
 * Starts the stub server, launches MainActivity with a launcher intent at the size given in
 * @Config, and lets queued work run for about two seconds. It then draws the window's decor view
 * into a bitmap and writes it as a PNG. The stub server is stopped in finally, even when launching
 * or writing fails.
 */
package com.brariro.scangate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brariro.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts ScanGate as the launcher would, at phone size, and writes the screen to
 *  target/screens/main.png. Not part of the test run: mvn test -Dtest=Launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        StubServer stubs = StubServer.start();
        try {
            Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            // Each of the 100 rounds runs queued main-thread work and then pauses 20 ms so
            // background threads can post results, about 2 s in all.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; 411 × 891 dp at xxhdpi (3×) gives a
            // 1233 × 2673 px screen.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screens/main.png");
            // Creates target/screens first so the FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file.getAbsolutePath());
        } finally {
            stubs.stop();
        }
    }
}
