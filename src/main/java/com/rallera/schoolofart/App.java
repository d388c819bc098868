package com.rallera.schoolofart;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.rallera.schoolofart.net.Api;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Always use the light theme, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Runs once per process, before any activity is created.
        Api.init(this);
    }
}
