/*
 * Launches AppActivity and finishes at once, so this entry leaves no screen of its own on the back
 * stack.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the game activity and closes itself.
 */
public class NativeLaunchActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, AppActivity.class));
        finish();
    }
}
