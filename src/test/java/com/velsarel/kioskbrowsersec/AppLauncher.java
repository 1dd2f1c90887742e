/*
 * Resolves the app's launcher activity from the package manager and starts it through
 * Robolectric's full lifecycle. It then prints the visible text and clickable views depth-first
 * and asserts the activity reached RESUMED.
 */
package com.velsarel.kioskbrowsersec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app in its host, Robolectric, as a launcher does, and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match; with none, get(0) throws and the test fails.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The launch intent names the resolved class, so the activity receives the intent a
        // launcher would send.
        launch.setClassName(app, launcher.activityInfo.name);
        // setup() drives create, start and resume and makes the window visible, so views get
        // on-screen rectangles.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        System.out.println("Started " + launcher.activityInfo.name + ", the screen shows:");
        print(activity.getWindow().getDecorView());
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }

    private static void print(View view) {
        // Returning here skips the whole subtree of a hidden or off-screen view.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Text views with text print it, marked [button] when clickable; other clickable views
        // print their id's resource name, and clickable views without an id print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "  [button] " : "  ") + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println("  [button] " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
