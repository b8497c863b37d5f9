package com.rennebex.netbox;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import standin.box.NetBoxStandIn;

/**
 * The README's start: starts the box stand-in on 127.0.0.1, opens the activity that the manifest marks MAIN/LAUNCHER in Robolectric and
 * leaves a picture of its screen (target/start.png) and its visible texts (target/start.txt).
 * Run with: mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        NetBoxStandIn box = new NetBoxStandIn();
        box.start();
        // Limited to this app's package, so resolveActivity returns the app's own launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        // Runs the work the screen posted while starting, so the picture shows its settled state.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; the NATIVE graphics mode is what makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"));
             PrintWriter texts = new PrintWriter(new File("target/start.txt"), "UTF-8")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            printTexts(root, texts);
        } finally {
            box.stop();
        }
    }

    private static void printTexts(View view, PrintWriter out) {
        // A hidden view ends the walk for its whole subtree, so texts inside a GONE or INVISIBLE
        // container are left out; a parent's text prints before its children's, in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
