/*
 * Launch screen that animates the logo, a glow and three text views into place. It also fires a
 * request for the home data and discards the reply. After 2100 ms a main-thread handler opens
 * MainActivity with a fade and finishes the splash. onDestroy clears that handler, so a splash
 * that is destroyed early opens nothing.
 */
package com.rallera.schoolofart.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.net.Api;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /** Posts the hand-over to MainActivity; onDestroy cancels it, so leaving the splash opens nothing. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);

        View logo = findViewById(R.id.logo);
        View glow = findViewById(R.id.glow);
        View name = findViewById(R.id.name);
        View tag  = findViewById(R.id.tag);
        View foot = findViewById(R.id.foot);

        // Logo settles in with an overshoot.
        logo.setScaleX(0.4f); logo.setScaleY(0.4f);
        logo.setAlpha(0f); logo.setRotation(-25f);
        // Over 900 ms the logo scales from 0.4 to 1, fades in and unwinds its 25 degree tilt. The
        // overshoot tension of 1.3 carries it briefly past full size before it settles.
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).rotation(0f)
            .setDuration(900).setInterpolator(new OvershootInterpolator(1.3f)).start();

        // Soft glow breathes in behind it
        glow.setAlpha(0f); glow.setScaleX(0.6f); glow.setScaleY(0.6f);
        glow.animate().alpha(1f).scaleX(1.1f).scaleY(1.1f).setDuration(1400).start();

        // Type rises in after the logo lands
        for (View v : new View[]{name, tag, foot}) { v.setAlpha(0f); v.setTranslationY(40f); }
        // Start delays of 450, 650 and 900 ms make the name, tagline and footer rise 40 px in
        // turn. The footer ends at 1600 ms, before the 2100 ms hand-over.
        name.animate().alpha(1f).translationY(0f).setStartDelay(450).setDuration(600).start();
        tag.animate().alpha(1f).translationY(0f).setStartDelay(650).setDuration(600).start();
        foot.animate().alpha(1f).translationY(0f).setStartDelay(900).setDuration(700).start();

        // Request the home data in the background while the splash shows.
        Api.get("home", null, new Api.Callback() {
            @Override public void onSuccess(JSONObject data, boolean f) {}
            @Override public void onError(String m) {}
        });

        handler.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the splash from the back stack, so pressing Back in MainActivity
            // does not return here.
            finish();
        }, 2100);
    }

    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); }
}
