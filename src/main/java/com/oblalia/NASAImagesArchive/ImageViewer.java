package com.oblalia.NASAImagesArchive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Screen that shows one archive image and its description page, and offers save, share and
 * wallpaper actions from its menu.
 */
public class ImageViewer extends Activity {
	private String m_title = "";
	private String m_lowres;
	private String m_hires;
	private String m_htmllink;
	private String m_catname;
	private String m_link = "";
	private String m_id = "";
	private String m_wallpaperpath = "";
	private String m_fullpath = "";
	/**
	 * Guards the three download actions: only one of them runs at a time, and the flag is cleared
	 * only in the handler that receives the result on the UI thread.
	 */
	private boolean m_running = false;
	private ProgressDialog m_progressDialog = null;
	private WebView m_viewer = null;
	private WebView m_viewer_description = null;
	private TextView m_viewer_title = null;
	private Activity m_me = null;
	/**
	 * Selects the mode of saveImageThread: true means the low-res image goes to the cache and is
	 * shown in the viewer, false means it is saved to external storage. The handler resets it
	 * after the first success.
	 */
	private boolean m_cachelowres = false;
	private String m_pathcachelowres = "";
	private String m_cachepath = "";
	private final String m_cachelowresfn = "lowres.jpg";
	private boolean m_savelowres = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.imageviewer);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		m_me = this;

		m_fullpath = getFilesDir().getAbsolutePath() + "/";

		m_cachepath = getBaseContext().getCacheDir() + "/";

		m_viewer = (WebView) findViewById(R.id.viewer);
		m_viewer.getSettings().setBuiltInZoomControls(true);
		m_viewer.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				// The window progress bar runs from 0 to 10000, so a page progress of 0..100 is
				// scaled by 100; for example 45 becomes 4500.
				m_me.setProgress(progress * 100);
			}
		});
		m_viewer_description = (WebView) findViewById(R.id.viewer_description);
		m_viewer_description.setWebViewClient(new MyWebViewClient());
		m_viewer_title = (TextView) findViewById(R.id.viewer_title);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_title = extras.getString("title");
			m_lowres = extras.getString("lowres");
			m_hires = extras.getString("hires");
			m_htmllink = extras.getString("htmllink");
			m_catname = extras.getString("catname");
			m_id = extras.getString("id");
			String title = "Title: " + m_title + ", Category: " + m_catname;
			m_viewer_title.setText(title);
			// cache the low-res image first so the viewer can show it
			m_cachelowres = true;
			saveImageThread();
		}
		// set the title of this window
		setTitle(m_title);
	}

	/**
	 * Returns the whole response body with line breaks removed, or an empty string on any of the
	 * caught failures.
	 */
	private String loadData(String query) {

		StringBuffer buffer = new StringBuffer();
		try {
			URL u = new URL(query);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();

			InputStream in = c.getInputStream();

			BufferedReader r = new BufferedReader(new InputStreamReader(in));

			for (;;) {
				String line = r.readLine();

				if (line == null) {
					break;
				} else
					buffer.append(line);
			}

			c.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		} catch (ProtocolException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (NullPointerException e) {
			e.printStackTrace();
			return "";
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return "";
		}

		return buffer.toString();
	}

	/**
	 * Copies the resource at imgurl into path in 1 KB chunks. Returns false, after logging, when
	 * the download or the copy fails.
	 */
	private boolean saveImageToFile(String imgurl, String path) {
		try {
			URL url = new URL(imgurl);
			InputStream is = (InputStream) url.getContent();
			try (is; FileOutputStream fos = new FileOutputStream(path)) {
				byte[] b = new byte[1024];
				int n = 0;
				while ((n = is.read(b)) >= 0) {
					fos.write(b, 0, n);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e("IOException", e.toString());
			return false;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewermenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;

		switch (item.getItemId()) {
		case R.id.menu_setwallpaper:
			setWallpaper();
			flag = true;
			break;
		case R.id.menu_shareimg:
			sendImageThread();
			flag = true;
			break;
		case R.id.menu_save:
			saveImageThread();
			flag = true;
			break;
		case R.id.menuviewer_about:
			About.showAbout(this);
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	private void sendImageThread() {
		// this thread is used to get the image from the site
		if (!m_running) {
			m_running = true;
			// first of all get the image
			m_progressDialog = ProgressDialog.show(ImageViewer.this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();

			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					m_running = false;
					m_progressDialog.dismiss();
					String path = (String) message.obj;
					// The worker sends the literal string "false" when no file path could be made;
					// any other value is taken as the path of the downloaded file.
					if (path.compareTo("false") != 0) {
						// get the image uri and then send it
						File fsend = new File(path);
						Uri u = Uri.fromFile(fsend);
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_SUBJECT, m_title);
						// This second setType replaces "message/rfc822", so the chooser offers
						// apps that accept a JPEG stream.
						i.setType("image/jpeg");
						i.putExtra(Intent.EXTRA_STREAM, u);
						startActivity(Intent.createChooser(i, "Send mail:"));
					} else {
						// if we cannot create the file
						Toast.makeText(ImageViewer.this,
								"Cannot send this image", Toast.LENGTH_SHORT)
								.show();
					}
				}
			};

			// this thread downloads the image in the background
			Thread thread = new Thread() {
				public void run() {
					// try to create the file
					File dir = getArchiveDir(); // this is the sdcard
					String msg = "false";
					if (dir != null) {
						// if we successfully create the save-to-file
						// write the data to that directory
						String fn = m_id + ".jpg"; // this filename is the same
													// as the lowres version
						String path = fileInDir(dir, fn);
						if (path != null) {
							// we need to get the image from lowres link
							String myurl = encodeUrl(m_lowres);
							if (saveImageToFile(myurl, path)) {
								msg = path;
							}
						}
					}
					Message message = handler.obtainMessage(1, msg);
					handler.sendMessage(message);
				}

			};
			thread.start();
		}
	}

	/**
	 * Returns the nasa_archive folder on external storage, creating it if needed. Returns null if
	 * storage is not mounted or the folder cannot be created.
	 */
	private File getArchiveDir() {
		// this function is used to get the main directory for this app
		// if we have a directory
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// get the sub-dir
			File file = new File(path + "/nasa_archive");
			if (!file.exists()) {
				// if this file doesn't exist then create it
				boolean isCreated = file.mkdir();
				if (!isCreated) {
					Log.e("CREATE DIR ERROR",
							"Cannot create dir " + file.toString());
					file = null;
				}
			}
			return file;
		} else
			Log.d("===========", "sdcard error");
		return null;
	}

	private void sendLink() {
		// This function is used to send a web link to one of your friends
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, m_title);
		i.putExtra(Intent.EXTRA_TEXT, m_link);
		startActivity(Intent.createChooser(i, "Send mail:"));
	}

	private void saveImageThread() {
		// this thread is used to get the image from the site
		if (!m_running) {
			m_running = true;
			// first of all get the image
			m_progressDialog = ProgressDialog.show(ImageViewer.this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();

			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					m_running = false;
					m_progressDialog.dismiss();
					String path = (String) message.obj;
					if (path.compareTo("false") != 0) {
						// The cached-preview branch shows the downloaded file and only then loads
						// the description page. No save toast is shown for this first download.
						if (m_cachelowres) {
							m_cachelowres = false;
							// if we want to cache the low-res image then set the url to our image viewer to that cache
							String lowresurl = "file://" + m_pathcachelowres;
							m_viewer.loadUrl(lowresurl);
							// set the description as well
							String desurl = "http://m.nasaarchive.example/data/nasaarchive/html/"
									+ m_htmllink;
							m_viewer_description.loadUrl(desurl);
						} else {
							// announce that we have saved the image to this
							// folder
							String msg = "Image was saved to: " + path;
							Toast.makeText(ImageViewer.this, msg,
									Toast.LENGTH_SHORT).show();
							new MediaScannerNotifier(ImageViewer.this, path,
									"image/jpeg");
						}
					} else {
						// if we cannot create the file
						Toast.makeText(ImageViewer.this,
								"Cannot save this image", Toast.LENGTH_SHORT)
								.show();
					}
				}
			};

			// this thread downloads the image in the background
			Thread thread = new Thread() {
				public void run() {
					String msg = "false";
					if (m_cachelowres) {
						// we need to create a temporary filepath for this image
						m_pathcachelowres = m_me.getBaseContext().getCacheDir()
								+ "/" + m_cachelowresfn;
						msg = m_pathcachelowres;
						String myurl = encodeUrl(m_lowres);
						saveImageToFile(myurl, m_pathcachelowres);
					} else {
						// otherwise the low-res image will be saved to sdcard
						if (m_savelowres) {
							File dir = getArchiveDir();
							if (dir != null) {
								// if we successfully create the save-to-file
								// write the data to that directory
								String fn = m_id + ".jpg"; // this filename is
															// the same as the
															// lowres version
								String path = fileInDir(dir, fn);
								if (path != null) {
									// we need to get the image from lowres link
									String myurl = encodeUrl(m_lowres);
									if (saveImageToFile(myurl, path)) {
										msg = path;
									}
								}
							}
						}
					}

					Message message = handler.obtainMessage(1, msg);
					handler.sendMessage(message);
				}

			};
			thread.start();
		}
	}

	private void setWallpaper() {
		// This function is used to set the current image as a wallpaper
		// this thread is used to get the image from the site
		if (!m_running) {
			m_running = true;
			// first of all get the image
			m_progressDialog = ProgressDialog.show(ImageViewer.this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();

			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					m_running = false;
					m_progressDialog.dismiss();
					// get the image path and then set it to a wallpaper
					Bitmap bitmap;

					try (FileInputStream fis = new FileInputStream(m_wallpaperpath)) {
						// If m_wallpaperpath is empty because fileInDir refused the name or the
						// download failed, opening the stream throws FileNotFoundException and
						// the error dialog is shown.
						bitmap = BitmapFactory.decodeStream(fis);
						getApplicationContext().setWallpaper(bitmap);
						MessageBox("Your wallpaper was set!");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// if we cannot create the file
						MessageBox("Sorry, there was an error. Cannot set this image as wallpaper");
					} catch (IOException e) {
						e.printStackTrace();
						MessageBox("Sorry, there was an error. Cannot set this image as wallpaper");
					}
				}
			};

			// this thread downloads the image in the background
			Thread thread = new Thread() {
				public void run() {
					// save the image in the app's files directory, named
					// after the image id
					String fn = m_id + ".jpg";
					String myurl = encodeUrl(m_lowres);
					// we need to get the image from lowres link
					String path = fileInDir(new File(m_fullpath), fn);
					if (path != null) {
						m_wallpaperpath = path;
						if (!saveImageToFile(myurl, m_wallpaperpath)) {
							m_wallpaperpath = "";
						}
					} else {
						m_wallpaperpath = "";
					}
					Message message = handler.obtainMessage(1, m_wallpaperpath);
					handler.sendMessage(message);
				}

			};
			thread.start();
		}
	}

	/**
	 * Both paths are made canonical, so "../" parts and symlinks are resolved before comparing.
	 * The name must resolve to a direct child of dir; for example "a/b.jpg" or "../x.jpg" give
	 * null. The returned path is built from the original dir, not the canonical one.
	 */
	private String fileInDir(File dir, String name) {
		// returns the path of name inside dir, or null if it would lie elsewhere
		try {
			File base = dir.getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			if (base.equals(target.getParentFile())) {
				return new File(dir, name).getAbsolutePath();
			}
		} catch (IOException e) {
			Log.e("IOException", e.toString());
		}
		return null;
	}

	private void MessageBox(String msg) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Hubble Space");
		adb.setMessage(msg);
		adb.setPositiveButton("OK", null);
		adb.show();
	}

	private class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// show the image wrapped in a simple page
			StringBuilder sb = new StringBuilder();

			sb.append("<html><head>");
			sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
			sb.append("<title>Hubble Space</title></head>");
			sb.append("<body><p>");
			// The url is inserted as-is, so a quote inside it ends the src attribute.
			sb.append("<img border=\"0\" src=\"" + url + "\">");
			sb.append("</p></body></html>");

			m_viewer.loadData(sb.toString(), "text/html", "utf-8");

			// Returning true stops the WebView from navigating on its own; the page built here
			// replaces the viewer content.
			return true;
		}

	}

	/**
	 * Splits the URL and rebuilds it through the multi-argument URI constructor, which quotes
	 * illegal characters; for example a space in the path becomes %20. The fragment is dropped,
	 * and the port is also dropped because it is not passed. On a parse failure the input comes
	 * back unchanged.
	 */
	private String encodeUrl(String orgurl) {
		// re-encode the url so that special characters are escaped
		URL url = null;
		try {
			url = new URL(orgurl);
			URI uri;
			try {
				uri = new URI(url.getProtocol(), url.getHost(), url.getPath(),
						url.getQuery(), null);
				return uri.toString();
			} catch (URISyntaxException e) {
				return orgurl;
			}
		} catch (MalformedURLException e) {
			return orgurl;
		}
	}
}
