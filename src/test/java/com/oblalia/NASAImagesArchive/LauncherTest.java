/*
 * Drives the launcher activity against the host: part 0's list and thumbnails, Back, Next, Random,
 * the spinner, and the Download dialog raised by a part that is not yet on the phone. A part
 * counts as on the phone when nasa_N.xml is in the files directory. Yes fetches the part into that
 * file and lists it. No leaves the list as it was. A missing or broken-off download ends in the
 * Error dialog and keeps no file. Each wait keys on the window title, which names the listed page
 * out of 122.
 */
package com.oblalia.NASAImagesArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
	/**
	 * A one-item part whose empty elements leave the row with only a title; writing it as part N
	 * makes part N list "Part item" as row 0.
	 */
	private static final String PART =
		"<images><item><id>1</id><title>Part item</title><thumbnail/><lowres/><hires/><htmllink/><catname/></item></images>";

	@Rule public Host host = new Host();
	private HubbleSpaceTelescope activity;
	private ListView list;

	@Before
	public void start() throws Exception
	{
		// Only row 0's thumbnail is served, and it is put before the activity starts so that the
		// first fetch finds it.
		host.put("thumb/10001.jpg", Host.jpeg(0x2050D0));
		activity = Robolectric.buildActivity(HubbleSpaceTelescope.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
		waitForPage(0);
	}

	private void waitForPage(int part) throws Exception
	{
		// The title reads "Page N/122" only once part N is listed, so a load counts as finished
		// when the title matches.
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

	private static AlertDialog dialog(String title)
	{
		// Every shown dialog is scanned, not only the latest, since an Error dialog can follow a
		// Download one; null means none with that title is still showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && title.equals(shadowOf(dialog).getTitle()))
				return (AlertDialog) dialog;
		return null;
	}

	private void answer(int part, int button) throws Exception
	{
		select(part);
		// Selecting a part that is not on the phone asks first, so the test waits for that dialog
		// before pressing the given button.
		Host.waitFor(() -> dialog("Download") != null);
		dialog("Download").getButton(button).performClick();
	}

	private int thumbnailWidth(int i)
	{
		// Thumbnails are told apart by bitmap width: served images are 16 pixels wide and the
		// default picture is 64 in these tests.
		return Start.thumbnail(list, i).getWidth();
	}

	@Test
	public void startListsPartZeroWithThumbnailsFromTheHost() throws Exception
	{
		assertEquals(3, list.getChildCount());
		assertEquals("Orion Nebula", row(0));
		assertEquals("Hurricane over the Atlantic", row(2));
		// Row 0's thumbnail arrives from the host; row 1's is missing there and keeps default_pic.
		Host.waitFor(() -> thumbnailWidth(0) == 16);
		assertEquals(64, thumbnailWidth(1));
	}

	@Test
	public void yesDownloadsAPartAndListsIt() throws Exception
	{
		host.put("html/cache/xml/nasa_4.xml", PART.getBytes(StandardCharsets.UTF_8));
		answer(4, DialogInterface.BUTTON_POSITIVE);
		waitForPage(4);
		assertEquals("Part item", row(0));
		// Yes keeps the download as nasa_4.xml, the same file that makes a later selection load
		// without asking.
		assertTrue(new File(activity.getFilesDir(), "nasa_4.xml").isFile());
	}

	@Test
	public void noLeavesTheListAsItWas() throws Exception
	{
		answer(4, DialogInterface.BUTTON_NEGATIVE);
		Host.waitFor(() -> dialog("Download") == null);
		assertEquals("NASA Images Archive - Page 0/122", activity.getTitle().toString());
		assertEquals("Orion Nebula", row(0));
		assertFalse(new File(activity.getFilesDir(), "nasa_4.xml").exists());
	}

	@Test
	public void aPartTheHostLacksEndsInTheErrorDialog() throws Exception
	{
		// Nothing is put at part 5's path, so the host answers 404.
		answer(5, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> dialog("Error") != null);
		assertEquals("There was an error when downloading file!", shadowOf(dialog("Error")).getMessage());
		assertEquals("NASA Images Archive - Page 0/122", activity.getTitle().toString());
	}

	@Test
	public void aDownloadBrokenOffLeavesNoFileBehind() throws Exception
	{
		// A host that sends the start of each answer and then closes the connection.
		try (ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// Each connection reads the request headers up to the blank line, sends a 200 with a
			// single 8-byte chunk and closes without the closing zero chunk, so the body ends
			// early. Errors are ignored so the loop continues until the socket is closed.
			new Thread(() -> {
				while (!cut.isClosed())
					try (Socket socket = cut.accept())
					{
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						while (!request.readLine().isEmpty());
						socket.getOutputStream().write(
							"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n<images>\r\n".getBytes(StandardCharsets.US_ASCII));
					}
					catch (Exception e)
					{
					}
			}).start();
			// Setting the proxy port to this socket sends the app's next download here instead of
			// to the host; Host.after clears the property afterwards.
			System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
			answer(7, DialogInterface.BUTTON_POSITIVE);
			Host.waitFor(() -> dialog("Error") != null);
		}
		// The half-received part must not be kept as nasa_7.xml, or selecting part 7 again would
		// load it without asking.
		assertFalse(new File(activity.getFilesDir(), "nasa_7.xml").exists());
	}

	@Test
	public void nextWhileAPartLoadsLoadsTheNextPart() throws Exception
	{
		// Part 4 is long enough to be still loading when Next is pressed.
		StringBuilder part4 = new StringBuilder("<images>");
		// With 100000 items, part 4 is still loading after the 20 ms pause below.
		for (int i = 0; i < 100000; i++)
			part4.append("<item><id>4</id><title>Part four</title></item>");
		// Both parts are written directly into the files directory, so selecting them loads them
		// without the Download dialog.
		Files.write(new File(activity.getFilesDir(), "nasa_4.xml").toPath(), (part4 + "</images>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(activity.getFilesDir(), "nasa_5.xml").toPath(), PART.getBytes(StandardCharsets.UTF_8));
		select(4);
		// Idling the main looper starts part 4's load, and the sleep gives the worker time to
		// begin before Next is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
		activity.findViewById(R.id.btnnext).performClick();
		// Next moves from the selected part 4 to part 5; row 0 must come from part 5, not from
		// part 4 finishing later.
		waitForPage(5);
		assertEquals("Part item", row(0));
	}

	@Test
	public void aDownloadedPartLoadsWithoutAsking() throws Exception
	{
		Files.write(new File(activity.getFilesDir(), "nasa_6.xml").toPath(), PART.getBytes(StandardCharsets.UTF_8));
		select(6);
		waitForPage(6);
		assertEquals("Part item", row(0));
		assertNull(dialog("Download"));
	}

	@Test
	public void backNextRandomAndSpinnerLoadBuiltInParts() throws Exception
	{
		// Back on part 0 stays at part 0.
		activity.findViewById(R.id.btnback).performClick();
		waitForPage(0);
		assertEquals("Orion Nebula", row(0));

		activity.findViewById(R.id.btnnext).performClick();
		waitForPage(1);
		assertEquals("Crab Nebula", row(0));

		activity.findViewById(R.id.btnback).performClick();
		waitForPage(0);
		assertEquals("Orion Nebula", row(0));

		// Parts 0 to 3 load without a file or a download.
		select(3);
		waitForPage(3);
		assertEquals("Eagle Nebula", row(0));

		// Random may pick any part: with all others on the phone, it loads the one it picks.
		for (int part = 4; part < 122; part++)
			Files.write(new File(activity.getFilesDir(), "nasa_" + part + ".xml").toPath(), PART.getBytes(StandardCharsets.UTF_8));
		// The spinner shows whatever part Random picked, so the title must name that same page.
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
