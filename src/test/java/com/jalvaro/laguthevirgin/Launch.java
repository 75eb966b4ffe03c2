/*
 * Runs the app under Robolectric against the stub server and reports what its first screen shows.
 * It starts whatever activity the package's launch intent names and lays out its decor view at the
 * configured 411x731 dp size. It then prints the toolbar title, the track title and the text of
 * each row on screen, and draws the whole screen into target/screen.png. The server is stopped in
 * finally, so it is freed even when a step throws.
 */
package com.jalvaro.laguthevirgin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.AudioStubServer;

/**
 * The start command (see README): runs the app as Android would, in Robolectric, and shows what
 * its screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launch {
    @Test
    public void start() throws Exception {
        final AudioStubServer server = AndroidSystem.startServer();
        try {
            AndroidSystem.bindScreenServices();
            final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalvaro.laguthevirgin");
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            final Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            AndroidSystem.run();
            final View screen = activity.getWindow().getDecorView();
            // Measuring with EXACTLY at the window's own size and then laying out gives every
            // child its place, which the draw into a bitmap of that same size needs.
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            System.out.println("Track:   " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            final RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row is cast to TextView, so a row of any other view type fails here with a
                // ClassCastException.
                System.out.println("Row " + i + ":   " + ((TextView) list.getChildAt(i)).getText());
            }
            final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            final File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen:  " + png.getAbsolutePath());
        }
        finally {
            server.stop();
        }
    }
}
