/*
 * Checks that logout restarts the app through ProcessRestartActivity. That activity receives the
 * current pid, and the game activity finishes. After 240 ms of advanced time, the helper launches
 * PrivacyGateActivity in a fresh task and finishes itself. reset runs before each test.
 */
package com.cocos.game;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Process;

import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MainService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRestartTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void logoutRestartsAppThroughHelper() {
        AppActivity game = startGame();
        // The login screen must start first, before logout is triggered.
        nextStarted(PW_LoginActivity.class);
        PW_MainService.getInstance().logout();
        Intent restart = nextStarted(ProcessRestartActivity.class);
        assertEquals(Process.myPid(), restart.getIntExtra(ProcessRestartActivity.EXTRA_OLD_PID, -1));
        assertTrue(game.isFinishing());
        ProcessRestartActivity helper = Robolectric.buildActivity(ProcessRestartActivity.class, restart).setup().get();
        // The relaunch happens only after the helper's delay, so time is advanced before the
        // launch is expected.
        advance(Duration.ofMillis(240));
        Intent launch = nextStarted(PrivacyGateActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only the two task flags are masked, so other flags on the intent do not matter.
        assertEquals(flags, launch.getFlags() & flags);
        assertTrue(helper.isFinishing());
    }
}
