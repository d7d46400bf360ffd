package com.galridex.reader.activity;

import androidx.appcompat.app.AppCompatActivity;

public class HomeScreenActivity extends AppCompatActivity {
    /** Set when the home screen is started anew after a login. */
    public static boolean mActivityRestartedFlag;
}
