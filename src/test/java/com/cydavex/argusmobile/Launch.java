package com.cydavex.argusmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Dtest=Launch): starts the stand-in server on localhost, then the
 * app as its host would on a fresh install, prints what the first screen shows and saves a
 * screenshot to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: token URL " + tokenUrl() + ", database " + DATABASE
                + ", user " + USER + ", password " + PASSWORD);
        // The host's media player: plays any sound the app hands it (the scan chime).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        launch();
        System.out.println("Screen:\n" + screenText());
        System.out.println("Dialog:\n" + dialogText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
