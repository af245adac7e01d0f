/*
 * Checks, end to end through MainActivity, the code screen and full-screen window, the package
 * list and su commands at start, the countdown launch, which rows each code reveals, and each
 * unlocked button's action. It also checks relocking when the app returns from another screen, the
 * device admin declaration, and the per-model screen setup. Each test builds the activity with
 * start() and inspects views, started intents, preferences and su output. Some tests call start()
 * again partway through, so the later checks run against a fresh activity that reads preferences
 * changed earlier in the same test.
 */
package com.dorverix.eswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorverix.eswitch.receiver.AdminReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.nio.file.Files;

/** The code screen, its countdown, the unlocked buttons, the device admin and the screen mode per model, each run from MainActivity as the launcher starts it */
public class MainActivityTest extends Device {

    /**
     * The order here sets the digit each row gets in rowsShown(): launcher 1, reboot 2, sleep 3,
     * wifi settings 4, settings 5.
     */
    static final int[] ROWS = {R.id.eboxLauncher, R.id.reboot, R.id.sleepMode, R.id.wifiSettings, R.id.settings};

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The locked state: the code field and its button are visible and every row in ROWS is GONE.
     */
    void assertCodeScreen() {
        assertEquals(View.VISIBLE, visibility(R.id.secretCode));
        assertEquals(View.VISIBLE, visibility(R.id.validSecretCode));
        for (int row : ROWS) {
            assertEquals(View.GONE, visibility(row));
        }
    }

    /** The rows shown, as 1 to 5 in the order launcher, reboot, sleep, wifi settings, settings */
    String rowsShown() {
        String shown = "";
        for (int i = 0; i < ROWS.length; i++) {
            // A visible row adds its 1-based position, so rows 1, 2, 3 and 5 shown give "1235".
            shown += visibility(ROWS[i]) == View.VISIBLE ? i + 1 : "";
        }
        return shown;
    }

    static void drainStarted() {
        // Discards every intent queued so far, so the next started() returns the one the following
        // action produces.
        while (started() != null) { }
    }

    @Test
    public void startShowsFullScreenCodeScreenAndListsApps() throws Exception {
        install("dorverix.ebox");
        start();
        assertCodeScreen();
        assertFalse(activity.getSupportActionBar().isShowing());
        // The FLAG_FULLSCREEN bit has to be set on the window attributes.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The activity writes this list while it starts; it holds the app's own launcher component
        // and the one install() added.
        String packages = new String(Files.readAllBytes(FOLDER.toPath().resolve("packages_list.txt")));
        assertTrue(packages, packages.contains("com.dorverix.eswitch/.MainActivity"));
        assertTrue(packages, packages.contains("dorverix.ebox/.MainActivity"));
        // The start-up su output includes this overscan command.
        assertTrue(su().contains("wm overscan 0,-50,0,-90\n"));
    }

    @Test
    public void idleLaunchesEboxAfterCountdown() {
        install("dorverix.ebox");
        long created = SystemClock.uptimeMillis();
        start();
        // Counts from the moment before start(), so the time setup took is included and the looper
        // reaches exactly 14999 ms after creation; nothing has launched yet, and the next 100 ms
        // cross 15000 and launch.
        idle(created + 14999 - SystemClock.uptimeMillis());
        assertNull(started());
        idle(100);
        assertEquals("dorverix.ebox", started().getPackage());
    }

    @Test
    public void idleLaunchOfMissingAppIsReported() throws Exception {
        // No package is installed, so the countdown launch fails and the failure is written to the
        // feedback file.
        start();
        idle(15000);
        assertTrue(feedback().startsWith("Tried to launch an inexistant application"));
    }

    @Test
    public void codesUnlockTheirRows() {
        start();
        // "4862" reveals rows 1 to 4.
        unlock("4862");
        assertEquals("1234", rowsShown());

        start();
        type("17934862");
        // The Enter key on the code field submits the code just as the button does; "17934862"
        // reveals rows 1, 2, 3 and 5.
        activity.findViewById(R.id.secretCode).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("1235", rowsShown());

        // An empty string stored under the reboot_button key hides row 2 from the next activity,
        // so "4862" then gives "134".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(activity.getString(R.string.reboot_button), "").commit();
        start();
        unlock("4862");
        assertEquals("134", rowsShown());
    }

    @Test
    public void wrongOrEmptyCodeKeepsCodeScreenThenLaunches() {
        install("dorverix.ebox");
        // Both a wrong code and an empty one leave the code screen in place and do not stop the
        // 15000 ms launch.
        for (String code : new String[] {"1111", ""}) {
            start();
            unlock(code);
            assertCodeScreen();
            idle(15000);
            assertEquals("dorverix.ebox", started().getPackage());
        }
    }

