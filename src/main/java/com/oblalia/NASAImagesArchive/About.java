/*
 * Shows the app's About dialog: a fixed title and multi-paragraph text built with
 * AlertDialog.Builder on the given Context, plus one Ok button. showAbout is static, so callers
 * such as the options menu need no instance.
 */
package com.oblalia.NASAImagesArchive;

import android.app.AlertDialog;
import android.content.Context;

public class About 
{
	public static void showAbout(Context ctx)
	{
		AlertDialog.Builder adb	= new AlertDialog.Builder(ctx);
	    adb.setTitle("About");
	    adb.setMessage("NASA Images Archive\n\n" +
	    		"The bigest NASA images archive on Android market! More than 60 000 images with full information: title, description, release date, object name, object type, position, distance ... in 5 categories: Universe, Solar system, Earth, Aeronautics, Astronauts.\n\n" +
	    		"Disclaimer: This app only provide the easy way to access to NASA images (nasa.gov), it does not own any image. Sometime loading is slow because of over load on NASA's image server, so please be patient and try again later.\n\n" +
	    		"Version 1.0.1b: small bug fix\n\n" +
	    		"Contact me via support@mail.example");
	    // A null listener means Ok only closes the dialog.
	    adb.setPositiveButton("Ok", null);
	    adb.show();
	}
}
