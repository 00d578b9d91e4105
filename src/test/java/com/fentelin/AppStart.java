/*
 * Robolectric test that drives the app's start the way Android would. It resolves the launcher
 * activity, then works through a queue of activity starts, creating each activity and collecting
 * the intents it fires. The screen is the latest activity that is not finishing, or the first one
 * started if every activity finishes. Its visible texts are printed and its decor view is drawn
 * into a PNG. The servers are started first so they are reachable when the first activity runs.
 */
package com.fentelin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): plays the host's part under Robolectric. It creates the
 * Application and the launcher activity from the manifest (with the stand-in servers on 127.0.0.1), creates each activity the app starts,
 * as Android would, then prints the activity on screen with its visible texts and writes a PNG of
 * the screen to target/screen.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestData.startServers();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // These are the launcher entries this package declares; get(0) throws when there are none.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setComponent(new ComponentName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name));
        Activity top = null;
        java.util.ArrayDeque<Intent> started = new java.util.ArrayDeque<>();
        started.add(launch);
        // The cap of 20 ends the walk if activities keep starting one another.
        for (int i = 0; !started.isEmpty() && i < 20; i++) {
            Intent next = started.poll();
            // An intent with no component asks another app to handle it, so it is only logged.
            if (next.getComponent() == null) {
                System.out.println("asks the system for: " + next);
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible; idling the paused main
            // looper then runs the work the activity posted.
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("started: " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
            // A finishing activity, such as one that forwards and closes, becomes the screen only
            // while no other has been chosen.
            if (!activity.isFinishing() || top == null) {
                top = activity;
            }
            // Drains every start the shadow application recorded and queues them in the order they
            // happened.
            for (Intent more; (more = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(more);
            }
        }
        System.out.println("on screen: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        View root = top.getWindow().getDecorView();
        printTexts(root);
        File out = new File(System.getProperty("user.dir"), "target/screen.png");
        out.getParentFile().mkdirs();
        // Before layout the decor view may measure 0, so 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out);
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
