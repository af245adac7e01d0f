/*
 * Runs the remote commands that a PC writes into a command file, and checks the daily log files,
 * all through the polling that MainActivity runs on its looper. Each check writes one command,
 * moves the looper clock forward by one poll, and then reads the feedback file, the su output,
 * started intents, preferences or views. A single test can change the poll delay, the command file
 * name and the folder it lives in. After those changes, commandFile and the delays given to
 * command() are updated to match.
 */
package com.dorverix.eswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Commands the PC writes into the command file, and the daily log, through MainActivity's polling */
public class RemoteCommandTest extends Device {

    /**
     * Not final, because a test that renames or moves the command file points this at the new
     * place.
     */
    File commandFile = new File(FOLDER, "communication.txt");

    /** Writes one command line, lets one poll of delay ms run it, and returns the feedback */
    String command(String line, long delay) throws Exception {
        // Overwrites the whole file, so only the commands in this line are there for the next
        // poll.
        Files.write(commandFile.toPath(), line.getBytes());
        // Moves the su offset forward so su() returns only output from this command.
        suStart = SU_LOG.length();
        idle(delay);
        // The feedback is still read from FOLDER, even after a command moves the command file
        // somewhere else.
        return feedback();
    }

    String command(String line) throws Exception {
        // 10000 ms covers at least one poll at the starting interval.
        return command(line, 10000);
    }

    String commandFileText() throws Exception {
        return new String(Files.readAllBytes(commandFile.toPath()));
    }

    @Test
    public void command110RunsDeviceActionsAndEmptiesQuotes() throws Exception {
        install("dorverix.ebox");
        start();
        unlock("4862");
        // Each entry is a command digit and the su line it has to produce.
        String[][] suCommands = {{"1", "reboot"}, {"2", "echo 0 > /sys/class/amhdmitx/amhdmitx0/phy"},
                {"3", "echo 1 > /sys/class/amhdmitx/amhdmitx0/phy"}, {"5", "wm overscan 0,-50,0,-90"},
                {"6", "wm overscan 0,0,0,0"}};
        for (String[] c : suCommands) {
            assertTrue(command("#110# \"" + c[0] + "\"").contains("command " + c[0] + " :"));
            assertTrue(c[0], su().contains(c[1] + "\n"));
            // After running, the command keeps its line in the file but with empty quotes, so the
            // next poll does not run it again.
            assertEquals("#110# \"\"", commandFileText());
        }
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        // Commands 4 and 7 both launch the Ebox package.
        for (String code : new String[] {"4", "7"}) {
            assertTrue(command("#110# \"" + code + "\"").contains("command " + code + " : launch Ebox"));
            assertEquals("dorverix.ebox", started().getPackage());
        }

        // several lines: each command runs, a line without quotes is passed over, the others stay
        assertTrue(command("PC notes\n#110# 2\n#110# \"2\"\n#110# \"3\"").contains("command 3 :"));
        assertTrue(su().contains("echo 0 > /sys/class/amhdmitx/amhdmitx0/phy\necho 1 > /sys/class/amhdmitx/amhdmitx0/phy\n"));
        assertEquals("PC notes\n#110# 2\n#110# \"\"\n#110# \"\"", commandFileText());
    }

    @Test
    public void command111InstallsApkThroughSu() throws Exception {
        start();
        command("#111# \"/sdcard/WePub/new app.apk\"");
        // The path goes to pm install inside single quotes, so the space in the file name
        // survives.
        assertTrue(su().contains("pm install -r '/sdcard/WePub/new app.apk'\n"));
    }

