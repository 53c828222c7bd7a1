/*
 * Starts whichever activity the manifest marks as launcher, under Robolectric with native graphics
 * at a 960x540 dp landscape size. It then draws that activity's window into a PNG and walks the
 * view tree depth-first, printing visible non-empty texts.
 */
package com.player.zaltv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * The start (README): runs the launcher activity that the manifest names, the way the host would,
 * saves a PNG of its screen to target/start/screen.png and prints the texts on it.
 * Not part of the default test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limited to this app's package so only its own launcher activity can match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the manifest declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the window visible, so the decor view is
        // laid out before its size is read.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; mkdirs creates target/start if
        // it is absent.
        File file = new File("target/start/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + ", screen saved to " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not visible ends the walk for its whole subtree, visible children
        // included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons are printed too, but only when their text is
        // non-empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
