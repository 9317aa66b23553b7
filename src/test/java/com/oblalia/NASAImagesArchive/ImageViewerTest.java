/*
 * Exercises the ImageViewer activity, opened with the intent the launcher sends when row 0 is
 * tapped while the host serves that row's low-res image. Each test begins once the preview web
 * view has loaded a local file holding the served bytes. The tests check the title, the
 * title-and-category line and the description page, that a tapped description link opens in the
 * image view, and that the menu saves, shares, sets the wallpaper and shows About.
 */
package com.oblalia.NASAImagesArchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest
{
	@Rule public Host host = new Host();
	private ImageViewer viewer;

	@Before
	public void open() throws Exception
	{
		// setClass retargets the launcher's intent to ImageViewer and keeps its extras, so this
		// activity receives what a row tap sends.
		Intent intent = ViewerTest.tapFirstRow(host).setClass(RuntimeEnvironment.getApplication(), ImageViewer.class);
		viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		ViewerTest.waitForPreview((WebView) viewer.findViewById(R.id.viewer));
	}

	@Test
	public void showsImageAndDescriptionAndFollowsALink()
	{
		assertEquals("Orion Nebula", viewer.getTitle().toString());
		TextView title = (TextView) viewer.findViewById(R.id.viewer_title);
		assertEquals("Title: Orion Nebula, Category: Universe", title.getText().toString());
		WebView description = (WebView) viewer.findViewById(R.id.viewer_description);
		assertEquals("http://m.nasaarchive.example/data/nasaarchive/html/10001.html",
			shadowOf(description).getLastLoadedUrl());

		String link = Host.URL + "hires/10001.jpg";
		// A true return means the description's client handles the link itself; the next check
		// shows it went into the image view as an img tag.
		assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, link));
		WebView image = (WebView) viewer.findViewById(R.id.viewer);
		assertTrue(shadowOf(image).getLastLoadData().data.contains("<img border=\"0\" src=\"" + link + "\">"));
	}

	@Test
	public void menuSavesSharesAndSetsTheWallpaper() throws Exception
	{
		// The save is followed by a media scan, which needs a provider under "media"; storage must
		// also read as mounted, or saving reports failure.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File saved = new File(Environment.getExternalStorageDirectory(), "nasa_archive/10001.jpg");
		assertEquals("Image was saved to: " + saved.getPath(), ViewerTest.toastAfter(viewer, R.id.menu_save));
		assertArrayEquals(ViewerTest.LOWRES, Files.readAllBytes(saved.toPath()));
		// Deleting the saved file makes the share step write it again, which the check after the
		// share relies on.
		saved.delete();

		shadowOf(viewer).clickMenuItem(R.id.menu_shareimg);
		// Sharing completes asynchronously, so the test idles until the chooser has been started.
		Host.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertArrayEquals(ViewerTest.LOWRES, Files.readAllBytes(saved.toPath()));

		assertEquals("Your wallpaper was set!", ViewerTest.boxAfter(viewer, R.id.menu_setwallpaper));
	}

	@Test
	public void aboutFromTheMenu()
	{
		shadowOf(viewer).clickMenuItem(R.id.menuviewer_about);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
