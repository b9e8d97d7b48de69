/*
 * Activity that adds nothing beyond BaseActivity's destroyed flag and debug tag, and sets no
 * layout.
 */
package com.dalmevik.android.vampirediaries.screens;

import android.os.Bundle;

public class ShareViaFacebookActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
