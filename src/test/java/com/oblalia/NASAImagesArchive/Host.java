package com.oblalia.NASAImagesArchive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.ArchiveHost;

/** The stand-in archive host on a fresh folder that each test fills, and waits for the app's workers. */
class Host extends ExternalResource
{
	/**
	 * The path part matches the folder layout that put writes, since the server maps request paths
	 * onto the folder root.
	 */
	static final String URL = "http://m.archive-host.example/data/nasaarchive/";
	private final TemporaryFolder folder = new TemporaryFolder();
	private ArchiveHost server;

	@Override
	protected void before() throws Throwable
	{
		folder.create();
		server = new ArchiveHost(folder.getRoot());
	}

	@Override
	protected void after()
	{
		// Stopping first also clears the proxy properties, so no later request reaches a deleted
		// folder.
		server.stop();
		folder.delete();
	}

	/** Serves data at the archive host's path /data/nasaarchive/path. */
	void put(String path, byte[] data) throws IOException
	{
		File file = new File(folder.getRoot(), "data/nasaarchive/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	static byte[] jpeg(int rgb)
	{
		// 16 pixels wide, so tests tell a served image from default_pic, which is 64 wide.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "jpg", out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Idles the main looper, where the workers post their results, until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// 1000 rounds with a 10 ms sleep give at least 10 seconds before the test fails.
		for (int i = 0; i < 1000; i++)
		{
			// Idling first runs what the workers posted through runOnUiThread before done is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
