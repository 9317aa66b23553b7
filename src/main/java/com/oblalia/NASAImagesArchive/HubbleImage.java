/*
 * Plain holder for one catalogue entry's text fields, all starting as empty strings.
 */
package com.oblalia.NASAImagesArchive;

public class HubbleImage
{
	HubbleImage() { id=""; }
	
	String id="";
	String title="";
	String link="";
	String thumb="";
	String lowres="";
	String hires="";
	String htmllink="";
	String catname="";
}
