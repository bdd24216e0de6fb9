package com.cocos.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the PackageInstaller session result and hands it to the updater. */
public final class ApkInstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NativeApkUpdater.receiveInstallResult(context.getApplicationContext(), intent);
    }
}
