// Host stand-in: Robolectric 4.18.1's wallpaper shadow refers to this class, which SDK 35 lacks.
// On the test classpath only, it lets setWallpaper run under Robolectric.
package android.app.wallpaper;

/**
 * Has no members, unlike the platform class of this name.
 */
public class WallpaperDescription
{
}
