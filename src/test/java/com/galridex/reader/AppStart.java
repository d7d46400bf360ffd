/*
 * Starts the app the way Android would: it resolves the manifest's launcher intent, builds that
 * activity, and waits until it starts another one. The test base runs the launcher's background
 * work inline and points ApiClient at the stub. The test then builds that next screen from its
 * intent and prints the organization alias and type, the screen's class name and every visible
 * text.
 */
package com.galridex.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: opens the launcher as Android would, with the API stand-in as the
 * API, then prints the screen that shows. Run by name: mvn -q test -Dtest=AppStart
 */
public class AppStart extends ReaderTestBase {
    @Test
    public void start() throws Exception {
        // Resolving the launcher from the package manager means the test follows whichever
        // activity the manifest marks as launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // peek leaves the intent queued; the next line removes it and keeps it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Building the screen from the same intent passes along any extras, such as GO_TO_TAB.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Organization: " + prefs.getOrgAlias() + " (" + prefs.getOrgType() + ")");
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead. Buttons and EditTexts are TextViews, so they
            // print here and are not walked as groups.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println("  [" + shown + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
