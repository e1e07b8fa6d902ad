/*
 * Lays out the home screen at 360 by 640 dp, xhdpi, with native graphics, and idles three seconds
 * so loaded content can draw. It then draws the decor view into a bitmap and writes it to target
 * as a PNG.
 */
package com.calridex.agrisong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app from its launcher activity against the backend stand-in and saves its first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        HomeActivity home = startHome();
        idleFor(3000);
        View root = home.getWindow().getDecorView();
        // At xhdpi's density factor of two, a full-screen window gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen saved to target/start-screen.png");
    }
}
