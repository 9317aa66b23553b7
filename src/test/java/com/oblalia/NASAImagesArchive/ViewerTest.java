/*
 * Exercises nasatab, opened with the launcher's row-0 intent, where tab 0 is the image preview and
 * tab 1 the description. ImageViewerTest shares the static helpers. tapFirstRow serves row 0's
 * low-res image and returns the intent the tap sends. waitForPreview waits until the preview shows
 * a local file holding those bytes. toastAfter and boxAfter click a menu item and return the
 * resulting toast text or the message of the "Hubble Space" box. The tests cover saving with
 * storage mounted or not, sharing, the wallpaper, an image the host lacks and an id containing
 * "..".
 */
package com.oblalia.NASAImagesArchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	/**
	 * A solid 16-by-16 image: saved and shared files are compared with it byte for byte, and the
	 * wallpaper by its width of 16.
	 */
	static final byte[] LOWRES = Host.jpeg(0xC03020);

	@Rule public Host host = new Host();
	private Activity viewer;

	/** Serves row 0's low-res image, taps row 0 of the launcher and returns the intent it sends. */
	static Intent tapFirstRow(Host host) throws Exception
	{
		host.put("lowres/10001.jpg", LOWRES);
		HubbleSpaceTelescope launcher = Robolectric.buildActivity(HubbleSpaceTelescope.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.listview);
		Host.waitFor(() -> list.getChildCount() > 0);
		// Row 0 of part 0 is Orion Nebula, whose id 10001 gives the lowres, save and description
		// paths that the tests expect.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// getNextStartedActivity returns the intent the tap started and takes it off the queue.
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** Waits for the cached preview in viewer and checks that it holds the host's bytes. */
	static void waitForPreview(WebView viewer) throws Exception
	{
		Host.waitFor(() -> shadowOf(viewer).getLastLoadedUrl() != null);
		Uri preview = Uri.parse(shadowOf(viewer).getLastLoadedUrl());
		assertEquals("file", preview.getScheme());
		// The preview's path is read from disk, so the viewer must have stored the served bytes
		// there before loading the file.
		assertArrayEquals(LOWRES, Files.readAllBytes(new File(preview.getPath()).toPath()));
	}

	static String toastAfter(Activity activity, int menuItem) throws Exception
	{
		// Resetting first keeps a toast from an earlier call from satisfying the wait.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(menuItem);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static String boxAfter(Activity activity, int menuItem) throws Exception
	{
		shadowOf(activity).clickMenuItem(menuItem);
		// The wait is for a box titled "Hubble Space" in particular, because another dialog may be
		// the latest one.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& "Hubble Space".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private WebView tab(int index)
	{
		TabHost tabs = (TabHost) viewer.findViewById(android.R.id.tabhost);
		// Switching tabs first makes that tab's content current, so the lookup finds its web view:
		// viewer for tab 0, viewer_description otherwise.
		tabs.setCurrentTab(index);
		return (WebView) tabs.getCurrentView().findViewById(index == 0 ? R.id.viewer : R.id.viewer_description);
	}

	@Before
	public void open() throws Exception
	{
		viewer = Robolectric.buildActivity(nasatab.class, tapFirstRow(host)).setup().get();
		waitForPreview(tab(0));
	}

	@Test
	public void viewShowsTitlePreviewAndDescription() throws Exception
	{
		assertEquals("Orion Nebula", viewer.getTitle().toString());
		TextView title = (TextView) tab(0).getRootView().findViewById(R.id.viewer_title);
		assertEquals("Title: Orion Nebula, Category: Universe", title.getText().toString());
		assertEquals("http://m.archive-host.example/data/nasaarchive/html/10001.html",
			shadowOf(tab(1)).getLastLoadedUrl());
	}

	@Test
	public void saveStoresTheImageOnExternalStorage() throws Exception
	{
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File saved = new File(Environment.getExternalStorageDirectory(), "nasa_archive/10001.jpg");
		assertEquals("Image was saved to: " + saved.getPath(), toastAfter(viewer, R.id.menu_save));
		assertArrayEquals(LOWRES, Files.readAllBytes(saved.toPath()));
		// The media scan finishes after the toast, so it is awaited separately through the paths
		// MediaProvider records.
		Host.waitFor(() -> MediaProvider.scanned.contains(saved.getPath()));

		// With storage unmounted, the same menu item must refuse with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(toastAfter(viewer, R.id.menu_save).startsWith("Cannot save this image"));
	}

	@Test
	public void anImageTheHostLacksShowsTheErrorPageAndIsNotSaved() throws Exception
	{
		// Replacing the lowres extra with a path the host lacks makes the image fetch get a 404.
		Intent intent = tapFirstRow(host).putExtra("lowres", Host.URL + "lowres/missing.jpg");
		viewer = Robolectric.buildActivity(nasatab.class, intent).setup().get();
		Host.waitFor(() -> shadowOf(tab(0)).getLastLoadData() != null);
		assertTrue(shadowOf(tab(0)).getLastLoadData().data.contains("There was an error when loading image."));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No image was stored, so saving fails even with storage mounted.
		assertTrue(toastAfter(viewer, R.id.menu_save).startsWith("Cannot save this image"));
	}

	@Test
	public void shareSendsTheStoredImage() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(viewer).clickMenuItem(R.id.menu_shareimg);
		Host.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("Orion Nebula", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI names a file whose bytes must equal the served image.
		assertArrayEquals(LOWRES, Files.readAllBytes(new File(stream.getPath()).toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("Cannot send this image", toastAfter(viewer, R.id.menu_shareimg));
	}

	@Test
	public void setWallpaperSetsTheImage() throws Exception
	{
		assertEquals("Your wallpaper was set!", boxAfter(viewer, R.id.menu_setwallpaper));
		WallpaperManager wallpaper = WallpaperManager.getInstance(viewer);
		// The system wallpaper is read back from the shadow; a width of 16 shows that it came from
		// LOWRES.
		assertEquals(16, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}

	@Test
	public void anIdLeavingTheFilesDirectoryEndsInTheErrorBox() throws Exception
	{
		// An id containing ".." would point one level above the files directory; setting the
		// wallpaper must fail, and no 10001.jpg may appear in the parent directory.
		Intent intent = tapFirstRow(host).putExtra("id", "../10001");
		viewer = Robolectric.buildActivity(nasatab.class, intent).setup().get();
		waitForPreview(tab(0));
		assertEquals("Sorry, there was an error. Cannot set this image as wallpaper",
			boxAfter(viewer, R.id.menu_setwallpaper));
		assertFalse(new File(viewer.getFilesDir().getParentFile(), "10001.jpg").exists());
	}

	@Test
	public void aboutFromTheMenu()
	{
		shadowOf(viewer).clickMenuItem(R.id.menuviewer_about);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
