package com.dalmevik.android.vampirediaries.screens;

import android.content.Intent;
import android.os.Bundle;

import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.SplashFragment;

/**
 * The launcher: shows the splash while the app prepares, then opens the main screen.
 */
public class SplashActivity extends BaseActivity implements SplashFragment.OnFinishListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TVDApp.getInstance().isPrepared()) {
            TVDApp.getInstance().prepareAsync();
        }
        // A recreated fragment has lost its listener, so it is set again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SplashFragment.newInstance(this))
                    .commit();
        } else {
            ((SplashFragment) getSupportFragmentManager().findFragmentById(android.R.id.content))
                    .setOnFinishListener(this);
        }
    }

    @Override
    public void onSplashFinish(SplashFragment splashFragment) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onNoConnection(SplashFragment splashFragment) {
        finish();
    }
}
