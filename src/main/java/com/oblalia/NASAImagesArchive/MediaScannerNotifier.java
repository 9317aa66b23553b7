/*
 * Registers one file with the media scanner, and constructing it is the only call needed. The
 * constructor stores the path and MIME type before connecting, because the connected callback
 * reads them to start the scan.
 */
package com.oblalia.NASAImagesArchive;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection m_connection = null;
	private String m_path = "";
	private String m_mimeType = "";
	
	public MediaScannerNotifier(Context context, String path, String mimeType) 
	{
		m_path = path;
		m_mimeType = mimeType;
		m_connection = new MediaScannerConnection(context, this);
		m_connection.connect();
	}

	public void onMediaScannerConnected() {
		m_connection.scanFile(m_path, m_mimeType);
		
	}

	public void onScanCompleted(String path, Uri uri) {
		// Closes the connection once the scan of the file finishes.
		m_connection.disconnect();
	}
	
}
