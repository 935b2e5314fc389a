package com.zenvora.market2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvora.market2.ui.GuideActivity;
import com.zenvora.market2.ui.HomeActivity;
import com.zenvora.market2.ui.LogoActivity;
import com.zenvora.market2.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: does the host's part. Runs the app (App → LogoActivity → GuideActivity → MainActivity)
 * against the market server stand-in, opens the home tab as MainActivity's tab host would, prints the texts on
 * the screen and saves a picture of it in target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends ServerTest {

    @Test
    public void start() throws Exception {
        // The native runtime's first file decode sets up its class references with the JNIEnv of the thread that loaded it,
        // this one: run on the image loader's threads, that setup hangs or aborts the JVM. It runs here, once, first.
        File png = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 1×1 PNG written and read back is the smallest decode that does that setup.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, StartTest.next(logo)).setup().get();
        guide.findViewById(R.id.tv_enter).performClick();
        Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 20 rounds advance the looper clock 4 s in all, with about 1 s of real sleep so
        // background answers can be posted.
        for (int i = 0; i < 20; i++) { // lets the home requests come back and the banner settle
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        View root = home.getWindow().getDecorView();
        print(root);
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The picture goes next to the keystore named by stub.keystore, only the file name
        // swapped; without that property this throws.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("stub.keystore").replace("stub-server.p12", "home.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View v) {
        // Views that are not visible are skipped along with all their children, and empty texts
        // are not printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
