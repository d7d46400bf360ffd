package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import java.util.HashMap;

/**
 * The launcher: loads the organization's settings from the API and saves them, then opens the
 * login screen when logged out, else the home screen, handing GO_TO_TAB on. With no answer it
 * moves on with the settings saved before.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LoadOrganizationTask().execute();
    }

    private class LoadOrganizationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ServiceResponse response = ApiClient.doGetRequest("organization", new HashMap<>());
                if (response.getStatusCode() == 200) {
                    SessionUtility.getInstance(SplashScreenActivity.this).saveOrganizationInfo(response.getResponse());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            boolean loggedIn = SessionUtility.getInstance(SplashScreenActivity.this).isLoggedIn();
            Intent intent = new Intent(SplashScreenActivity.this, loggedIn ? HomeScreenActivity.class : LoginScreenActivity.class);
            intent.putExtra("GO_TO_TAB", getIntent().getStringExtra("GO_TO_TAB"));
            startActivity(intent);
            finish();
        }
    }
}
