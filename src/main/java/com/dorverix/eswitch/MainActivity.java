/*
 * Runs a full-screen, screen-on lock screen that starts a configured package's launch intent after
 * a preference-set delay unless a matching numeric code is typed. onCreate loads the settings
 * through checkSharedPreferences, wires the buttons and calls getUserAccess, which hides the
 * action buttons and starts a countdown. The four boolean flags, set by the lifecycle callbacks,
 * the text watcher and secretCodeEntered, decide whether a pending countdown may still launch. A
 * correct code calls getButtons, which shows the buttons allowed for that code level. On rooted
 * models a second handler loop re-reads the settings and passes a command file to ReaderActivity
 * every delay milliseconds.
 */
package com.dorverix.eswitch;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dorverix.eswitch.receiver.AdminReceiver;

import java.io.IOException;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private String model;
    private int time;
    private int secretCode;
    /**
     * Static, so every instance of this activity shares the last package name read by
     * checkSharedPreferences.
     */
    private static String eBoxPackage;
    private int superSecretCode;
    private int delay;
    private String communicationFile;
    private String communicationPath;
    private String wallPaper;
    private String launcherButtonVisible;
    private String rebootButtonVisible;
    private String sleepModeButtonVisible;
    private String wifiSettingsButtonVisible;
    private String settingsButtonVisible;
    /**
     * True once the user confirms an entry or the activity leaves the front; it stops the
     * getUserAccess countdown and the text-watcher restart, but not a runnable already posted by
     * waitAndLaunch.
     */
    private boolean hasClickToValidCode;
    /**
     * Set by any edit of the input; once true, the getUserAccess countdown no longer launches and
     * secretCodeEntered starts no new countdown.
     */
    private boolean hasChangedText;
    private boolean righCodeEntered;
    /**
     * Set just before a countdown clears the input, so the resulting text change does not start
     * another countdown.
     */
    private boolean launching;
    private boolean comingFromSettings;
    private int enteredCode;
    private Button mRebootButton;
    private Button mEboxLauncherButton;
    private Button mScreenOffButton;
    private Button mValidSecretCodeButton;
    private Button mSettingsButton;
    private Button mWifiSettingsButton;
    private LinearLayout mRebootLayout;
    private LinearLayout mEboxLauncherLayout;
    private LinearLayout mSleepModeLayout;
    private LinearLayout mWifiSettingsLayout;
    private LinearLayout mSettingsLayout;
    private EditText mSecretCodeInput;
    private Handler handler;
    /**
     * Holds only the latest handler and runnable; each getUserAccess or waitAndLaunch call
     * replaces both, and stopRunning cancels only the pair stored here.
     */
    Handler noActivityHandler;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName compName;
    private WindowManager.LayoutParams params;
    private RelativeLayout relativeLayout;
    private Intent eBoxIntent;
    private Context context;
    private ContentResolver contentResolver;
    private Window window;
    private String packageName;
    private Activity activity;
    Runnable noActivityRunnable;
    /**
     * Immersive sticky mode lets the hidden status and navigation bars reappear briefly on a swipe
     * and then hide again without clearing the flags.
     */
    final int flagsSystemUi =           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private void setComingFromSettings(boolean comingFromSettings) {
        this.comingFromSettings = comingFromSettings;
    }

    public void setHasClickToValidCode(boolean hasClickToValidCode) {this.hasClickToValidCode = hasClickToValidCode;}

    public boolean isHasClickToValidCode() {return hasClickToValidCode;}

    public boolean isHasChangedText() {return hasChangedText;}

    public void setHasChangedText(boolean hasChangedText) {this.hasChangedText = hasChangedText;}

    public boolean isRighCodeEntered() {return righCodeEntered;}

    public void setRighCodeEntered(boolean righCodeEntered) {this.righCodeEntered = righCodeEntered;}

    public boolean isLaunching() {return launching;}

    public void setLaunching(boolean launching) {this.launching = launching;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Utility util = new Utility();
        final ReaderActivity readerActivity = new ReaderActivity();
        model = Utility.getModel();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPreferences.edit();

        // Must run before the launch intent is built below, because that intent is looked up by
        // the package name this call reads.
        checkSharedPreferences();
        Log.d("checkSharedPreferences", "eBoxPackage : "+eBoxPackage);
        Log.d("checkSharedPreferences", "delay : "+delay);
        Log.d("checkSharedPreferences", "time : "+time);
        Log.d("checkSharedPreferences", "communicationFile : "+communicationFile);
        Log.d("checkSharedPreferences", "communicationPath : "+communicationPath);
        Log.d("checkSharedPreferences", "wallPaper : "+wallPaper);

        mRebootButton = findViewById(R.id.rebootButton);
        mEboxLauncherButton = findViewById(R.id.eboxLauncherButton);
        mScreenOffButton = findViewById(R.id.sleepModeButton);
        mSecretCodeInput = findViewById(R.id.secretCode);
        mValidSecretCodeButton = findViewById(R.id.validSecretCode);
        mSettingsButton = findViewById(R.id.settingsButton);
        mWifiSettingsButton = findViewById(R.id.wifiSettingsButton);
        mRebootLayout = findViewById(R.id.reboot);
        mEboxLauncherLayout = findViewById(R.id.eboxLauncher);
        mSleepModeLayout = findViewById(R.id.sleepMode);
        mWifiSettingsLayout = findViewById(R.id.wifiSettings);
        mSettingsLayout = findViewById(R.id.settings);
        relativeLayout  = findViewById(R.id.MainView);

        params = getWindow().getAttributes();
        window = getWindow();
        contentResolver = getContentResolver();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // fullscreen
        context = getApplicationContext();
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        compName = AdminReceiver.getComponentName(this);
        eBoxIntent = getPackageManager().getLaunchIntentForPackage(eBoxPackage);
        packageName = getPackageName();
        activity = this;
        handler = new Handler();

        util.screenModeRoot(model);
        util.screenOnRoot(model);

        getWindow(). getDecorView().setSystemUiVisibility(flagsSystemUi);//hide notch bar and virtual button bar

        // An empty wallpaper preference, which is the default, leaves the layout background as it
        // is.
        if(!wallPaper.equals("")){
            util.setWPaper(context,relativeLayout,wallPaper);
        }
        try
        {
            // If the support action bar call throws an Exception, the framework action bar is
            // hidden instead; an Error is only logged.
            getSupportActionBar().hide();//This will hide the title bar of your activity.
        }
        catch(Exception e)
        {
            getActionBar().hide();//This will hide the title bar of your activity.
        }
        catch(Error er){
            ReaderActivity.appendLog("Error from action bar " + er.toString());
        }

        util.resetTimeScreenoff(context,params,model);
        getUserAccess();

        try {
            ReaderActivity.listPackages(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Polls every delay milliseconds, for example every 10 s with the default of 10000.
        // Settings and the launch intent are re-read on each tick so edited preferences take
        // effect without a restart. The loop re-posts itself only inside the rooted branch, so on
        // a model that is not rooted it runs once and stops.
        handler.postDelayed(new Runnable() {
            public void run() {
                if(Utility.isRooted(model)) {
                    checkSharedPreferences();
                    eBoxIntent = getPackageManager().getLaunchIntentForPackage(eBoxPackage);
                    readerActivity.communicationPath = communicationPath;
                    readerActivity.readCommandTxt(mEditor,communicationFile,devicePolicyManager,compName,context,packageName,window,contentResolver,eBoxIntent,relativeLayout,activity,params,model);
                    handler.postDelayed(this, delay);
                }
            }
        }, delay);

        mRebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                util.reboot(devicePolicyManager,compName,context,packageName,model);
                ReaderActivity.appendLog("Pressed on REBOOT button");
            }
        });
        mScreenOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                util.screenOff(context, window,contentResolver,model);
                ReaderActivity.appendLog("Pressed on SCREEN OFF button");
            }
        });
        mEboxLauncherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The intent is looked up again on each press so a package name changed in the
                // settings is used.
                eBoxIntent = getPackageManager().getLaunchIntentForPackage(eBoxPackage);
                util.launchBox(activity,context,eBoxIntent);
                // Cleared so that returning from the launched app starts a new countdown in
                // onResume.
                setComingFromSettings(false);
                ReaderActivity.appendLog("Pressed on LAUNCH EBOX button");
            }
        });
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Marks the trip so onRestart and onResume do not start a countdown that would
                // launch the app over the settings screen.
                setComingFromSettings(true);
                util.openSettings(context,activity);
                ReaderActivity.appendLog("Pressed on Settings button");
            }
        });
        mWifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setComingFromSettings(true);
                util.openWifiSettings(context,activity,model);
                ReaderActivity.appendLog("Pressed on Wifi Settings button");
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        Utility util = new Utility();
        util.resetTimeScreenoff(context,params,model);
        // Blocks the getUserAccess countdown and any text-triggered restart while the activity is
        // not in front. The runnable posted by waitAndLaunch does not check this flag, so it is
        // cancelled here; coming back restarts the countdown through getUserAccess.
        setHasClickToValidCode(true);
        stopRunning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utility util = new Utility();
        util.resetTimeScreenoff(context,params,model);
        // Leaving the front blocks the getUserAccess countdown; onResume clears the flag again.
        setHasClickToValidCode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReaderActivity.appendLog("onDestroy()");
        // Passing null removes every pending callback of this handler, which ends the polling
        // loop; the countdown runnables use their own handler.
        handler.removeCallbacksAndMessages(null);
        Utility util = new Utility();
        util.resetTimeScreenoff(context,params,model);
        setHasClickToValidCode(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utility util = new Utility();
        util.screenModeRoot(model);
        util.resetTimeScreenoff(context,params,model);
        // After a stop, onRestart runs before onStart and onResume, so comingFromSettings is still
        // unchanged when onResume checks it; returning from settings therefore skips getUserAccess
        // in both.
        setHasClickToValidCode(false);
        if(!comingFromSettings){
            getUserAccess();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility util = new Utility();
        util.screenModeRoot(model);
        util.resetTimeScreenoff(context,params,model);
        setHasClickToValidCode(false);
        if(!comingFromSettings){
            getUserAccess();
        }
        // Cleared only after the check, so a trip to settings skips exactly one return.
        setComingFromSettings(false);
    }

    /**
     * Re-init the MainActivity
     */
    public void getUserAccess() {
        // Resets all four flags so the new countdown and text watcher start from a clean state,
        // then shows only the code input and hides every button layout.
        setHasClickToValidCode(false);
        setHasChangedText(false);
        setRighCodeEntered(false);
        setLaunching(false);
        mSecretCodeInput.setVisibility(View.VISIBLE);
        mValidSecretCodeButton.setVisibility(View.VISIBLE);
        mRebootLayout.setVisibility(View.GONE);
        mEboxLauncherLayout.setVisibility(View.GONE);
        mSleepModeLayout.setVisibility(View.GONE);
        mWifiSettingsLayout.setVisibility(View.GONE);
        mSettingsLayout.setVisibility(View.GONE);

        //start handler as soon as the app is launched
        //reset handler on user interaction
        final Utility utility = new Utility();
        // Each keystroke cancels the pending countdown and posts a new one, so the launch happens
        // time milliseconds after the last edit. No restart happens after the entry is confirmed,
        // while a launch is clearing the input, or after a correct code, whose getButtons call
        // also clears the input.
        mSecretCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence cs,int start, int before, int count) {
                setHasChangedText(true);
                if(!isHasClickToValidCode() && !isLaunching() && !isRighCodeEntered()){
                    stopRunning();
                    waitAndLaunch();
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        noActivityHandler = new Handler();
        // Fires time milliseconds after getUserAccess, 15 s with the default of 15000, and
        // launches only if the user neither confirmed an entry nor typed anything in that time.
        noActivityRunnable = new Runnable(){
            public void run(){
                if(!isHasClickToValidCode() && !isHasChangedText() && !isRighCodeEntered()) {
                    setLaunching(true);
                    mSecretCodeInput.getText().clear();
                    utility.launchBox(activity,context,eBoxIntent);
                    stopRunning();
                }
            }
        };
        noActivityHandler.postDelayed(noActivityRunnable, time);

        mValidSecretCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setHasClickToValidCode(true);
                secretCodeEntered();
            }
        });

        mSecretCodeInput.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter", d-pad center or numpad enter button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)||
                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)||
                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ){
                    setHasClickToValidCode(true);
                    secretCodeEntered();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hides the keyboard, then compares the entry with the simple code first and the super code
     * second, so if both are equal the simple level wins.
     */
    private void secretCodeEntered() {
        Utility util = new Utility();
        util.hideKeyboard(this);
        // An empty entry skips parsing and goes to the else branch.
        if(!mSecretCodeInput.getText().toString().equals("")) {
            try {
                // A value beyond int range, such as eleven digits, also throws
                // NumberFormatException and so becomes -1.
                enteredCode = Integer.parseInt(mSecretCodeInput.getText().toString());
            }catch (NumberFormatException er){
                // an unparsable entry must not match a previously entered code
                enteredCode = -1;
                ReaderActivity.appendLog("GetUserAccess() / secretCodeEntered/ code Imparsable");
            }
            if ( enteredCode == secretCode) {
                setRighCodeEntered(true);
                util.screenModeRoot("semi");
                // The simple code shows the wifi settings button and the super code the general
                // settings button, each with the buttons common to both.
                getButtons("wifi");
                ReaderActivity.appendLog("GetUserAccess() / secretCodeEntered / Simple permission allowed : entering in mode client");
            } else if (enteredCode == superSecretCode) {
                setRighCodeEntered(true);
                util.screenModeRoot("semi");
                getButtons("general");
                ReaderActivity.appendLog("GetUserAccess() / secretCodeEntered / Super permission allowed : entering in mode admin");
            } else if (!isRighCodeEntered() && !isHasChangedText()) {
                waitAndLaunch();
                ReaderActivity.appendLog("GetUserAccess() / secretCodeEntered / Wrong secret code entered ");
            }
        }else{
            // Same rule for an empty entry: a countdown starts here only if the input was never
            // edited since getUserAccess.
            if (!isRighCodeEntered() && !isHasChangedText()) {
                waitAndLaunch();
                ReaderActivity.appendLog("GetUserAccess() / secretCodeEntered / No secret code entered ");
            }
        }
    }

    /**
     *Start the handler to launch eBox app if no user event happens
     */
    public void waitAndLaunch(){
        final Utility utility = new Utility();
        noActivityHandler = new Handler();
        noActivityRunnable = new Runnable(){
            public void run(){
                // setLaunching(true) precedes the clear so the text watcher does not post a new
                // countdown in response to that clear.
                if(!isRighCodeEntered()){
                    setLaunching(true);
                    mSecretCodeInput.getText().clear();
                    utility.launchBox(activity,context,eBoxIntent);
                    stopRunning();
                }
            }
        };
        noActivityHandler.postDelayed(noActivityRunnable, time);
    }

    /**
     *stop the handler
     */
    public void stopRunning(){
        // Removes only the runnable currently stored in the field from its own handler; a runnable
        // replaced earlier stays posted.
        noActivityHandler.removeCallbacks(noActivityRunnable);
    }

    /**
     * Every value is stored as a string; the numeric ones are parsed with Integer.parseInt, so a
     * stored value that is not a whole number throws NumberFormatException out of this method and
     * out of its callers.
     */
    public void checkSharedPreferences() {
        eBoxPackage = mPreferences.getString(getString(R.string.e_box_package),"dorverix.ebox");
        time = Integer.parseInt(mPreferences.getString(getString(R.string.time),"15000"));
        secretCode = Integer.parseInt(mPreferences.getString(getString(R.string.secret_code),"4862"));
        superSecretCode = Integer.parseInt(mPreferences.getString(getString(R.string.super_secret_code),"17934862"));
        delay = Integer.parseInt(mPreferences.getString(getString(R.string.delay),"10000"));
        communicationFile = mPreferences.getString(getString(R.string.communication_file),"communication.txt");
        // The default path depends on the device model, so model must be set before the first
        // call, as onCreate does.
        communicationPath = mPreferences.getString(getString(R.string.communication_path), Utility.findCommmunicationPath(model));
        wallPaper = mPreferences.getString(getString(R.string.wallpaper_path), "");
        // Each button preference shows its button only while it equals the same string used as its
        // default; any other stored value hides that button.
        launcherButtonVisible = mPreferences.getString(getString(R.string.launcher_button), "1");
        rebootButtonVisible = mPreferences.getString(getString(R.string.reboot_button), "2");
        sleepModeButtonVisible = mPreferences.getString(getString(R.string.sleep_mode_button), "3");
        wifiSettingsButtonVisible = mPreferences.getString(getString(R.string.wifi_settings_button), "4");
        settingsButtonVisible = mPreferences.getString(getString(R.string.settings_button), "5");
    }

    /**
     * Reloads the settings so visibility changes apply on the next correct code, then hides and
     * clears the input. It only ever makes layouts visible and relies on getUserAccess having set
     * them all to GONE. A mode other than wifi or general shows neither settings button.
     */
    public void getButtons(String mode) {
        checkSharedPreferences();
        mSecretCodeInput.setVisibility(View.GONE);
        mValidSecretCodeButton.setVisibility(View.GONE);
        mSecretCodeInput.getText().clear();
        if (launcherButtonVisible.equals("1")){ mEboxLauncherLayout.setVisibility(View.VISIBLE); }
        if (rebootButtonVisible.equals("2")){ mRebootLayout.setVisibility(View.VISIBLE); }
        if (sleepModeButtonVisible.equals("3")){ mSleepModeLayout.setVisibility(View.VISIBLE); }
        if (wifiSettingsButtonVisible.equals("4") && mode.equals("wifi")){ mWifiSettingsLayout.setVisibility(View.VISIBLE); }
        if (settingsButtonVisible.equals("5") && mode.equals("general")){ mSettingsLayout.setVisibility(View.VISIBLE); }
    }

}
