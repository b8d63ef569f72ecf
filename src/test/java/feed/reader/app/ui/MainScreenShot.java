/*
 * Renders the main screen as it looks after launch on an empty database, prints its title, drawer
 * rows and list rows to standard output, and writes a PNG of the window. The NATIVE graphics mode
 * makes Robolectric draw real pixels, so the bitmap holds the rendered views. The -Dshot system
 * property sets the output path.
 */
package feed.reader.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches OnlineActivity, waits for MainActivity, prints what the
 * screen shows and writes a PNG of it. Run with -Dtest=MainScreenShot; -Dshot=path sets the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenShot {

    @Test
    public void showMainScreen() throws Exception {
        MainScreenHarness.resetDatabase();
        MainActivity main = MainScreenHarness.launch();
        MainScreenHarness.entryList(main);

        StringBuilder out = new StringBuilder("\n== Main screen ==\n");
        out.append("Title: ").append(MainScreenHarness.title(main)).append('\n');
        out.append("Drawer:\n");
        for (String row : MainScreenHarness.drawerRows(main)) {
            out.append("  ").append(row).append('\n');
        }
        out.append("List:\n");
        for (String row : MainScreenHarness.listTitles(main)) {
            out.append("  ").append(row).append('\n');
        }

        View root = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of zero, so an unmeasured window still
        // yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without -Dshot the image goes to target/main-screen.png, resolved against the working
        // directory.
        File png = new File(System.getProperty("shot", "target/main-screen.png")).getAbsoluteFile();
        // The parent folders are created, because FileOutputStream fails if they are missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("PNG: ").append(png).append('\n');
        System.out.println(out);
        // Emptying the database afterwards keeps this run's rows out of later tests in the same
        // JVM.
        MainScreenHarness.resetDatabase();
    }
}
