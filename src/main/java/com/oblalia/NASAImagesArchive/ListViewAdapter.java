package com.oblalia.NASAImagesArchive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the current part: each image's title and its thumbnail, which is fetched on a worker
 * thread and shows default_pic until it arrives. A null list (after a parse error) gives no rows.
 */
public class ListViewAdapter extends BaseAdapter
{
	private LayoutInflater m_inflater = null;
	private Activity m_activity = null;
	private ArrayList<HubbleImage> m_imglst;
	// Thumbnails that have arrived, by URL: a row bound again shows its thumbnail without a refetch.
	private HashMap<String, Bitmap> m_thumbs = new HashMap<String, Bitmap>();

	public ListViewAdapter(Context context, Activity activity, ArrayList<HubbleImage> imglst)
	{
		m_inflater = LayoutInflater.from(context);
		m_activity = activity;
		// A null list becomes an empty one here, so getCount and getItem never see null.
		m_imglst = (imglst != null) ? imglst : new ArrayList<HubbleImage>();
	}

	public int getCount()
	{
		return m_imglst.size();
	}

	public Object getItem(int position)
	{
		return m_imglst.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so an id names a row only until the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled row brings its holder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null)
		{
			convertView = m_inflater.inflate(R.layout.listview, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		HubbleImage img = m_imglst.get(position);
		holder.title.setText(img.title);
		// The tag names the thumbnail this row waits for, so a reused row drops an older one.
		holder.thumbnail.setTag(img.thumb);
		Bitmap thumb = m_thumbs.get(img.thumb);
		if (thumb != null)
		{
			holder.thumbnail.setImageBitmap(thumb);
		}
		else
		{
			// default_pic goes in first so a reused row never shows the previous image's thumbnail
			// while this one is fetched.
			holder.thumbnail.setImageResource(R.drawable.default_pic);
			loadThumbnail(holder.thumbnail, img.thumb);
		}
		return convertView;
	}

	private void loadThumbnail(final ImageView view, final String thumburl)
	{
		// Each call starts its own thread; nothing joins two fetches of the same URL.
		Thread thread = new Thread()
		{
			public void run()
			{
				Bitmap bitmap = null;
				try
				{
					InputStream is = new URL(thumburl).openStream();
					// Bytes that are not an image give null here; that and an IOException both
					// leave bitmap null.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				}
				catch (IOException e)
				{
					Log.e("IOException", e.toString());
				}
				final Bitmap thumb = bitmap;
				// m_thumbs and the view are touched only on the UI thread, so the HashMap needs no
				// lock.
				m_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// A failed fetch is not cached, so the next bind of the row fetches again.
						if (thumb == null)
							return;
						m_thumbs.put(thumburl, thumb);
						// If the row was rebound to another image meanwhile, the bitmap is only
						// cached.
						if (thumburl.equals(view.getTag()))
							view.setImageBitmap(thumb);
					}
				});
			}
		};
		thread.start();
	}
}
