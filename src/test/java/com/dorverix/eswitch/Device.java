/*
 * Prepares a device-like setting around MainActivity under Robolectric, as a base that test
 * classes extend. Before each test it empties the shared folder, grants storage permissions and
 * records how long the su log already is. Tests then call install() to register launchable
 * packages, start() to create the activity, type() or unlock() to enter codes, and idle() to move
 * the main looper clock forward. They check results through feedback(), started() and su(), which
 * reads only what su received after the recorded offset.
 */
package com.dorverix.eswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

/** The device's part around the app: its folder, installed apps, su log, looper and started activities */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    /**
     * Folder the app shares with the tests: they read communicationFeedBack.txt and
     * packages_list.txt from it, and it is emptied before each test.
     */
    static final File FOLDER = new File("/sdcard/WePub/");
    /**
     * The SU_LOG environment variable chooses the file, with /tmp/su.log as the fallback.
     */
    static final File SU_LOG = new File(System.getenv().getOrDefault("SU_LOG", "/tmp/su.log"));

    /**
     * Offset into SU_LOG where this test's su output begins; subclasses move it forward so that
     * su() returns only newer output.
     */
    long suStart;
    /**
     * Replaced on every start(), so the lifecycle calls and view lookups always act on the newest
     * activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void emptyFolder() {
        // Creating the folder first matters: listFiles() returns null for a missing folder, and
        // the loop would then throw.
        FOLDER.mkdirs();
        for (File f : FOLDER.listFiles()) {
            f.delete();
        }
        // Taken after the folder is emptied, so output from earlier tests is left out of su().
        suStart = SU_LOG.length();
        // storage access, granted once on the box
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers a package with a launcher activity, as an installed app is on the device */
    static void install(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        // The launcher activity is named after the package, so install("dorverix.ebox") gives
        // dorverix.ebox/.MainActivity.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        // A MAIN plus LAUNCHER filter lets a query for launchable apps find this component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    void start() {
        // setup() takes the new activity through create, start and resume, so its first screen and
        // any start-up work have run when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void type(String code) {
        ((EditText) activity.findViewById(R.id.secretCode)).setText(code);
    }

    void unlock(String code) {
        type(code);
        // Pressing the validate button sends the typed code the same way a tap on screen would.
        activity.findViewById(R.id.validSecretCode).performClick();
    }

    static String feedback() throws Exception {
        // Throws if the app has not written the feedback file yet.
        return new String(Files.readAllBytes(FOLDER.toPath().resolve("communicationFeedBack.txt")));
    }

    static void idle(long ms) {
        // Moves the paused main looper clock forward by ms and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent started() {
        // Each call takes one started intent off the queue and returns null once the queue is
        // empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What reached su since the test began, once the su processes have written it */
    String su() throws Exception {
        long size;
        // su processes write to the log after the activity code returns, so this waits until the
        // length stays the same across a 300 ms sleep.
        do {
            size = SU_LOG.length();
            Thread.sleep(300);
        } while (SU_LOG.length() != size);
        try (RandomAccessFile log = new RandomAccessFile(SU_LOG, "r")) {
            // Only the bytes between suStart and the settled length are read; output written after
            // the wait ended is not included.
            byte[] bytes = new byte[(int) (size - suStart)];
            log.seek(suStart);
            log.readFully(bytes);
            return new String(bytes);
        }
    }
}
