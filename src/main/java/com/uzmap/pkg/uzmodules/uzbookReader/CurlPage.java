package com.uzmap.pkg.uzmodules.uzbookReader;

import android.graphics.Bitmap;

/** A page of CurlView. It keeps a copy of the bitmap it is given, since CurlActivity draws every
 * page into one shared bitmap. **/
public class CurlPage {

	Bitmap mTexture;

	public void setTexture(Bitmap texture, int side) {
		// side is ignored here. The copy is not mutable.
		mTexture = texture.copy(Bitmap.Config.ARGB_8888, false);
	}
}
