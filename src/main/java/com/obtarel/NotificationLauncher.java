/*
 * Handles a tap on a local notification built by NotificationAdapter.createNotification. It reads
 * the config, packageName and configPath extras from that intent, writes config to a fixed-name
 * file in the configPath directory, and then starts the launch activity of packageName.
 */
package com.obtarel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class NotificationLauncher extends Activity {

    private static final String TAG = "NotificationLauncher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets overwrite the saved file asset before firing up the main activity
        Intent intent = getIntent();
        String config = intent.getStringExtra("config");
        String packageName = intent.getStringExtra("packageName");
        String configPath = intent.getStringExtra("configPath");
        // The file is written before the launch intent is started.
        saveConfig(config, configPath);
        PackageManager packageManager = getPackageManager();

        // Here we need to create the intent that launches the main activity.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

        // Finally launch the main activity
        startActivity(launchIntent);
        super.onCreate(savedInstanceState);
    }

    private void saveConfig(String config, String configPath)
    {
        try {
            // If the file already exists, createNewFile leaves it alone, but FileOutputStream then
            // truncates it, so the file holds only the latest config.
            File file = new File(configPath, "com.obtarel.localnotifications.config");
            file.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(config.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }
}
