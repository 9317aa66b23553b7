/*
 * Shows one archive image on a two-tab screen. The first tab's WebView shows the low-resolution
 * image and the second loads an HTML description page. onCreate reads the image fields from the
 * launching intent and starts a background download into the cache, and the same routine later
 * saves the image to external storage. Save, share and set-wallpaper each download on a plain
 * Thread and hand a String result to a Handler on the UI thread, where "false" or an empty string
 * marks failure. The shared m_running flag and progress dialog allow only one such job at a time.
 */
package com.oblalia.NASAImagesArchive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class nasatab extends Activity 
{
	/**
	 * Starts empty so setTitle at the end of onCreate has a value even when the intent carries no
	 * extras.
	 */
	private String	m_title			= "";		
	private String	m_link			= "";
	/**
	 * These four are filled only from the intent extras in onCreate; m_lowres is the URL that
	 * every download in this class fetches.
	 */
	private String	m_lowres;
	private String	m_hires;
	private String	m_htmllink;
	private String	m_catname;
	/**
	 * Names every saved copy as m_id + ".jpg", so an id of "42" gives "42.jpg" in whichever folder
	 * the job uses.
	 */
	private String	m_id			= "";
	/**
	 * Written by the wallpaper worker thread and read by its handler; an empty value marks a
	 * failed download.
	 */
	private String 	m_wallpaperpath = "";
	/**
	 * App-private files folder with a trailing slash; wallpaper downloads are stored here rather
	 * than on external storage.
	 */
	private String  m_fullpath		= "";
    /**
     * Set on the UI thread before a job starts and cleared in that job's handler; while it is
     * true, further save, share and wallpaper requests are ignored.
     */
    private boolean	m_running		= false;
    private ProgressDialog 		m_progressDialog = null;	
    private WebView  			m_viewer = null;        
    private WebView  			m_viewer_description = null;
    private TextView			m_viewer_title = null;
    private Activity  			m_me = null;	
    /**
     * Chooses the mode of saveImageThread: true means download the preview into the cache and fill
     * the viewers, false means save a copy to external storage.
     */
    private boolean   			m_cachelowres = false;
    private String    			m_pathcachelowres = "";
    private String              m_cachepath = "";
    private final String	    m_cachelowresfn = "lowres.jpg";	
    /**
     * When false, the save branch skips the download and the handler reports failure.
     */
    private boolean		  		m_savelowres = true;
    
    private TabHost mTabHost = null;    
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		// Must come before setContentView or the window rejects the feature; the WebViews'
		// progress callbacks then drive this bar.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.tablayout);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
		m_me = this;		
		m_fullpath = getFilesDir().getAbsolutePath() + "/";		
		
		m_cachepath = getBaseContext().getCacheDir() + "/";	
		
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // Required before tabs are added, because this TabHost is found by id rather than managed
        // by a TabActivity.
        mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        
        // The tab views are built before the extras are read because createtab1view assigns
        // m_viewer_title, which is used a few lines below.
        View view1 = createtab1view(this);
        setupTab1(view1, "Image");
        View view2 = createtab2view(this);
        setupTab2(view2, "Infos");        
		
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) 
		{
			m_title        = extras.getString("title");	
			m_lowres       = extras.getString("lowres"); 
			m_hires        = extras.getString("hires");
			m_htmllink     = extras.getString("htmllink");
			m_catname      = extras.getString("catname");
			m_id           = extras.getString("id");
			String title   = "Title: "+m_title+", Category: " + m_catname;
			m_viewer_title.setText(title);			
			// Set before saveImageThread so this first run downloads into the cache and fills the
			// viewers instead of saving to external storage.
			m_cachelowres  = true;
			saveImageThread();				
		}
		setTitle(m_title);	
	}
       
    /**
     * The factory hands back the prebuilt view; the tag serves as both the tab id and its visible
     * label.
     */
    private void setupTab2(final View view, final String tag)
    {    	
        View tabview = createTabView(mTabHost.getContext(), tag);
        TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabContentFactory() {
            public View createTabContent(String tag) {return view;}
        });
        mTabHost.addTab(spec);
    }
    
    private void setupTab1(final View view, final String tag) 
    {
        View tabview = createTabView(mTabHost.getContext(), tag);        
        TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabContentFactory() {
            public View createTabContent(String tag) {return view;}
        });
        mTabHost.addTab(spec);
    }

    /**
     * Inflates the custom tab indicator layout and puts the label text into it.
     */
    private static View createTabView(final Context context, final String text) 
    {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

        
    private View createtab1view(Context context) 
    { 	    	
    	View view = LayoutInflater.from(context).inflate(R.layout.tab1layout, null);  
    	m_viewer = (WebView) view.findViewById(R.id.viewer);	          	    
    	m_viewer.getSettings().setBuiltInZoomControls(true);        
        m_viewer.setWebChromeClient(new WebChromeClient() 
        {        	    
        	public void onProgressChanged(WebView view, int progress) 
        	{        		
        		// WebView reports 0 to 100 while the window progress bar uses 0 to 10000, so 50
        		// percent becomes 5000, half the bar.
        		m_me.setProgress(progress * 100);
        	}
        });
        
        m_viewer_title = (TextView) view.findViewById(R.id.viewer_title);
        return view;
    }    

    private View createtab2view(Context context) 
    { 	    	
    	View view = LayoutInflater.from(context).inflate(R.layout.tab2layout, null);  
    	
    	m_viewer_description = (WebView) view.findViewById(R.id.viewer_description);
    	m_viewer_description.getSettings().setBuiltInZoomControls(true);
    	m_viewer_description.setWebChromeClient(new WebChromeClient() 
        {         	    
        	public void onProgressChanged(WebView view, int progress) 
        	{        		
        		m_me.setProgress(progress * 100);
        	}
        });        
        return view;
    }    
    
    /**
     * Opens the URL and copies the stream to path in 1 KB chunks until read returns -1;
     * try-with-resources closes both streams. It returns true only when the whole copy ends
     * without an IOException. A malformed URL is also an IOException, so it yields false.
     */
    private boolean saveImageToFile (String imgurl, String path)
	{
    	try
		{
			InputStream is;
			URL url = new URL(imgurl);
			is = (InputStream) url.getContent();						
			try (is; FileOutputStream fos = new FileOutputStream(path))
			{
				byte[] b = new byte[1024];
				int n = is.read(b);
				while (n >= 0) 
				{				
					fos.write(b, 0, n);
					n = is.read(b);
				}
			}
			return true;
		}
		catch (IOException e) {
			// Callers report a failed or partial download as a failure.
			Log.e("IOException",e.toString());
			return false;
		} 					
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		getMenuInflater().inflate(R.menu.viewermenu, menu);
		return true;
	}

	/**
	 * Handled items return true; unknown ids fall through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		boolean result = true;
	
		switch (item.getItemId()) 
		{				
			case R.id.menu_setwallpaper:	
				setWallpaper();
				break;
				
			case R.id.menu_save:
				// After the first preview result has cleared m_cachelowres, this takes the
				// save-to-storage branch.
				saveImageThread();
				break;
			
			case R.id.menu_shareimg:
				sendImageThread();
				break;
			case R.id.menuviewer_about:	
				About.showAbout(this);
				break;
			
			default:
				result = super.onOptionsItemSelected(item);	
				break;			
		}	
		return result;
	}
	
	/**
	 * Downloads the low-res image into the external archive folder, then the handler opens a share
	 * chooser with that file attached.
	 */
	private void sendImageThread()
	{
		if (!m_running)
		{			
			m_running = true;
			m_progressDialog = ProgressDialog.show(this, "Loading", "Please wait a moment ...", true);		

			m_progressDialog.show(); 

			final Handler handler = new Handler() 
			{
			    public void handleMessage (Message message) 
			    {
			    	m_running = false;
					m_progressDialog.dismiss();
					String path = (String)message.obj;					
					// "false" is the worker's failure sentinel; any other value is the saved file
					// path.
					if (path.compareTo("false")!=0)
					{						
						File fsend = new File(path);
						Uri u = Uri.fromFile(fsend);						
						Intent i = new Intent(Intent.ACTION_SEND);						
						i.setType("message/rfc822");	
						i.putExtra(Intent.EXTRA_SUBJECT, m_title);	
						// This second setType replaces the first, so the intent goes out as
						// image/jpeg.
						i.setType("image/jpeg");
						i.putExtra(Intent.EXTRA_STREAM, u);
						startActivity(Intent.createChooser(i, "Send mail:"));							
					}					
					else
					{
						Toast.makeText(nasatab.this, "Cannot send this image",Toast.LENGTH_SHORT).show(); 
					}
			    }
			};
	
			Thread t = new Thread() 
			{						
				public void run () 
				{			
					// Runs on the worker thread so disk and network work stay off the UI thread;
					// msg stays "false" if storage is unmounted, the name is refused or the
					// download fails.
					File dir = getArchiveDir();					
					String msg = "false";
					if (dir != null)
					{										 
						String fn = m_id + ".jpg";						
						String path = fileInDir(dir, fn);
						if (path != null)
						{
							String myurl = encodeUrl(m_lowres);						
							if (saveImageToFile(myurl,path))
								msg = path;
						}
					}					
					// The what value 1 is never checked by the handler. The message is delivered
					// on the UI thread, where the Handler was created.
					Message message = handler.obtainMessage(1, msg);
					handler.sendMessage(message);
				}
			};
			t.start();		
		}
	}	

    /**
     * Returns the nasa_archive folder on external storage and creates it if missing. It returns
     * null when storage is not mounted or mkdir fails. mkdir creates only this one level under the
     * storage root.
     */
    private File getArchiveDir()
    {
    	File file = null;
    	String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();						
    		file = new File(path+"/nasa_archive");
    		
			// check if external storage directory exist. If not, create it
    		if (!file.exists())
    		{
    			boolean isCreated = file.mkdir();    		
    			if(!isCreated)
    			{
    				Log.e("CREATE DIR ERROR","Cannot create dir "+file.toString());
    				file = null;
    			}
    		}			
		} 
		else{
			Log.d("===========","sdcard error");
		}
		return file;
    }
    
    
    private void sendLink()
    {  	
    	// Launch Email application, with the link as text
		Intent i = new Intent(Intent.ACTION_SEND);						
		i.setType("message/rfc822");	
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, m_title);						
		i.putExtra(android.content.Intent.EXTRA_TEXT, m_link);						
		startActivity(Intent.createChooser(i, "Send mail:"));			
    }
    
    private void saveImageThread()
	{
    	if (!m_running)
		{			
			m_running = true;
			m_progressDialog = ProgressDialog.show(this, "Loading", "Please wait a moment ...", true);		

			m_progressDialog.show(); 

			final Handler handler = new Handler() 
			{
			    public void handleMessage (Message message) 
			    {
			    	m_running = false;
					m_progressDialog.dismiss();					
										
					String path = (String)message.obj;
					// The handler reads the same flag the worker read before clearing it, so both
					// sides agree on which mode produced the result.
					if (m_cachelowres)
					{	
						m_cachelowres = false;					
						// load to WebView						
						if (path.compareTo("false")!=0)						
						{
							String lowresurl = "file://"+m_pathcachelowres;
							m_viewer.loadUrl(lowresurl);
						}
						else
						{
							String content = "<html><head>"+
							"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>NASA Images Archive</title></head><body>"+ 							
							"<p>There was an error when loading image. Maybe the NASA's image server is down! "+
							"Please try again later</p>"+																							
							"</body></html>";					
							m_viewer.loadData(content, "text/html", "utf-8");
						}
						// The description page loads whether or not the image download succeeded.
						String desurl = "http://m.archive-host.example/data/nasaarchive/html/"+m_htmllink;
						m_viewer_description.loadUrl(desurl);									
					}					
					else
					{						
						if (path.compareTo("false")!=0)
						{						
							String msg = "Image was saved to: " + path;
							Toast.makeText(nasatab.this, msg, Toast.LENGTH_SHORT).show();							
							// add image to gallery
							new MediaScannerNotifier(nasatab.this, path, "image/jpeg");							
						}
						else
						{
							Toast.makeText(nasatab.this, "Cannot save this image. Maybe the NASA's image server is down! "+
																"Please try again later",Toast.LENGTH_SHORT).show(); 
						}						
					}
			    }
			};
	
			Thread t = new Thread() 
			{						
				public void run () 
				{	
					String msg = "false";					
					if (m_cachelowres)
					{		
						// Rebuilt on the worker thread; it yields the same path as m_cachepath
						// plus the fixed name.
						m_pathcachelowres = m_me.getBaseContext().getCacheDir() + "/" + m_cachelowresfn;						
						// Removes any earlier preview so no old image stays under this fixed name
						// after a failed download.
						delFile(m_pathcachelowres);
						// A failed download sends "false", and the handler shows the error page.
						String myurl = encodeUrl(m_lowres);						
						if (saveImageToFile(myurl, m_pathcachelowres))
							msg = m_pathcachelowres;
					}				
					else
					{ 
						if (m_savelowres)
						{
							File dir = getArchiveDir();					
							if (dir != null)
							{										 
								String fn = m_id + ".jpg";						
								String path = fileInDir(dir, fn);
								if (path != null)
								{
									String myurl = encodeUrl(m_lowres);						
									if (saveImageToFile(myurl,path))
										msg = path;
								}
							}
						}
					}
				    			
					Message message = handler.obtainMessage(1, msg);
					handler.sendMessage(message);
				}
			};
			t.start();		
		}	    		
	}     

	
    /**
     * Downloads the low-res image into app-private storage, then the handler decodes it and sets
     * it as the wallpaper, reporting either outcome in a dialog.
     */
    private void setWallpaper() 
	{		
    	if (!m_running)
    	{
	    	m_running = true;
			m_progressDialog = ProgressDialog.show(this, "Loading", "Please wait a moment ...", true);     	
	
			m_progressDialog.show();
			
			final Handler handler = new Handler()
			{
				public void handleMessage (Message message) 
			    {
					m_running = false;									
					m_progressDialog.dismiss();
						
	    	        // Reads the shared field rather than message.obj; both hold the same string.
	    	        try (FileInputStream fis = new FileInputStream(m_wallpaperpath))
	    	        {    	        	
	    	            Bitmap bitmap = BitmapFactory.decodeStream(fis);    	
	
	    	            getApplicationContext().setWallpaper(bitmap);	            
	    	            MessageBox("Your wallpaper was set!");	            
	    	            
	    	        } 
	    	        catch (FileNotFoundException e) 
	    	        {	    	    	        		
	    	        	e.printStackTrace();
	    	        	MessageBox("Sorry, there was an error. Cannot set this image as wallpaper");
	    	        } 
	    	        catch (IOException e) 
	    	        {
	    	            e.printStackTrace();
	    	            MessageBox("Sorry, there was an error. Cannot set this image as wallpaper");
	    	        }		    						
										
			    }
			
			};
						
			Thread t = new Thread() 
			{						
				public void run () 
				{					
					 String fn = m_id + ".jpg";
					 String myurl = encodeUrl(m_lowres);
					 String path = fileInDir(new File(m_fullpath), fn);
					 // An empty path is sent when fileInDir refuses the name or the download fails.
					 // The handler's FileInputStream then throws FileNotFoundException, which shows
					 // the error box.
					 m_wallpaperpath = (path != null) ? path : "";
					 // Short-circuit: the download runs only when fileInDir accepted the name.
					 if (path != null && !saveImageToFile(myurl,m_wallpaperpath))
					 {
						 m_wallpaperpath = "";
					 }
					 Message message = handler.obtainMessage(1, m_wallpaperpath);
					 handler.sendMessage(message);
				}
			};
			t.start();
    	}
	}

    private void MessageBox(String msg)
	{	
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Hubble Space");
		adb.setMessage(msg);
		// A null listener means OK just dismisses the dialog.
		adb.setPositiveButton("OK",null);
		adb.show();		
	}    
           
    private String encodeUrl(String orgurl) 
    {
        String myurl = "";
        try
        {
        	URL url = new URL(orgurl);
        	URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
        	myurl = uri.toString();                    	
        }
        catch (MalformedURLException e) 
        {
        	myurl = orgurl;
        }
        catch (URISyntaxException e) 
        {
        	myurl = orgurl;
        }  
        return myurl;
    }
    
    /**
     * Resolves both paths canonically and returns null unless the file lies strictly inside dir. A
     * name like "../x.jpg" resolves to the parent folder and is refused, and an empty name
     * resolves to dir itself and is refused too. "42.jpg" passes and is returned joined to dir's
     * absolute, non-canonical path.
     */
    private String fileInDir(File dir, String name)
    {
        try
        {
            File base = dir.getCanonicalFile();
            File f = new File(base, name).getCanonicalFile();
            if (!f.getPath().startsWith(base.getPath() + File.separator))
            {
                return null;
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return dir.getAbsolutePath() + "/" + name;
    }

    private void delFile(String path) 
    {
       File f = new File(path);

       // The result of delete is ignored; the following download truncates the file anyway if it
       // remains.
       if(f.exists()) f.delete(); 
    }
}
