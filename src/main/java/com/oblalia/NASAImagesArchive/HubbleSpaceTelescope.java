/*
 * Shows one numbered part of an image catalogue at a time. Parts 0 to 3 are XML assets shipped
 * with the app, and parts 4 to 121 are XML files in the app's files directory that are downloaded
 * on demand. The Back, Next and Random buttons move to a part by changing the spinner selection,
 * and the spinner's listener either loads that part or offers a download. updateContent parses the
 * chosen part on a worker thread with parseImages and hands the list to a Handler, which rebuilds
 * the list view and opens the viewer activity for a tapped image. DownloadPartTask fetches a
 * missing part over HTTP and, once the file is written, loads it the same way.
 */
package com.oblalia.NASAImagesArchive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HubbleSpaceTelescope extends Activity
{
	/**
	 * Files directory path with a trailing slash, set in onCreate; downloaded parts are stored and
	 * looked up here as nasa_<n>.xml.
	 */
	private String m_fullpath="";
 	private Activity m_me=null;
  	/**
  	 * Images of the last parsed part; the worker thread replaces it, and the UI-thread handler and
  	 * item clicks read it. It is null after a parse error.
  	 */
  	private ArrayList<HubbleImage> m_imglst;
 	private ListView m_lstview = null;
	/**
	 * True from the start of a load until its handler runs, so updateContent never starts two
	 * loads at once.
	 */
	private boolean m_running=false;
	private ProgressDialog m_progressDialog = null;
    private ListViewAdapter m_listAdapter = null;
    private Spinner m_Spinner =null;
	private Button m_btnBack =null;
	private Button m_btnNext =null;
	private Button m_btnRandom =null;
	/**
	 * Part indices below this are read from assets; higher ones come from the files directory.
	 */
	private final int m_builtintotal = 4; // built-in total xml files 
	/**
	 * Number of parts, so valid part indices run from 0 to 121.
	 */
	private final int MAXXML = 122;
    private int m_totalitems =0;
    /**
     * Index of the part shown or requested; the buttons change it, and the spinner listener sets
     * it before loading.
     */
    private int m_currentxml = 0;
    /**
     * Part picked for download; it is kept while the yes/no dialog is open and read by
     * DownloadPartTask on its worker thread and when it finishes.
     */
    private int m_tmpcurrentxml = 0;
    /** Set when a part is asked for while another is still loading; it loads when that one ends. */
    private boolean m_pending = false;
    
	public HubbleSpaceTelescope() 
 	{   		
  		m_imglst = null;
 	}
  
 	@Override
 	public void onCreate(Bundle savedInstanceState) 
 	{
  		super.onCreate(savedInstanceState);
   		setContentView(R.layout.main);
    	m_me=this;
    	m_fullpath=getFilesDir().getAbsolutePath()+"/";
   		m_Spinner = (Spinner) findViewById(R.id.spinner);
  		m_btnBack = (Button) findViewById(R.id.btnback);
  		m_btnNext = (Button) findViewById(R.id.btnnext);
  		m_btnRandom = (Button) findViewById(R.id.btnrandom);
  	 	m_lstview = (ListView) findViewById(R.id.listview);
  		
 	  	// The buttons only move the index and the spinner selection; loading is left to
 	  	// MyOnItemSelectedListener, which reacts to the new selection.
 	  	m_btnBack.setOnClickListener(new View.OnClickListener() 
	    {
	      public void onClick(View v) 
	      {
	    	  // Stops at part 0; from part 5, Back selects part 4.
	    	  if(m_currentxml>0)
	    	  {	    		  
	    		  --m_currentxml;
	    		  m_Spinner.setSelection(m_currentxml);
	    	  }
	      }
	    });
 	  	m_btnNext.setOnClickListener(new View.OnClickListener() 
	    {
	      public void onClick(View v) 
	      {
	    	  // parts are numbered 0 .. MAXXML-1
	    	  if(m_currentxml<MAXXML-1)
	    	  {
	    		  ++m_currentxml;
	    		  m_Spinner.setSelection(m_currentxml);
	    	  }
	      }
	    });
 	  	m_btnRandom.setOnClickListener(new View.OnClickListener() 
	    {
	      public void onClick(View v) 
	      {
	    	  // Seeded with the clock on each click; nextInt(MAXXML) picks 0 to 121, built-in or
	    	  // not, so a part not yet downloaded leads to the download offer.
	    	  Random rand = new Random(System.currentTimeMillis());
	    	  m_currentxml = rand.nextInt(MAXXML);
	    	  m_Spinner.setSelection(m_currentxml);
	      }
	    });        
 	  	
	    // Adds one spinner entry per part, so an entry's position equals its part index.
	    setupSpinner(MAXXML);
  	}
 	 
 	/**
 	 * Parses the current part on a worker thread and fills the list on the UI thread. A request
 	 * made while one is still loading runs once that one ends.
 	 */
 	private void updateContent()
 	{
		if(m_running==true)
		{
			m_pending=true;
			return;
		}
		    
		m_running=true;
		// Captured so the worker parses, and the title reports, the part requested now, even if
		// m_currentxml changes before the load ends.
		final int xml=m_currentxml;

		m_progressDialog = ProgressDialog.show(this, "Loading", "Please wait a moment ...", true);
   		m_progressDialog.show();
		
		// Created here on the UI thread, so handleMessage runs there and may touch views; the
		// worker only posts one message when it is done.
		final Handler handler = new Handler() 
		{
		    public void handleMessage(Message msg) 
		    {
		        m_progressDialog.dismiss();
		        m_running = false;
		        // The adapter is rebuilt from the new list on every load.
		        m_listAdapter = new ListViewAdapter(HubbleSpaceTelescope.this, m_me, m_imglst);
			    m_lstview.setAdapter(m_listAdapter);
			    m_lstview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			    {
			    	@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			    	{
			    		// position indexes m_imglst, the same list the adapter was given.
			    		HubbleImage img=m_imglst.get(position);
			    		showViewer(img);
			    	}
			    });
			    
			    // For part 7 this reads "Page 7/122".
			    String title = "NASA Images Archive - Page "+xml+"/"+MAXXML;
				m_me.setTitle(title);
				// Runs the request made during this load with whatever m_currentxml holds now, so
				// several requests during one load turn into a single load of the latest part.
				if(m_pending)
				{
					m_pending=false;
					updateContent();
				}
		    }
		};

		Thread thread = new Thread()
		{
		    public void run() 
		    {
				try 
				{
					// On a parse or I/O error the list becomes null; the handler is messaged
					// either way, so the dialog closes and m_running is cleared.
					m_imglst = parseImages(xml);
				}
				catch (XmlPullParserException e) 
	   			{
					m_imglst=null;
	   				e.printStackTrace();
	   			}
				catch (IOException e) 
	   			{
					m_imglst=null;
	   				e.printStackTrace();
	   			}

				Message msg = handler.obtainMessage(1);
		        handler.sendMessage(msg);
		    }       
		};
		
		thread.start();		
  	}
 	
 	/**
 	 * Reads nasa_<xml>.xml from assets or from the files directory. Child tags are stored
 	 * on the most recent <item>, and reading stops at </images> or at the end of the document.
 	 */
 	private ArrayList<HubbleImage> parseImages(int xml) throws XmlPullParserException, IOException
 	{
 		ArrayList<HubbleImage> lstimgs = new ArrayList<HubbleImage>();
 		HubbleImage newimg = null;
 		
 		boolean done = false;
 		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
 		XmlPullParser xpp = factory.newPullParser();
 		
 		InputStream is = null;
 	    // A downloaded part with no file makes FileInputStream throw FileNotFoundException, an
 	    // IOException that updateContent catches.
 	    if(xml<m_builtintotal)
	    {
	 		try 
	 		{
	 		    AssetManager assetMgr = getResources().getAssets();
	 			is = assetMgr.open("nasa_"+xml+".xml"); 
	 		} 
	 	    catch (IOException e) 
	 		{
	 			e.printStackTrace();
	 		}
	    	
	 		xpp.setInput( new InputStreamReader(is) );
	    }
	    else
	    {
	    	String filename = m_fullpath+"nasa_"+xml+".xml";
	 		is = new FileInputStream(filename);
	 		xpp.setInput(new InputStreamReader(is));
	    }
 		     
	    // Steps past the START_DOCUMENT event before the loop reads the event type.
	    xpp.next();
 		int eventType = xpp.getEventType();
  		
  		m_totalitems=0;
  		while (eventType != XmlPullParser.END_DOCUMENT && !done)
  		{ 
 	      	if(eventType == XmlPullParser.START_DOCUMENT) 
	        {
     	   	}
  			else if(eventType == XmlPullParser.START_TAG)
  			{ 
  				String name = xpp.getName();
     	    	// Each <item> starts a fresh record; the tags below fill whichever record was
     	    	// started last.
     	    	if (name.equals("item")) 
	            {
     	    		newimg = new HubbleImage();
  	         		++m_totalitems;
  	         	} 
  	         	else if (name.equals("title")) 
  	         	{
  	         		// nextText leaves the parser on the element's end tag, and the next() at the
  	         		// loop's end moves past it, so only item and images end tags reach the END_TAG
  	         		// branch.
  	         		newimg.title = xpp.nextText();	            	
		      	} 
  	        	else if (name.equals("thumbnail")) 
  	         	{
  	        		newimg.thumb = xpp.nextText();	            	
  	        	}
  	        	else if (name.equals("lowres")) 
  	        	{
  	        		newimg.lowres = xpp.nextText();	            	
  	        	}
  	        	else if (name.equals("hires")) 
  	        	{
  	        		newimg.hires = xpp.nextText();	            	
  	        	}
  	        	else if (name.equals("htmllink")) 
  	        	{
  	        		newimg.htmllink = xpp.nextText();	            	
  	        	}
  	        	else if (name.equals("catname")) 
  	        	{
  	        		newimg.catname = xpp.nextText();	            	
  	        	}
  	        	else if (name.equals("id")) 
  	        	{
  	        		newimg.id = xpp.nextText();	  
  	        	}
  	        } 
 	        else if(eventType == XmlPullParser.END_TAG) 
  	        {
  	        	String name = xpp.getName();
  	        	if (name.equals("item")) 
  	        	{  	        		
  	        		// A record joins the list only at </item>, so an item cut off by the end of
  	        		// the document is left out.
  	        		lstimgs.add(newimg);
  	        	}
  	        	else if(name.equals("images")) 
  	        	{	            	
  	        		// </images> ends reading even if more content follows.
  	        		done = true;	
  		       	}
  	       	}
  	      	eventType = xpp.next();
  	    }
  		is.close();
  		
 		return lstimgs;
  	}

 	private void setupSpinner(int total)
    {
    	// Adds no entries for a zero or negative total.
    	if(total<=0)
    		return;
    	 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	    for(int i=0;i<total;i++)
	    {
	    	// Entry 2 reads "Part 2 - app built-in", and entry 4 reads just "Part 4".
	    	String title="Part "+i;
	    	if(i<m_builtintotal)
	    		title+=" - app built-in";
	    	adapter.add(title);
	    }
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
	    m_Spinner.setAdapter(adapter);
	    m_Spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
    }
 	
 	 private String loadData(String query)
     {
 			StringBuffer sb = new StringBuffer();
 			try
 			{
 				URL u = new URL(query);
 				HttpURLConnection c = (HttpURLConnection)u.openConnection();
 				c.setRequestMethod("GET");
 				c.setDoOutput(true);
 				c.connect();

 				InputStream in = c.getInputStream();

 				final BufferedReader r = new BufferedReader(new InputStreamReader(in));
 				while (true) 
 				{
 					String line = r.readLine();
 					if (line == null) 
 						break;
 					sb.append(line);
 				}
 				c.disconnect();
 			}
 			catch (MalformedURLException e)    			
 			{   				
 				e.printStackTrace();
 				return "";
 			}
 			catch (ProtocolException e)   			
 			{
 				e.printStackTrace();
 				return "";
 			}
 			catch (IOException e)    			
 			{
 				e.printStackTrace();
 				return "";
 			}
 			catch(NullPointerException e)    			
 			{
 	    		e.printStackTrace();
 	    		return "";
 			}
 			catch(IllegalStateException e)    			
 			{
 	    		e.printStackTrace();
 	    		return "";
 			}
			return sb.toString();
 	 }
 	 
 	 private void showViewer(HubbleImage img)
 	 {
 		// Passes id, title, both image URLs, page link and category as string extras.
 		Intent viewerIntent = new Intent(getBaseContext(), nasatab.class);
 		viewerIntent.putExtra("id", img.id);
 		viewerIntent.putExtra("title", img.title);
 		viewerIntent.putExtra("lowres", img.lowres);
 		viewerIntent.putExtra("hires", img.hires);
 		viewerIntent.putExtra("htmllink", img.htmllink);
 		viewerIntent.putExtra("catname", img.catname);
 		
 		startActivityForResult( viewerIntent, 1 );
 	 }
 	 
 	@Override
 	protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
    }
 	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
     }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        boolean success = false;
        
        // Only the About item is handled here; any other item goes to the Activity's default
        // handling.
        switch (item.getItemId()) 
        {
            case R.id.menu_about:
            	About.showAbout(this);
            	success = true;
            	break;
        }
        if (!success)
        	success = super.onOptionsItemSelected(item);      
                
        return success;
    }

    private void showYesNo(String title, String msg)
    {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    adb.setTitle(title);
	    adb.setMessage(msg);
	    // Yes starts DownloadPartTask for m_tmpcurrentxml; No only closes the dialog, leaving
	    // m_currentxml and the shown list as they were.
	    adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int id) 
	        {
	        	DownloadPartTask download = new DownloadPartTask();
	        	download.execute();
	        }
	    });
	    adb.setNegativeButton("No", new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int id) 
	    	{
	    		dialog.cancel();
	    	}
	    });
	    adb.show();
    }
    
    // check if file exist
    private boolean fileExist(String fname)
    {
    	 File file = new File(fname);
    	 return file.exists() ;
    }
    
    class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
    {
	    public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) 
	    {
	      if(parent!=null)
	      {
	    	  if(pos>=m_builtintotal)  // not built in: use the downloaded file or offer a download
	    	  { 
	    		  String fullpath = m_fullpath+"nasa_"+pos+".xml";
	    		  // A part counts as downloaded once its file exists; the download task deletes
	    		  // the file when it fails.
	    		  if(fileExist(fullpath))
	    		  {
	    			  m_currentxml = pos;
	    			  updateContent();
	    		  }
	    		  else
	    		  {
    				  // Kept for the download task, while m_currentxml stays on the shown part
    				  // until the download succeeds.
    				  m_tmpcurrentxml = pos;
	    			  showYesNo("Download","This part is not in your phone. Do you want to download? The size is about 500kB. It will take some minutes depends on your network speed.");
	    		  }
	    	  }
	    	  else
	    	  {
    			  m_currentxml = pos;
    			  updateContent();
	    	  }
	      }
	    }
	
	    public void onNothingSelected(AdapterView<?> parent)
	    {
	    	// Do nothing.	      
	    }
	 }
    
    /**
     * Downloads the part held in m_tmpcurrentxml into the files directory under a horizontal
     * progress dialog. It then loads the part on success or shows an error dialog on failure. The
     * URL is built from the part index, not from execute's arguments.
     */
    private class DownloadPartTask extends AsyncTask<String, Integer, Boolean>
    {
    	public static final int DOWNLOADING = 0;
    	public static final int COMPLETE = 1;    	

    	private ProgressDialog progressDialog;
    	
    	private InputStream stream;

    	private int status = DOWNLOADING;
    	private static final int MAX_BUFFER_SIZE = 1024;
    	
    	private HttpURLConnection conn = null;
    	private BufferedOutputStream initialOutput = null;

        /**
         * Doubles, so the percentage below is computed without integer division.
         */
        private double fileSize=0;
    	private double downloaded=0;
    	
    	public boolean isOnline() 
    	{
    		return true;
    	}

    	public DownloadPartTask()
    	{
    		status = DOWNLOADING;
    	}

    	protected Boolean doInBackground(String... url) 
    	{
    		try
			{
    			if(isOnline()==false)
    				return false;
    			
    			Log.v("Test", "Starting loading image by URL: ");
    			
    			String fn="nasa_"+m_tmpcurrentxml+".xml";
    			String xmlurl = "http://m.archive-host.example/data/nasaarchive/html/cache/xml/"+fn;
    			conn = (HttpURLConnection)((new URL(xmlurl)).openConnection());
    			fileSize = conn.getContentLength();
    			conn.connect();
    			stream=conn.getInputStream();

    			String fname=m_fullpath+"nasa_"+m_tmpcurrentxml+".xml";
    			File file = new File(fname);
    			// Creates the target before writing; a download that fails part-way deletes it
    			// again, so the existing-file check only passes for a whole part.
    			file.createNewFile();
    			FileOutputStream initialWriter = new FileOutputStream(file);
				initialOutput = new BufferedOutputStream(initialWriter);

				byte[] buffer=new byte[MAX_BUFFER_SIZE];
				int read=0;
				
				// status changes only after this loop, so the loop ends at end of stream (read
				// returns -1) or by an exception.
				while(status==DOWNLOADING)
				{
					read=stream.read(buffer);

					if(read==-1)
					{
						publishProgress(100);
						break;
					}
	
					initialOutput.write(buffer,0,read);
					downloaded+=read;
					// Example: 256000 of 512000 bytes gives (256000/512000)*100 = 50.
					Integer p=(int)((downloaded/fileSize)*100);
					publishProgress(p);
				}
	
				if(status==DOWNLOADING)
				{
					status=COMPLETE;
				}
				
				initialOutput.flush();
				initialOutput.close();
	
				return true;
			}
    		catch(Exception ex)
			{
    			System.out.println("Exception: " + ex);
    			new File(m_fullpath+"nasa_"+m_tmpcurrentxml+".xml").delete();
    			return false;
			}
    		finally
    		{
    			// Runs on both paths to release the file stream and the HTTP connection.
    			try
    			{
    				if(initialOutput!=null)
    					initialOutput.close();
    			}
    			catch(IOException e)
    			{
    			}
    			if(conn!=null)
    				conn.disconnect();
    		}
    	}

    	@Override
    	protected void onProgressUpdate(Integer... values) 
    	{
    		// Runs on the UI thread with the percentage published from the download loop.
    		progressDialog.setProgress(values[0]);
    	}
    	
    	@Override
    	protected void onPreExecute() 
    	{
        	progressDialog=new ProgressDialog(HubbleSpaceTelescope.this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	progressDialog.setMessage("Loading...");
        	// Not cancelable, so it stays up until onPostExecute dismisses it.
        	progressDialog.setCancelable(false);
        	progressDialog.show();
    	}

    	@Override
    	protected void onPostExecute(Boolean result) 
    	{
    		if(result) 
    		{
    			progressDialog.dismiss();
    			// The shown part switches to the downloaded one only now; updateContent then
    			// parses the new file from the files directory.
    			m_currentxml=m_tmpcurrentxml;
    			updateContent();
    		}      
    		else
    		{
    			progressDialog.dismiss();
    			// The failed part has no file, so picking it again offers the download again.
    			AlertDialog alertDialog = new AlertDialog.Builder(HubbleSpaceTelescope.this).create();
    			alertDialog.setTitle("Error");
    			alertDialog.setMessage("There was an error when downloading file!");
    			alertDialog.setButton("Close", new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dlg, int which) 
    				{
    				}
    			});
    			alertDialog.show();
    		} 
    	}
    }
}
