/*
 * Produces a thumbnail Bitmap of one media file at a given second; a native function returns the
 * pixels as an int array.
 */
package tv.renlera.medialibrary;

import android.graphics.Bitmap;

public class FFPicture
{
    private String mediaPath = null;
	private int requestThumbWidth = 320;
	private int requestThumbHeight = 180;
	private int pictureWidth = 0;
	private int pictureHeight = 0;

    public FFPicture(String mediaPath)
    {
        super();

        this.mediaPath = mediaPath;
    }

	/**
	 * A negative width or height keeps the previous request, which starts at 320 by 180 and
	 * persists on the instance, so a first call with -1 and 240 asks for 320 by 240. Returns null
	 * when the native side returns no pixels.
	 */
	public Bitmap genThumbnailAtSeconds(int targetWidth, int targetHeight, long timeSec)
	{
		int[] rawArray = null;
		Bitmap bitmap = null;

		if (targetWidth >= 0)
		{
			requestThumbWidth = targetWidth;
		}

		if (targetHeight >= 0)
		{
			requestThumbHeight = targetHeight;
		}

		rawArray = nativeGenThumbnailImageAtTime(mediaPath, timeSec, requestThumbWidth, requestThumbHeight);
		if (rawArray == null)
			return null;

		bitmap = Bitmap.createBitmap(rawArray, pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);

		return bitmap;
	}


    protected native int [] nativeGenThumbnailImageAtTime(String mediaPath, long startSec, int targetWidth, int targetHeight);
}
