package com.talbelix.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host. Robolectric launches PreviewActivity with the extras that
 * its onCreate reads (screen, lang, dark, capture), signs a demo client in when one is named
 * (doing the browser's part against the stub portal that start.sh runs as its own process), opens
 * the screen, prints the texts it shows and saves a PNG of it. Not part of the test suite.
 */
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends PortalDriver {
    @BeforeClass public static void startPortal() {}

    @AfterClass public static void stopPortal() {}

    @Test public void start() throws Exception {
        String screen = System.getProperty("screen", ""), client = System.getProperty("client", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("lang", System.getProperty("lang", "en"))
                .putExtra("dark", !"false".equals(System.getProperty("dark"))).putExtra("capture", true);
        if (!screen.isEmpty()) intent.putExtra("screen", screen);
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        activity = controller.get();
        settle(() -> true);
        if (!client.isEmpty()) {
            signIn(client);
            if (!screen.isEmpty()) go(screen);
        }
        settle(() -> true);
        System.out.println(screenText());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("out", "");
        try (FileOutputStream file = new FileOutputStream(out.isEmpty() ? "target/screen.png" : out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
