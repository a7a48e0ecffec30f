/*
 * Starts the app's launcher activity under Robolectric and prints its visible view tree. start
 * resolves the launch intent, builds and sets up that activity, then drains the main looper so
 * posted work runs before anything is printed. print walks the decor view depth first, adding two
 * spaces of indent per level, and writes each view's class name, resource entry name, any TextView
 * text and its laid-out size.
 */
package com.altetra.spotz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host run (scripts/start.sh): Android's part, done by Robolectric. It starts
 * the application, then the activity that the manifest's launcher intent resolves to, and prints
 * the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the resolved intent, so whichever activity the manifest marks
        // as launcher is the one started; a class that is not an Activity throws here in
        // asSubclass.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Work posted during setup, such as fragment commits, would otherwise be missing from the
        // printed tree.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree, even if its
        // children are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no positive id print an empty name, and safeName also returns an empty name
        // when the id has no resource entry.
        String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                + " [" + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
