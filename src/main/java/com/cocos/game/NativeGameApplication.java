/*
 * Declares the application class with no behaviour beyond Android's default Application.
 */
package com.cocos.game;

import android.app.Application;

public class NativeGameApplication extends Application {
}
