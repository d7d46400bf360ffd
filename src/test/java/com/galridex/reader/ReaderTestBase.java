package com.galridex.reader;

import android.app.Application;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stubs.ReaderApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the reader API stand-in, its AsyncTasks on the calling
 * thread so that each step is done when the looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
    protected ReaderApiStub api;
    protected Application app;
    protected SessionUtility prefs;

    @Before
    public void startApi() throws Exception {
        api = new ReaderApiStub();
        System.setProperty(ApiClient.BASE_URL_PROPERTY, api.baseUrl());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = SessionUtility.getInstance(app);
    }

    @After
    public void stopApi() {
        api.close();
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }

    /** Saves the stand-in's organization settings as the app's, with the given key, value pairs changed. */
    protected void saveOrganization(Object... changes) throws Exception {
        JSONObject organization = new JSONObject(ApiClient.doGetRequest("organization", new HashMap<>()).getResponse());
        for (int i = 0; i < changes.length; i += 2) {
            organization.put((String) changes[i], changes[i + 1]);
        }
        prefs.saveOrganizationInfo(organization.toString());
    }

    protected void signIn(String userJson) {
        prefs.createLoginSession("demo-reader@example.com", "secret1", "", "", "u1", "token-u1");
        prefs.saveUserInPrefs(userJson);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
        }
    }
}
