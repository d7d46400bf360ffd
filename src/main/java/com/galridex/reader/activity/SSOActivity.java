/*
 * An empty screen class: AppCompatActivity with no members of its own.
 */
package com.galridex.reader.activity;

import androidx.appcompat.app.AppCompatActivity;

public class SSOActivity extends AppCompatActivity {
}
