/*
 * Groups a title text view and a thumbnail image view in one object.
 */
package com.oblalia.NASAImagesArchive;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
    TextView title;
    ImageView thumbnail;
}
