package com.dorverix.eswitch;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;

//////////////////////////////////////////////////////////
/**
 * This class contains miscellaneous device helpers, more precisely about the
 * screen display, keyboard (screen) visibility, settings, reboot and app install.
 */
public class Utility
{

	/////////////////////////////////////////////////////////////////
	/**
	 * Determines the communication path depending of the platform
	 */
	public static String findCommmunicationPath(String modelNumber)
	{
		String commPath = "";

			// isRooted runs first, so 'su' is started on every call whose model is not in its
			// fixed list, even when the model test that follows fails.
			if(isRooted(modelNumber) && (modelNumber.equals("ODROIDC2") || modelNumber.equals("odroidn2"))){
				commPath = "/storage/emulated/0/WePub/";
			}
            else if(modelNumber.equals("ETZE01-rtr")){
                commPath = "/mnt/internal_sd" + "/WePub/";
			}
			else{
				commPath = "/sdcard" + "/WePub/";
			}
		return commPath;
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Checks whether the forced laucnching of 'su' command returns no exception
	 */
	public static boolean isRooted(String modelNumber)
	{

		// These three models count as rooted without starting 'su'.
		if( (modelNumber.equals("X96mini")) || (modelNumber.equals("Tinker Board")) || (modelNumber.equals("ETZE01-rtr")) ) {
			return true;
		}
		else{
			// Only a failure to start 'su' counts as not rooted. The process is not waited on, so
			// true means only that 'su' could be launched. Every call launches another one, and closes
			// its input so that it ends.
			try {
				// Preform su to get root privilege
				Runtime.getRuntime().exec("su").getOutputStream().close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Sets desired image as wallpaper
	 */
	public void setWPaper(Context ctx, RelativeLayout rl, String imgPath)
	{
		Bitmap bImage   = BitmapFactory.decodeFile(imgPath);
		BitmapDrawable d = new BitmapDrawable(ctx.getResources(), bImage);
		// setBackground needs API 16. On older versions no background is applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			rl.setBackground(d);
		}
	}


	/////////////////////////////////////////////////////////////////
	/**
	 * Retrieve the model of device type
	 */
	public static String getModel()
	{
		String modelNber = Build.MODEL;
		/*
		 * case odroid n2
		 */
		if(modelNber.equals("ODROID-N2")){
			modelNber = "odroidn2";
		}
		return modelNber;
	}


	/////////////////////////////////////////////////////////////////
	/**
	 * Hides the keyboard for any activity from which is the object launched
	 */
	public void hideKeyboard(Activity act)
	{
		View view = act.findViewById(android.R.id.content);
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Set device local date
	 */
	public void setDate(String date)
	{
		StringBuilder dateCmd = new StringBuilder("date");
		// Each whitespace-separated token is quoted on its own, so the shell sees separate
		// arguments but expands none of them. Example: "a b'c" -> date 'a' 'b'\''c'. Blank input
		// yields a bare "date".
		for (String part : date.trim().split("\\s+"))
		{
			if (!part.isEmpty())
			{
				dateCmd.append(' ').append(shellQuote(part));
			}
		}
		ProcessBuilder setDate = new ProcessBuilder("su", "-c", dateCmd.toString());

		try {
			// Only a failure to start is reported; the exit status of date is never checked.
			setDate.start();
		} catch (IOException e) {
			ReaderActivity.communicationFeedback("Set Date failed, error message : " + e.toString());
		}
	}

    /////////////////////////////////////////////////////////////////
    /**
     * Set screen mode Full or not full, works only on root mode
     * Full mode as (0, -50, 0, -90)
     * Not full as (0,   0, 0,   0)
     * Semi as (0,   0, 0, -90)
     */
    public void screenModeRoot(String modelNumber)
    {

        // Overscan values are left,top,right,bottom. The processes are only started, never
        // awaited. An IOException in a try block skips the commands after it in that block.
        final ProcessBuilder FullscreenMode = new ProcessBuilder("su", "-c", "wm overscan 0,-50,0,-90");
        final ProcessBuilder notFullscreenMode = new ProcessBuilder("su", "-c", "wm overscan 0,0,0,0");
		final ProcessBuilder semiMode = new ProcessBuilder("su", "-c", "wm overscan 0,0,0,-90");
        final ProcessBuilder toastDeactivateAndroid = new ProcessBuilder("su", "-c", "appops set android TOAST_WINDOW deny");
        final ProcessBuilder toastDeactivateEbox = new ProcessBuilder("su", "-c", "appops set com.dorverix.manager TOAST_WINDOW deny");
        final ProcessBuilder toastDeactivateSuper = new ProcessBuilder("su", "-c", "appops set eu.chainfire.supersu TOAST_WINDOW deny");

        // Verification that the 'su' command has return no exception
        if (isRooted(modelNumber))
        {

            /*
             * Cases depending on model type
             */
			if(modelNumber.equals("odroidn2") || modelNumber.equals("ODROIDC2") || modelNumber.equals("Tinker Board")){

				try
				{
					FullscreenMode.start();
					toastDeactivateAndroid.start();
					toastDeactivateEbox.start();
				} catch (IOException e)
				{
					ReaderActivity.appendLog("Screen mode adjustment for root mode / error : " + e);
				}
			} else if(modelNumber.equals("ETZE01-rtr")){
				try
				{
					FullscreenMode.start();
					toastDeactivateAndroid.start();
					toastDeactivateEbox.start();
					toastDeactivateSuper.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
            }else if(modelNumber.equals("X96mini")){

				try
				{
					notFullscreenMode.start();
					toastDeactivateAndroid.start();
				}
				catch (IOException e)
				{
					ReaderActivity.appendLog("Screen adjustment for full mode / error : " + e);
					e.printStackTrace();
				}
            }
			else if(modelNumber.equals("semi"))
			{

				// In "semi" mode only ETZE01-rtr gets the semi overscan; every other device gets
				// full overscan.
				if(!getModel().equals("ETZE01-rtr")){

					try
					{
						FullscreenMode.start();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						ReaderActivity.appendLog("Screen adjustment for semi mode / error : " + e);
					}
				}else{

					try
					{
						semiMode.start();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						ReaderActivity.appendLog("Screen adjustment for semi mode / error : " + e);
					}
				}
			}
			else if(modelNumber.equals("off"))
			{

				try
				{
					notFullscreenMode.start();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					ReaderActivity.appendLog("Screen adjustment for root mode / error : " + e);
				}
			}
			else // default unhandled modelNumber
			{
				ReaderActivity.appendLog("Screen Mode : Unknown model : " + modelNumber + " /  Try full screen Mode");
				try
				{
					FullscreenMode.start();
					toastDeactivateAndroid.start();
				} catch (IOException e)
				{
					ReaderActivity.appendLog("Screen mode adjustment for root mode / error : " + e);
				}
			}
        }
    }


	/////////////////////////////////////////////////////////////////
	/**
	 * Power off the device screen's as well as the display of the external screen if root is present
	 */
	public void screenOff(Context ctx, Window window, ContentResolver cr, String modelNumber)
	{
		ReaderActivity.appendLog("ScreenOff()");
		// The root path acts only for rooted devices other than ETZE01-rtr. The Android path acts
		// only for the rest. Exactly one of the two mechanisms applies to a given model.
		screenOffRoot(modelNumber);
		screenOffAndroid(ctx, window, cr, modelNumber);
	}



	/////////////////////////////////////////////////////////////////
	/**
	 * Power on the device screen's as well as the display to an external screen if root is present
	 */
	public void screenOn(Context ctx, WindowManager.LayoutParams params, String modelNumber)
	{
		// Same split as screenOff: the HDMI phy write for rooted non-ETZE01 devices, settings and
		// the keep-on flag for all others.
		screenOnRoot(modelNumber);
		resetTimeScreenoff(ctx, params, modelNumber);
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Power on the screen display
	 */
	public void screenOnRoot(String modelNumber)
	{
		String echoOn = "echo 1 > /sys/class/amhdmitx/amhdmitx0/phy";

		if(isRooted(modelNumber) && !modelNumber.equals("ETZE01-rtr") ){
			try
			{
				new ProcessBuilder("su", "-c", echoOn).start();
			} catch (IOException e)
			{
				ReaderActivity.appendLog("screenOnRoot() error : " + e);
			}
		}
	}



	/////////////////////////////////////////////////////////////////
	/**
	 * Power off the screen display
	 */
	public void screenOffRoot(String modelNumber)
	{
		String echoOff = "echo 0 > /sys/class/amhdmitx/amhdmitx0/phy";
		if(isRooted(modelNumber) && !modelNumber.equals("ETZE01-rtr")){
			try{

				new ProcessBuilder("su", "-c", echoOff).start();
			} catch (IOException e2)
			{
				ReaderActivity.appendLog("Screen off for Root Mode / error : " + e2);
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Screen off by updating the System setting (screen off engaged after 1ms),
	 * asking first for the write settings permission on Android 23 and later if missing
	 */
	public void screenOffAndroid(Context ctx, Window window, ContentResolver cr, String modelNumber)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Without write permission, this call only opens the permission screen and leaves the
			// timeout unchanged. A rooted non-ETZE01 device without permission falls through to
			// the else branch and does nothing.
			if (!Settings.System.canWrite(ctx) && (!isRooted(modelNumber) || modelNumber.equals("ETZE01-rtr")))
			{
				/* grant the permission if we haven't */
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				ctx.startActivity(intent);
				ReaderActivity.appendLog("screenOffAndroid() : permission requested ");
			}
			else
			{
				if (!isRooted(modelNumber) || modelNumber.equals("ETZE01-rtr"))
				{
					// The keep-screen-on flag must be cleared, or the 1 ms timeout cannot turn the
					// screen off.
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 1);
				}
			}
		}
		else
		{
			if (!isRooted(modelNumber) || modelNumber.equals("ETZE01-rtr"))
			{
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 1);
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Reset the time the device remain powered on while not being used before power off
	 */
	public void resetTimeScreenoff(Context ctx, WindowManager.LayoutParams params, String modelNumber)
	{
		if (!isRooted(modelNumber) || modelNumber.equals("ETZE01-rtr"))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (!Settings.System.canWrite(ctx))
				{
					/* grant the permission if we haven't */
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
				else
				{ // ok we have permission
					/* reset timeout to ok */
					Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
					// This only changes params. It takes effect once the caller applies these
					// params to the window.
					params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				}
			}
			else
			{
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
				params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Reboot device
	 */
	public void reboot(DevicePolicyManager dpm, ComponentName dad, Context ctx, String packageName, String modelNumber)
	{
		// Order of attempts: device-owner reboot (API 24+ only), then 'su reboot', then a toast
		// when neither applies.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (dpm.isDeviceOwnerApp(packageName)) {

					dpm.reboot(dad);

			}
			else
			{ // second need root for reboot
				if (isRooted(modelNumber))
				{
					try
					{
						new ProcessBuilder("su", "-c", "reboot").start();
					} catch (IOException e)
					{
						e.printStackTrace();
						ReaderActivity.appendLog("Reboot() error : " + e);
					}
				}
				else
				{ // last case if no root and no kiosk
					Toast.makeText(ctx, "Votre appareil n'est pas rooté et ne peut accéder à toutes les fonctionnalités de notre application", Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{ // for prior to Android N
			if (isRooted(modelNumber))
			{
				try
				{
					new ProcessBuilder("su", "-c", "reboot").start();
				} catch (IOException e)
				{
					e.printStackTrace();
					ReaderActivity.appendLog("Reboot() error : " + e);
				}
			}
			else
			{ // last case if no root and no kiosk
				Toast.makeText(ctx, "Votre appareil n'est pas rooté et ne peut accéder à toutes les fonctionnalités de notre application", Toast.LENGTH_LONG).show();
			}
		}
	}


	/////////////////////////////////////////////////////////////////
	/**
	 * Installs the apk at the given path through root
	 */
	public void installApk(String path)
	{

		// -r reinstalls over an existing package. The path is quoted so that spaces or shell
		// characters stay in one argument.
		String pm = "pm install -r "+shellQuote(path);
		try
		{
			new ProcessBuilder("su", "-c", pm).start();
		} catch (Exception e)
		{
			e.printStackTrace();
			ReaderActivity.communicationFeedback("installApk() "+path+" error : "+e);
			ReaderActivity.appendLog("installApk() "+path+" error : "+e);

		}

	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Quotes a single argument for the shell started by 'su -c'
	 */
	private static String shellQuote(String arg)
	{
		// Each embedded ' becomes '\'' (close quote, escaped quote, reopen). Example: it's ->
		// 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Launch Ebox
	 */
	public void launchBox(Activity act, Context ctx, Intent i)
	{
					launchDorverixEbox(ctx, i);
		ReaderActivity.appendLog("launchBox()");
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Launch Ebox
	 */
	public void launchDorverixEbox(Context ctx, Intent i)
	{
		// Start the activity (check for null/error)
		if (i != null)
		{
			screenModeRoot(Utility.getModel());
			ctx.startActivity(i);
		}
		else
		{
			// i is null here, so the message shows "null".
			ReaderActivity.communicationFeedback("Tried to launch an inexistant application : " + i + " doesn't exist on the device ");
			ReaderActivity.appendLog("launchBox() error : intent (" + i + ") doesn't exist on the device");
		}
	}


	/////////////////////////////////////////////////////////////////
	/**
	 * Open device settings
	 */
	public void openSettings(Context ctx, Activity activity)
	{
		// "off" resets the overscan to 0,0,0,0 before the settings screen is shown.
		screenModeRoot("off");
		ReaderActivity.appendLog("openSettings : get into device settings ");
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Open wifi settings
	 */
	public void openWifiSettings(Context ctx, Activity activity, String modelNumber)
	{
        screenModeRoot("off");
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        ReaderActivity.appendLog("openWifiSettings : get into device wifi settings ");

	}
}
