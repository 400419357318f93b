/*
 * Starts the media server on port 8090, builds and shows the Dashboard activity, and lays out its
 * window at 720 by 1280 pixels. It then prints the action bar title and each grid item's text, and
 * writes the drawn window to a PNG file. The server is stopped in finally even when a step fails.
 */
package com.ixlerel.dev6308.app609973;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixlerel.dev6308.app609973.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start example (README): the media server up, the launcher shown, its text printed and a screenshot written. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        MediaServer server = MediaServer.start(8090);
        try {
            Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
            View root = dashboard.getWindow().getDecorView();
            // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi, two pixels per
            // dp.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);

            System.out.println("Screen: " + dashboard.getSupportActionBar().getTitle());
            RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
            // A RecyclerView holds children only for items laid out, so items below the 1280 pixel
            // height are not printed.
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  item: " + ((TextView) grid.getChildAt(i)).getText());
            }

            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory of the test run.
            File png = new File("target/start-screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
