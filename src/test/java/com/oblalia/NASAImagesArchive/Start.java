/*
 * Waiting ends when the last row's thumbnail is no longer 64 pixels wide, which means it has
 * arrived from the host. A timeout prints a note and the rows are printed as they stand.
 */
package com.oblalia.NASAImagesArchive;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ArchiveHost;

/**
 * Starts the app as the phone would, in Robolectric, with the stand-in archive host serving
 * stubs/archive-host, and prints what the launcher screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// Constructing the host also points the JVM's HTTP proxy at it, so it must exist before
		// the activity starts fetching.
		ArchiveHost host = new ArchiveHost(new File("stubs/archive-host"));
		HubbleSpaceTelescope activity = Robolectric.buildActivity(HubbleSpaceTelescope.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		try
		{
			Host.waitFor(() -> list.getChildCount() > 0 && thumbnail(list, list.getChildCount() - 1).getWidth() != 64);
		}
		catch (AssertionError e)
		{
			System.out.println("(timed out waiting for part 0 and its thumbnails)");
		}
		System.out.println("Window title: " + activity.getTitle());
		for (int i = 0; i < list.getChildCount(); i++)
		{
			Bitmap thumb = thumbnail(list, i);
			String title = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
			// Masking with 0xFFFFFF drops the alpha byte, so a pixel of 0xFF102030 prints as
			// #102030.
			System.out.println(String.format("Row %d: %-32s thumbnail %dx%d #%06X", i, title,
				thumb.getWidth(), thumb.getHeight(), thumb.getPixel(0, 0) & 0xFFFFFF));
		}
		host.stop();
	}

	/**
	 * Shared with LauncherTest; the cast assumes the row's image is a BitmapDrawable, which holds
	 * here for both the default picture and a fetched thumbnail.
	 */
	static Bitmap thumbnail(ListView list, int row)
	{
		ImageView view = (ImageView) list.getChildAt(row).findViewById(R.id.thumbnail);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
