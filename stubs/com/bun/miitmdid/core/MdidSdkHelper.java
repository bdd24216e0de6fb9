/*
 * Stand-in for the OAID SDK (the real SDK and a device's id service cannot be had here). Like a
 * device without an id service, it reports no OAID until a test's own call gives the device one
 * with setDeviceOaid.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public final class MdidSdkHelper {
    private static final int INIT_ERROR_NOT_LOADED = 1008615;
    private static volatile String deviceOaid;

    private MdidSdkHelper() {
    }

    public static void setDeviceOaid(String value) {
        deviceOaid = value;
    }

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        if (!JLibrary.loaded) return INIT_ERROR_NOT_LOADED;
        final String oaid = deviceOaid;
        listener.OnSupport(oaid != null, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return oaid != null;
            }

            @Override
            public String getOAID() {
                return oaid == null ? "" : oaid;
            }
        });
        return 0;
    }
}
