/*
 * Checks the device ids in the SDK's initialize request: the OAID from MdidSdkHelper or, failing
 * that, from the applog_stats preferences once they hold one, and the udid taken from the Android
 * ID. The login screen starting marks that init has finished, so the first request can be read.
 */
package com.selvodex.pwsdk.service;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.selvodex.pwsdk.login.PW_LoginActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static Map<String, String> firstInitializeRequest() {
        nextStarted(PW_LoginActivity.class);
        return GameServerStandIn.initializeRequests().get(0);
    }

    @Test
    public void initializeSendsOaidFromSdkAndDeviceIds() {
        MdidSdkHelper.setDeviceOaid("oaid-sdk-1");
        startGame();
        Map<String, String> request = firstInitializeRequest();
        assertEquals("oaid-sdk-1", request.get("oaid"));
        // No IMEI is sent; the field is an empty string.
        assertEquals("", request.get("imei"));
        // The udid is the Android ID that reset() puts in place.
        assertEquals("5a1e0d3c2b4f6789", request.get("udid"));
    }

    @Test
    public void oaidFromApplogPreferencesIsSentOnceFound() {
        startGame();
        assertEquals("", firstInitializeRequest().get("oaid"));
        // commit writes at once; a later initialize request then carries the id read from the JSON
        // under Device_OAID_Success.
        app().getSharedPreferences("applog_stats", Context.MODE_PRIVATE).edit()
                .putString("Device_OAID_Success", "{\"id\":\"oaid-pref-2\"}").commit();
        waitFor("initialize with oaid", () -> GameServerStandIn.initializeRequests().stream()
                .anyMatch(r -> "oaid-pref-2".equals(r.get("oaid"))));
    }

    @Test
    public void knownFakeAndroidIdGivesRandomUuid() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        startGame();
        String udid = firstInitializeRequest().get("udid");
        // With this Android ID set, the udid is a random version-4 UUID instead.
        assertTrue(udid, udid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }
}
