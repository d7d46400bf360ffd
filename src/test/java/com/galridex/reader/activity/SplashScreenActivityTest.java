/*
 * Starts the launcher activity and checks where it goes next. When signed out, it fetches the
 * organization, saves its alias and opens login. When signed in, it opens home and passes on the
 * GO_TO_TAB extra.
 */
package com.galridex.reader.activity;

import android.content.Intent;

import com.galridex.reader.ReaderTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SplashScreenActivityTest extends ReaderTestBase {

    private Intent start(String goToTab) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        // The launch intent is first checked to point at this activity, then given GO_TO_TAB.
        // Idling lets the posted start-up work and the API answer run before the next started
        // activity is read.
        Robolectric.buildActivity(SplashScreenActivity.class, launcher.putExtra("GO_TO_TAB", goToTab)).setup();
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loggedOutStartSavesOrganizationAndOpensLogin() {
        Intent next = start(null);
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", prefs.getOrgAlias());
        assertEquals("organization", api.received.get(0).path);
    }

    @Test
    public void loggedInStartOpensHomeWithTab() {
        signIn("{}");
        Intent next = start("Discussions");
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Discussions", next.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void startWithoutAnswerKeepsSavedOrganization() throws Exception {
        saveOrganization("orgAlias", "saved");
        // With the server closed, the organization request fails; login still opens and the alias
        // saved earlier is kept.
        api.close();
        assertEquals(LoginScreenActivity.class.getName(), start(null).getComponent().getClassName());
        assertEquals("saved", prefs.getOrgAlias());
    }
}
