package com.dorverix.eswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

import java.nio.file.Files;

/** Jobs 1 to 8 and 11, each run from MainActivity as the launcher starts it */
public class MainActivityTest extends Device {

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void assertCodeScreen() {
        assertEquals(View.VISIBLE, visibility(R.id.secretCode));
        assertEquals(View.VISIBLE, visibility(R.id.validSecretCode));
        for (int row : new int[] {R.id.eboxLauncher, R.id.reboot, R.id.sleepMode, R.id.wifiSettings, R.id.settings}) {
            assertEquals(View.GONE, visibility(row));
        }
    }

    @Test
    public void startShowsFullScreenCodeScreenAndListsApps() throws Exception {
        install("dorverix.ebox");
        start();
        assertCodeScreen();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        String packages = new String(Files.readAllBytes(FOLDER.toPath().resolve("packages_list.txt")));
        assertTrue(packages, packages.contains("com.dorverix.eswitch/.MainActivity"));
        assertTrue(packages, packages.contains("dorverix.ebox/.MainActivity"));
        assertTrue(su().contains("wm overscan 0,-50,0,-90\n"));
    }
}
