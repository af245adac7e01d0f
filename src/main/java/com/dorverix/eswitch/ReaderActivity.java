/*
 * Runs text commands that a connected computer leaves in a file in the device's communication
 * folder, and marks each one as done. readCommandTxt reads the file line by line into the shared
 * line field and picks a branch by the line's #NNN# prefix. getCode then pulls the quoted value
 * into the shared code field, and the branch acts on it through Utility calls or by committing a
 * SharedPreferences entry. rewriteFile then empties the quotes of that line so the command is not
 * run again. Each step reports through appendLog, which keeps dated log files, and
 * communicationFeedback, which keeps only the latest message; both write files only when
 * Utility.isRooted reports a rooted device and otherwise go to Logcat. getCode and rewriteFile
 * read line as the loop left it, and rewriteFile is only reached after getCode has returned a
 * non-empty value.
 */
package com.dorverix.eswitch;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Extends MainActivity, but readCommandTxt does its work on the activity, window, editor and
 * context passed in as arguments.
 */
public class ReaderActivity extends MainActivity {
    /**
     * Request code handed to requestPermissions; the user's answer comes back to that activity's
     * permission callback under this number.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, although verifyStoragePermissions only
     * checks the write permission before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Field initializers run in order, so model is set before findCommmunicationPath uses it.
     * communicationPath is fixed once the object is built and is the folder prefix for the command
     * file and for wallpaper paths.
     */
    Utility util = new Utility();
    String model = util.getModel();
    String communicationPath = util.findCommmunicationPath(model);

    /**
     * Trimmed text of the command file line being handled. getCode and rewriteFile read it instead
     * of taking a parameter, and rewriteFile replaces it with the emptied form.
     */
    String line;
    /**
     * Quoted value of the current command. Each branch resets it to empty after handling, so a
     * value never carries over to the next line.
     */
    String code = "";
    /**
     * Latest feedback text. In the #121# to #123# error handlers the error is appended to it, so
     * the message set inside the try stays as a prefix.
     */
    String msg;
    int codeInt = 0;

    /**
     * Reader over the command file; opened at the start of each readCommandTxt call and closed
     * once the loop reaches the end of the file.
     */
    BufferedReader in;

    /**
     * Activity used for the permission check; replaced by the mainActivity argument at the start
     * of every readCommandTxt call.
     */
    Activity localActivity;

    public void setLocalActivity(Activity localActivity) {
        this.localActivity = localActivity;
    }

