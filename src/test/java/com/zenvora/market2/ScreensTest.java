/*
 * Walks every activity the package manager lists for the app, launches each through Robolectric
 * with one shared set of extras, and then sends a back key to leave it. Any throwable is unwrapped
 * to its innermost cause. Only class, reflection, linkage, inflation and missing-resource failures
 * are collected, and the test fails listing all of them. Any other error a screen throws, such as
 * one from needing a login, is ignored here.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen the manifest declares opens without failing for want of a class, layout, view type or resource.
 * (Screens that need a login or extras of their own are opened by their job's test.)
 */
public class ScreensTest extends ServerTest {

    @Test
    public void everyScreenOpens() throws Exception {
        List<String> failed = new ArrayList<>();
        for (android.content.pm.ActivityInfo a : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.zenvora.market2", android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            // One intent carries the extras several screens read (ids, a title and an article
            // URL), so those screens get past onCreate.
            Intent intent = new Intent().putExtra("id", "1").putExtra("actid", "1").putExtra("qid", "1")
                    .putExtra("title", "t").putExtra("url", "http://api.market.example/index.php?tp=andv4/article&op=glDetail&aid=1");
            try {
                Class<? extends Activity> c = Class.forName(a.name).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(c, intent.setClassName(RuntimeEnvironment.getApplication(), a.name)).setup().get();
                await(() -> true);
                screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // leaves it, as a user does
            } catch (Throwable e) {
                // Follows getCause to the innermost throwable, because wrapping exceptions hide
                // which class, view or resource was missing.
                Throwable root = e;
                while (root.getCause() != null) {
                    root = root.getCause();
                }
                // Only these kinds mean something the screen needs is missing; any other failure
                // is left to that screen's own test.
                if (root instanceof ClassCastException || root instanceof ReflectiveOperationException
                        || root instanceof LinkageError || root instanceof android.view.InflateException
                        || root instanceof android.content.res.Resources.NotFoundException) {
                    failed.add(a.name + ": " + root);
                }
            }
        }
        // The message puts each failing screen on its own line, so a single run reports all of
        // them instead of stopping at the first.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
