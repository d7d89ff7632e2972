package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README: mvn -q test -Dtest=Start): the host's part only. Runs the launcher
 * screen in Robolectric, prints what it lists and draws its window into target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Dashboard launcher = Robolectric.setupActivity(Dashboard.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }

        View window = launcher.getWindow().getDecorView();
        // The window must be laid out by setupActivity; a zero width or height makes this throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist.
        FileOutputStream out = new FileOutputStream("target/launcher.png");
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
