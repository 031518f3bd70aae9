/*
 * Finds the launcher activity through the package manager rather than by class name, so it follows
 * whatever the manifest declares. It then runs that activity through the full lifecycle and drains
 * the main looper. Next it walks the decor view tree, printing the visible texts, and draws the
 * same tree into a bitmap saved as PNG. The qualifiers fix the screen at 640 by 360 dp, landscape,
 * xhdpi, and NATIVE graphics mode makes drawing produce real pixels.
 */
package com.gallatra.gentlewakeup;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -q test -Pstart): opens the launcher activity of the manifest the way a user
 * does (create, start, resume, visible) in Robolectric, prints the texts its screen shows and
 * writes a screenshot to target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to this application's package, so only its own launcher entry can
        // match.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible in that order; the launcher
        // intent is passed so the activity sees what a launcher would send.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Work the activity posted during startup runs now, so the printed texts and the
        // screenshot show the screen after it settled.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activityClass.getName() + ", its screen shows:");
        printTexts(root);
        // Math.max(1, ...) keeps createBitmap from rejecting a zero size when the decor view has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth first: an invisible or gone view is skipped with its whole subtree, even if its
     * children are marked visible, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