    /** Records the reboot that Robolectric's DevicePolicyManager shadow leaves out */
    @Implements(DevicePolicyManager.class)
    public static class RebootRecorder extends ShadowDevicePolicyManager {
        /**
         * Static, so the test can read it after the activity's own DevicePolicyManager instance
         * has made the call.
         */
        static ComponentName rebooted;

        @Implementation
        protected void reboot(ComponentName admin) {
            rebooted = admin;
        }
    }

    @Test
    @Config(shadows = RebootRecorder.class)
    public void rebootGoesThroughSuOrDeviceOwner() throws Exception {
        start();
        unlock("4862");
        activity.findViewById(R.id.rebootButton).performClick();
        // With no device owner set, the reboot goes through su.
        assertTrue(su().contains("\nreboot\n"));

        // Moves the offset forward so the su() check below sees only output from the second click.
        suStart = SU_LOG.length();
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the app's AdminReceiver is device owner, the same button calls
        // DevicePolicyManager.reboot with that component and sends nothing to su.
        shadowOf(dpm).setDeviceOwner(AdminReceiver.getComponentName(activity));
        activity.findViewById(R.id.rebootButton).performClick();
        assertEquals(new ComponentName(activity, AdminReceiver.class), RebootRecorder.rebooted);
        assertFalse(su().contains("reboot"));
    }

    @Test
    public void sleepModeTurnsHdmiOffWhenRooted() throws Exception {
        start();
        unlock("4862");
        activity.findViewById(R.id.sleepModeButton).performClick();
        // On the default model, with root available, sleep mode writes 0 to this HDMI node through
        // su.
        assertTrue(su().contains("echo 0 > /sys/class/amhdmitx/amhdmitx0/phy\n"));
    }

    @Test
    public void sleepModeSetsScreenTimeoutOrAsksForPermission() {
        // On this model the sleep button takes the settings path instead of the HDMI write.
        ShadowBuild.setModel("ETZE01-rtr");
        start();
        unlock("4862");
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE));
        // With WRITE_SETTINGS refused, the click opens the screen that asks the user for that
        // permission.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Clears intents queued since start, so started() returns the intent from this click.
        drainStarted();
        activity.findViewById(R.id.sleepModeButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started().getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.findViewById(R.id.sleepModeButton).performClick();
        // Once the permission is allowed, the screen-off timeout becomes 1 and the keep-screen-on
        // flag is cleared.
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void launcherButtonStartsPackageReadAtLastPoll() {
        install("com.example.other");
        start();
        unlock("4862");
        // The preference changes after the activity was created, so the button only sees it once a
        // poll has read it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.e_box_package), "com.example.other").commit();
        // 10000 ms is enough for at least one poll to run and pick up the new package.
        idle(10000);
        drainStarted();
        activity.findViewById(R.id.eboxLauncherButton).performClick();
        assertEquals("com.example.other", started().getPackage());
    }

    @Test
    public void settingsButtonsResetOverscanOpenSettingsAndKeepRows() throws Exception {
        start();
        unlock("17934862");
        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        // The first return from the settings screen keeps rows 1, 2, 3 and 5; the second return
        // relocks.
        controller.pause().stop().restart().resume();
        assertEquals("1235", rowsShown());
        controller.pause().stop().restart().resume();
        assertCodeScreen();

        start();
        unlock("4862");
        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        // Returning from wifi settings keeps rows 1 to 4, and these buttons also reset overscan
        // through su.
        controller.pause().stop().restart().resume();
        assertEquals("1234", rowsShown());
        assertTrue(su().contains("wm overscan 0,0,0,0\n"));
    }

    @Test
    public void comingBackRelocks() {
        start();
        unlock("4862");
        // Coming back from pause and stop with no settings button pressed shows the code screen
        // again.
        controller.pause().stop().restart().resume();
        assertCodeScreen();
    }

    @Test
    public void adminReceiverIsDeclaredAsDeviceAdmin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, AdminReceiver.class), PackageManager.GET_META_DATA);
        // The manifest has to point the receiver's android.app.device_admin meta-data at
        // R.xml.device_admin, or the app cannot be made device owner.
        assertEquals(R.xml.device_admin, receiver.metaData.getInt("android.app.device_admin"));
    }

    @Test
    public void odroidN2GetsItsScreenMode() throws Exception {
        // On this model, start-up also denies TOAST_WINDOW through appops for android and for
        // com.dorverix.manager.
        ShadowBuild.setModel("ODROID-N2");
        start();
        String su = su();
        assertTrue(su.contains("wm overscan 0,-50,0,-90\n"));
        assertTrue(su.contains("appops set android TOAST_WINDOW deny\n"));
        assertTrue(su.contains("appops set com.dorverix.manager TOAST_WINDOW deny\n"));
    }
}