    /**
     * Makes one pass over the command file and handles its lines in file order, one branch per
     * line. Lines with no known prefix are ignored. Setting commands are committed through editor
     * with keys read from context resources. The window, layout, intent and model arguments go to
     * the Utility calls or to window flag changes.
     */
    public void readCommandTxt(SharedPreferences.Editor editor, String commandTxtName, DevicePolicyManager devicePolicyManager, ComponentName devAdminReceiver, Context context,
                               String packageName, Window window, ContentResolver contentResolver, Intent commLaunchIntent, RelativeLayout relativeLayout, Activity mainActivity, WindowManager.LayoutParams layoutParams, String modelNumber) {

        //TODO  Clean this method

        setLocalActivity(mainActivity);
        // requestPermissions does not wait for the user's answer, so reading starts right away
        // even when the permission is still being asked for.
        verifyStoragePermissions(localActivity);
        // The file name is joined to the folder with no separator, so the folder path must already
        // end with one; for example a folder ending in "/" plus "command.txt" gives that folder's
        // command.txt.
        String commandsFilePath = communicationPath + commandTxtName;
        try {
            in = new BufferedReader(new FileReader(commandsFilePath));

            // Each line is stored in the line field rather than a local variable, because getCode
            // and rewriteFile take their input from it.
            while ((line = in.readLine()) != null) {
                // only want to check the beginning of the line that ends with \" \"
                line = line.trim();

                // The prefix is matched on the trimmed line, so leading spaces are ignored, and
                // getCode takes the value from quotes anywhere after it. For example, the line
                // #110# "2" runs the screen-off branch.
                if (line.startsWith("#110#")) {
                    // command 110 : reboot, screen off/on, launch or fullScreen
                    code = getCode();
                    // An empty code means the line has fewer than two quote marks or nothing
                    // between them. A line already handled by rewriteFile looks like that, so it
                    // is skipped without being rewritten again.
                    if (!code.equals("")) {
                        // Sub-codes 1 to 7 are matched as exact strings, so " 1" with a leading
                        // space falls through to the not-found branch.
                        if (code.equals("1")) {
                            msg = "Read command #101# // command 1 : Reboot";
                            communicationFeedback(msg);
                            appendLog(msg);
                            util.reboot(devicePolicyManager, devAdminReceiver, context, packageName, modelNumber);
                        } else if (code.equals("2")) {
                            msg = "Read command #101# //  command 2 : screenOff";
                            appendLog(msg);
                            communicationFeedback(msg);
                            util.screenOff(context, window, contentResolver, modelNumber);
                        } else if (code.equals("3")) {
                            msg = "Read command #101# //  command 3 : screenOn";
                            communicationFeedback(msg);
                            appendLog(msg);
                            util.screenOn(context, layoutParams, modelNumber);
                        } else if (code.equals("4")) {
                            // Codes 4 and 7 make the same launchBox call, using the intent passed
                            // in by the caller.
                            msg = "Read command #101# //  command 4 : launch Ebox";
                            appendLog(msg);
                            communicationFeedback(msg);
                            util.launchBox(mainActivity, context, commLaunchIntent);
                        } else if (code.equals("5")) {
                            msg = "Read command #101# //  command 5 : fullScreen";
                            appendLog(msg);
                            communicationFeedback(msg);
                            // Code 5 passes the device model number to screenModeRoot, while code
                            // 6 below passes "off".
                            util.screenModeRoot(modelNumber);
                        } else if (code.equals("6")) {
                            msg = "Read command #101# //  command 6 : exit fullScreen";
                            appendLog(msg);
                            communicationFeedback(msg);
                            // A visibility value of 0 clears every system UI flag on the decor
                            // view before the root-level mode change runs.
                            window.getDecorView().setSystemUiVisibility(0);
                            util.screenModeRoot("off");
                        } else if (code.equals("7")) {
                            msg = "Read command #101# //  command 7 : launch Ebox";
                            appendLog(msg);
                            communicationFeedback(msg);
                            util.launchBox(mainActivity, context, commLaunchIntent);
                        } else {
                            // An unknown sub-code is still reported, and its line is still emptied
                            // below, so a bad entry is used up rather than tried again on the next
                            // pass.
                            msg = "Read command #101# // command not found for \"" + "" + "\" , check your entries in the command.txt";
                            communicationFeedback(msg);
                            appendLog(msg);
                        }

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        // By this point rewriteFile has replaced this line in the file with its
                        // empty-quote form. Only code needs clearing here.
                        code = "";
                    }
                } else if (line.startsWith("#111#")) {
                    // 111: install another apk
                    code = getCode();
                    if (!code.equals("")) {
                        msg = "Read command #111# : set the Apk to install / new Apk entered " + code;
                        appendLog(msg);
                        communicationFeedback(msg);
                        // installApk gets the quoted text exactly as written; for #111#
                        // "update.apk" it gets update.apk.
                        util.installApk(code);

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#112#")) {
                    // 112: change the name of the eBox (choose the app to launch)
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            // commit writes synchronously, so the new package name is stored
                            // before the line is emptied in the file.
                            editor.putString(context.getString(R.string.e_box_package), code);
                            editor.commit();
                            msg = "Read command #112# : set the eBox Package / new package entered " + code;
                            appendLog(msg);
                            communicationFeedback(msg);
                        } catch (Exception e) {

                            msg = "Read command #112# : set the eBox Package / ERROR : " + e;
                            communicationFeedback(msg);
                            appendLog(msg);
                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#113#")) {
                    // 113: change the name of the file
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            // Only the stored preference changes. commandsFilePath for this call
                            // stays the same, so the rest of the current file is still read and
                            // rewritten.
                            editor.putString(context.getString(R.string.communication_file), code);
                            editor.commit();
                            msg = "Read command #113# : set the communicationFileName " + code;
                            appendLog(msg);
                            communicationFeedback(msg);
                        } catch (Exception e) {
                            msg = "Read command #113# : set the communicationFileName / ERROR : " + e;
                            appendLog(msg);
                            communicationFeedback(msg);
                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#114#")) {
                    // 114: change the path of the file
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            // The new path is only stored. The communicationPath field of this
                            // object keeps the value it was given when the object was built.
                            editor.putString(context.getString(R.string.communication_path), code);
                            editor.commit();
                            msg = "Read command #114# : set the communicationPath " + code;
                            appendLog(msg);
                            communicationFeedback(msg);
                        } catch (Exception e) {
                            msg = "Read command #114# : set the communicationPath / ERROR : " + e;
                            appendLog(msg);
                            communicationFeedback(msg);

                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#115#")) {
                    // 115: change secretCode
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            // Unlike the other setters, the log and feedback text here leave out
                            // the new value.
                            editor.putString(context.getString(R.string.secret_code), code);
                            editor.commit();
                            msg = "Read command #115# : set the secretCode";
                            appendLog(msg);
                            communicationFeedback(msg);
                        } catch (Exception e) {
                            msg = "Read command #115# : set the secretCode / ERROR : " + e;
                            appendLog(msg);
                            communicationFeedback(msg);

                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#116#")) {
                    // 116: change superSecretCode
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            editor.putString(context.getString(R.string.super_secret_code), code);
                            editor.commit();
                            msg = "Read command #116# : set the superSecretCode ";
                            appendLog(msg);
                            communicationFeedback(msg);
                        } catch (Exception e) {
                            msg = "Read command #116# : set the SuperSecretCode / ERROR : " + e;
                            appendLog(msg);
                            communicationFeedback(msg);

                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#117#")) {
                    // 117: change delay
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            // The delay is stored as the raw quoted string with no check on its
                            // form.
                            editor.putString(context.getString(R.string.delay), code);
                            editor.commit();
                            msg = "Read command #117# : set the delay " + code;
                            appendLog(msg);
                            communicationFeedback(msg);
                        } catch (Exception e) {
                            msg = "Read command #118# : set the delay / Error : " + e;
                            appendLog(msg);
                            communicationFeedback(msg);

                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#118#")) {
                    // 118: change time
                    code = getCode();
                    if (!code.equals("")) {
                        try {
                            editor.putString(context.getString(R.string.time), code);
                            editor.commit();

                            msg = "Read command #118# : set the time " + code;
                            appendLog(msg);
                            communicationFeedback(msg);

                        } catch (Exception e) {
                            msg = "Read command #118# : set the time / ERROR : " + e;
                            appendLog(msg);
                            communicationFeedback(msg);

                        }
                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#119#")) {
                    // 119: Launch new APK
                    code = getCode();
                    if (!code.equals("")) {
                        msg = "Read command #119# // launch a new apk / package : " + code;
                        communicationFeedback(msg);
                        appendLog(msg);
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity. That result goes to launchBox unchanged.
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(code);
                        util.launchBox(mainActivity, context, intent);

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#120#")) {
                    // 120: change the date
                    code = getCode();
                    if (!code.equals("")) {
                        msg = "Read command #120# // set date to : " + code;
                        appendLog(msg);
                        communicationFeedback(msg);
                        // setDate gets the raw quoted string; its format is whatever setDate
                        // accepts.
                        util.setDate(code);

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                } else if (line.startsWith("#121#")) {
                    // 121: disable buttons
                    code = getCode();
                    if (!code.equals("")) {
                        // Disabling a button stores an empty string under that button's preference
                        // key.
                        if (code.equals("1")) {
                            try {
                                msg = "Read command #121# // command 1 : disable launch E-box Button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.launcher_button), "");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("2")) {
                            try {
                                msg = "Read command #121# // command 2 : disable reboot Button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.reboot_button), "");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("3")) {
                            try {
                                msg = "Read command #121# // command 3 : disable sleep mode Button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.sleep_mode_button), "");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("4")) {
                            try {
                                msg = "Read command #121# // command 4 : disable wifi settings button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.wifi_settings_button), "");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("5")) {
                            try {
                                msg = "Read command #121# // command 5 : disable settings button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.settings_button), "");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        }

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);

                        code = "";
                    }
                } else if (line.startsWith("#122#")) {
                    // 122: enable-show buttons
                    code = getCode();
                    if (!code.equals("")) {
                        // Enabling stores the sub-code digit itself, for example "3" for the sleep
                        // mode button, where disabling stored an empty string.
                        if (code.equals("1")) {
                            try {
                                msg = "Read command #122# // command 1 : enable launch E-box Button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.launcher_button), "1");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("2")) {
                            try {
                                msg = "Read command #122# // command 2 : enable reboot Button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.reboot_button), "2");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("3")) {
                            try {
                                msg = "Read command #122# // command 3 : enable sleep mode Button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.sleep_mode_button), "3");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("4")) {
                            try {
                                msg = "Read command #122# // command 4 : enable wifi settings button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.wifi_settings_button), "4");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else if (code.equals("5")) {
                            try {
                                msg = "Read command #122# // command 5 : enable settings button";
                                appendLog(msg);
                                communicationFeedback(msg);
                                editor.putString(context.getString(R.string.settings_button), "5");
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        }

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                    }
                    // Here the reset sits outside the non-empty guard. When the guard fails, code
                    // is already empty from getCode.
                    code = "";
                } else if (line.startsWith("#123#")) {
                    // 123: Change wallPaper
                    code = getCode();
                    if (!code.equals("")) {
                        // A single space between the quotes, as in #123# " ", clears the stored
                        // wallpaper path instead of setting one.
                        if (code.equals(" ")) {
                            try {
                                editor.putString(context.getString(R.string.wallpaper_path), "");
                                editor.commit();
                                msg = "Read command #123# // back to original wallPaper";
                                appendLog(msg);
                                communicationFeedback(msg);
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        } else {
                            try {
                                msg = "Read command #123# // new wallPaper : " + code;
                                appendLog("Read command #123# // new wallPaper : " + code);
                                communicationFeedback(msg);
                                // The stored path is relative to the communication folder; #123#
                                // "bg.png" stores communicationPath followed by bg.png.
                                editor.putString(context.getString(R.string.wallpaper_path), communicationPath + code);
                                editor.commit();
                            } catch (Error e) {
                                msg += " // Error : " + e.toString();
                                appendLog(msg);
                                communicationFeedback(msg);
                            }
                        }

                        // remove the command from the command file
                        rewriteFile(commandsFilePath);
                        code = "";
                    }
                }
            }
            // Reached only after the whole file has been read. rewriteFile calls made during the
            // loop have already rewritten the file under this reader.
            in.close();
        } catch (IOException e) {
            // A missing command file or a read error ends the pass here and is only recorded in
            // the log.
            appendLog("Read command failed // message d'erreur " + e.toString());
        }
    }

    /*-----------Tools Methods-------------*/

    public static void listPackages(Context context) throws IOException {
        // generate a text file to list all packages from the specific device
        String model = Utility.getModel();
        // Uses the static Utility methods, so this works without an instance of the class.
        String communicationPath = Utility.findCommmunicationPath(model);

        // An ACTION_MAIN intent with the LAUNCHER category matches the activities that show in the
        // app launcher, one ResolveInfo per activity.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps = context.getPackageManager().queryIntentActivities(i, 0);

        String listPackagePath = communicationPath + "packages_list.txt";
        File pckgListFile = new File(listPackagePath);

        // When the file is missing it is created empty; when it exists it is deleted. Either way
        // the writer below starts from an empty or missing file.
        if (!pckgListFile.exists()) {
            try {
                pckgListFile.createNewFile();

            } catch (IOException e) {
                appendLog("PackageList createNewFile error : " + e.toString());
            }
        } else {
            try {// remove file if already exist
                pckgListFile.delete();
            } catch (Throwable t) {
            }
        }

        // Append mode is opened on a file that is empty or deleted, and FileWriter creates it
        // again if needed, so the file ends up holding only the current list.
        BufferedWriter pckgListBufferedWriter = new BufferedWriter(new FileWriter(pckgListFile, true));

        for (ResolveInfo ri : allApps) {
            // Each line holds the ResolveInfo's toString text, one launcher activity per line.
            pckgListBufferedWriter.append(ri.toString());
            pckgListBufferedWriter.newLine();
        }

        pckgListBufferedWriter.close();
    }


    /**
     * On rooted devices, appends a time-stamped line to a daily log file in the communication
     * folder and keeps the number of log files within the limit below. On other devices it writes
     * the text to Logcat only.
     */
    public static void appendLog(String text) {
        String model = Utility.getModel();
        String communicationPath = Utility.findCommmunicationPath(model);
        boolean isRooted = Utility.isRooted(Utility.getModel());

        // Log written only if the device is rooted
        if (isRooted) {
            List<String> logFileList = new ArrayList<String>();

            File directory;
            File file;
            BufferedWriter buff;
            String logFileName;

            // A single Calendar instant feeds both the time stamp and the file name, so a line
            // written around midnight goes to the file for the same day as its time stamp.
            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            String time = simpleDateFormat.format(currentDate.getTime());

            SimpleDateFormat dateName = new SimpleDateFormat("yyyy_MM_dd");
            String date = dateName.format(currentDate.getTime());

            // The file name is LogFile_ followed by year_month_day with zero-padded fields, so
            // there is one file per calendar day.
            logFileName = communicationPath + "LogFile_" + date + ".txt";

            File logFile = new File(logFileName);

            // Old files are only removed when the day's file is first created, so rotation runs at
            // most once per day.
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    directory = new File(communicationPath);
                    File[] flist = directory.listFiles();
                    for (File file1 : flist) {
                        if (file1.getName().startsWith("LogFile_")) {
                            if (!logFileList.contains(file1.getName()))
                                logFileList.add(file1.getName());
                        }
                    }
                    // With year first and zero-padded fields, sorting the names as text puts them
                    // in date order, so index 0 is the oldest.
                    Collections.sort(logFileList);
                    // The count includes the file just created. With 30 files, the oldest is
                    // deleted and 29 remain; only one file is removed each time.
                    if (logFileList.size() >= 30) {

                        try {
                            file = new File(communicationPath, logFileList.get(0));
                            file.delete();
                        } catch (Throwable t) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("createNewFile", "not ok");

                }
            }
            // Each entry reads as the time, then " // Log Message : ", then the text.
            String msg = time + " // Log Message : " + text;

            // The writer is opened in append mode, so earlier entries of the day are kept; it is
            // closed after every line.
            try {
                // BufferedWriter for performance, true to set append to file flag
                buff = new BufferedWriter(new FileWriter(logFile, true));
                buff.append(msg);
                buff.newLine();
                buff.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // On non-rooted devices nothing is written to disk; the text goes to Logcat with this
            // tag.
            Log.d("Log for NonRootedDevice", text);
        }
    }

    /**
     * Returns the text between the first and last quote mark of line and stores it in code. With
     * no quote, or only one, both index calls return the same value and the result is empty.
     */
    public String getCode() {
        //  extract the code between quotes, none without two of them
        if (line.indexOf("\"") == line.lastIndexOf("\"")) {
            return code = "";
        }
        // Text between the outer quotes is kept as is, so #111# "a"b" gives a"b and #111# "" gives
        // an empty value.
        code = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        return code;
    }

    /**
     * Marks the current command as handled by emptying its quotes in the file and in line. Each
     * other line of the file is written back unchanged.
     */
    public void rewriteFile(String commandsFilePath) {
        // remove the entry inside the command.txt file, keeping its other lines
        appendLog("rewriting File : launching");
        // The part before the first quote is kept, then one quote, then everything from the last
        // quote on; #112# "com.x" becomes #112# "".
        String codeLess = line.substring(0, line.indexOf("\"")) + "\"" + line.substring(line.lastIndexOf("\""));
        StringBuffer inputBuffer = new StringBuffer();

        try {
            BufferedReader file = new BufferedReader(new FileReader(commandsFilePath));
            for (String fileLine; (fileLine = file.readLine()) != null; ) {
                // File lines are trimmed before comparing, since line is trimmed too. Every
                // identical line is replaced at once. Lines are joined with newlines, with none
                // after the last one.
                inputBuffer.append(inputBuffer.length() > 0 ? "\n" : "").append(fileLine.trim().equals(line) ? codeLess : fileLine);
            }
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
            appendLog("rewriting File : echec / reading command.txt " + e.toString() + " // " + e);
        }
        // After this, line holds the emptied form, so a further getCode on it would return empty.
        line = codeLess;

        FileOutputStream fileOut = null;
        try {
            // FileOutputStream replaces the file's contents with the buffered text; getBytes uses
            // the platform default charset.
            fileOut = new FileOutputStream(commandsFilePath);
            fileOut.write(inputBuffer.toString().getBytes());
            fileOut.close();
            appendLog("rewriting File (Cleaning command.txt : success");

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            appendLog("rewriting File : echec / FileNotFound " + e1.toString() + " // " + e1);
        } catch (IOException e1) {
            e1.printStackTrace();
            appendLog("rewriting File : echec / IOexception " + e1.toString() + " // " + e1);
        }
    }

    /**
     * On rooted devices, overwrites communicationFeedBack.txt in the communication folder with the
     * given message, so the file only ever holds the latest feedback. On other devices it writes
     * the message to Logcat.
     */
    public static void communicationFeedback(String feedbackMsg) {
        //File feedback for PC communication
        String model = Utility.getModel();
        String communicationPath = Utility.findCommmunicationPath(model);
        boolean isRooted = Utility.isRooted(Utility.getModel());
        if (isRooted) {


            String comFeedBackName;

            comFeedBackName = communicationPath + "communicationFeedBack.txt";

            File log = new File(comFeedBackName);

            // The file is created up front if it is missing; the stream below would also create
            // it.
            if (!log.exists()) {
                try {
                    log.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("create comFeedBack", "not ok");
                }
            }
            StringBuffer inputBuffer = new StringBuffer();
            inputBuffer.append(feedbackMsg);


            FileOutputStream fileOut = null;
            try {
                // The stream is opened without append, so the previous feedback is dropped each
                // time.
                fileOut = new FileOutputStream(comFeedBackName);
                fileOut.write(inputBuffer.toString().getBytes());
                fileOut.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                appendLog("rewriting File : echec / FileNotFound " + e1.toString() + " // " + e1);
            } catch (IOException e1) {
                e1.printStackTrace();
                appendLog("rewriting File : echec / IOexception " + e1.toString() + " // " + e1);

            }

        } else {
            Log.d("FeedBackNonRootedDevice", feedbackMsg);
        }
    }

    /**
     * Checks only the write permission and, when it is not granted, asks for both storage
     * permissions on the given activity. The call returns before the user answers.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}
