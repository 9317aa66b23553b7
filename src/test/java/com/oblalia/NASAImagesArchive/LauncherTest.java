package com.oblalia.NASAImagesArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	private static final String PART =
		"<images><item><id>1</id><title>Part item</title><thumbnail/><lowres/><hires/><htmllink/><catname/></item></images>";

	@Rule public Host host = new Host();
	private HubbleSpaceTelescope activity;
	private ListView list;

	@Before
	public void start() throws Exception
	{
		activity = Robolectric.buildActivity(HubbleSpaceTelescope.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
		waitForPage(0);
	}

	private void waitForPage(int part) throws Exception
	{
		Host.waitFor(() -> activity.getTitle().toString().equals("NASA Images Archive - Page " + part + "/122"));
	}

	private String row(int i)
	{
		return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
	}

	private void select(int part)
	{
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(part);
	}

	private boolean shown(String title)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && title.equals(shadowOf(dialog).getTitle()))
				return true;
		return false;
	}

	@Test
	public void startListsPartZeroWithThumbnailsFromTheHost() throws Exception
	{
		assertEquals(3, list.getChildCount());
		assertEquals("Orion Nebula", row(0));
		assertEquals("Hurricane over the Atlantic", row(2));
	}

	@Test
	public void backNextRandomAndSpinnerLoadBuiltInParts() throws Exception
	{
		activity.findViewById(R.id.btnback).performClick();
		waitForPage(0);
		assertEquals("Orion Nebula", row(0));

		activity.findViewById(R.id.btnnext).performClick();
		waitForPage(1);
		assertEquals("Crab Nebula", row(0));

		activity.findViewById(R.id.btnback).performClick();
		waitForPage(0);
		assertEquals("Orion Nebula", row(0));

		select(3);
		waitForPage(3);
		assertEquals("Eagle Nebula", row(0));

		// Random may pick any part: with all others on the phone, it loads the one it picks.
		for (int part = 4; part < 122; part++)
			Files.write(new File(activity.getFilesDir(), "nasa_" + part + ".xml").toPath(), PART.getBytes(StandardCharsets.UTF_8));
		activity.findViewById(R.id.btnrandom).performClick();
		waitForPage(((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
	}

	@Test
	public void aboutFromTheMenu()
	{
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