    @Test
    public void settingCommandsTakeEffect() throws Exception {
        install("com.example.other");
        start();
        // Command 112 sets the package that command 110 "4" launches afterwards.
        assertTrue(command("#112# \"com.example.other\"").endsWith("com.example.other"));
        command("#110# \"4\"");
        assertEquals("com.example.other", started().getPackage());

        // 115 and 116 set the two unlock codes: "2222" then shows the settings row and "1111" the
        // wifi row.
        assertTrue(command("#115# \"1111\"").contains("secretCode"));
        assertTrue(command("#116# \"2222\"").contains("superSecretCode"));
        // After 118 "3000" and 117 "2000", a 3000 ms idle is enough for the countdown launch, and
        // 2000 ms is enough for a poll, so the later commands use 2000.
        assertTrue(command("#118# \"3000\"").endsWith("3000"));
        assertTrue(command("#117# \"2000\"").endsWith("2000"));
        command("#110# \"3\"");
        unlock("2222");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
        controller.pause().stop().restart().resume();
        unlock("1111");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiSettings).getVisibility());

        controller.pause().stop().restart().resume();
        unlock("4862");
        idle(3000);
        assertEquals("com.example.other", started().getPackage());

        // Command 113 renames the command file inside FOLDER, so the next command is written to
        // orders.txt.
        assertTrue(command("#113# \"orders.txt\"", 2000).endsWith("orders.txt"));
        commandFile = new File(FOLDER, "orders.txt");
        assertTrue(command("#110# \"3\"", 2000).contains("screenOn"));

        File pcFolder = Files.createTempDirectory("pc").toFile();
        // Command 114 moves the command folder to the temporary directory, trailing slash
        // included; the next command uses a 4000 ms delay to reach a poll.
        assertTrue(command("#114# \"" + pcFolder + "/\"", 2000).endsWith(pcFolder + "/"));
        commandFile = new File(pcFolder, "orders.txt");
        assertTrue(command("#110# \"2\"", 4000).contains("screenOff"));
    }

    @Test
    public void command119LaunchesInstalledPackageOrReportsMissingOne() throws Exception {
        install("com.example.other");
        start();
        unlock("4862");
        command("#119# \"com.example.other\"");
        assertEquals("com.example.other", started().getPackage());
        // A package that is not installed is reported in the feedback, and nothing is launched.
        assertTrue(command("#119# \"com.example.missing\"").startsWith("Tried to launch an inexistant application"));
    }

    @Test
    public void command120SetsDateWithQuotedParts() throws Exception {
        start();
        command("#120# \"2021-03-04 05:06\"");
        // The date and the time go to su as two separately quoted words.
        assertTrue(su().contains("date '2021-03-04' '05:06'\n"));
    }

    @Test
    public void commands121And122HideThenShowRow() throws Exception {
        start();
        // Command 121 with row number 2 hides the reboot row from the next unlock, while the other
        // rows still show.
        assertTrue(command("#121# \"2\"").contains("disable reboot"));
        unlock("4862");
        assertEquals(View.GONE, activity.findViewById(R.id.reboot).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sleepMode).getVisibility());

        controller.pause().stop().restart().resume();
        // Command 122 with the same number shows the row again.
        assertTrue(command("#122# \"2\"").contains("command 2 : enable reboot"));
        unlock("4862");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reboot).getVisibility());
    }

    @Test
    public void command123SetsWallpaperOrBackToNone() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(FOLDER, "wp.png"))) {
            // A real 4 by 4 PNG file, so the app can decode it into a bitmap.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        assertTrue(command("#123# \"wp.png\"").endsWith("wp.png"));
        // A new activity applies the stored wallpaper when it is created, so its main view has a
        // bitmap background.
        start();
        assertTrue(((View) activity.findViewById(R.id.MainView)).getBackground() instanceof BitmapDrawable);

        // A blank value inside the quotes stores an empty wallpaper path, which means no
        // wallpaper.
        assertTrue(command("#123# \" \"").contains("back to original"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.wallpaper_path), null));
    }

    @Test
    public void dailyLogKeepsThirtyFilesDroppingOldest() throws Exception {
        // Thirty older log files are already present before the app starts.
        for (int day = 1; day <= 30; day++) {
            new File(FOLDER, String.format("LogFile_2020_01_%02d.txt", day)).createNewFile();
        }
        start();
        String today = "LogFile_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt";
        // Today's file is named with the yyyy_MM_dd pattern and receives a log message when the
        // app starts.
        assertTrue(new String(Files.readAllBytes(new File(FOLDER, today).toPath())).contains("Log Message : "));
        assertFalse(new File(FOLDER, "LogFile_2020_01_01.txt").exists());
        // The oldest file is deleted to make room for today's, so the count stays at 30.
        assertEquals(30, FOLDER.list((dir, name) -> name.startsWith("LogFile_")).length);
    }
}
