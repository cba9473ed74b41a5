package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.graphics.Color;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the host SDK's UZUtility, written from this module's calls. The host hands in the
 * app's Context once with init(). **/
public class UZUtility {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	public static int dipToPix(int dip) {
		return (int) (dip * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** #RGB or #RRGGBB **/
	public static int parseCssColor(String color) {
		color = color.trim();
		if (color.length() == 4) {
			char r = color.charAt(1), g = color.charAt(2), b = color.charAt(3);
			color = "#" + r + r + g + g + b + b;
		}
		return Color.parseColor(color);
	}

	public static String makeRealPath(String path, UZWidgetInfo info) {
		if (path.startsWith("widget://")) {
			return "file:///android_asset/widget/" + path.substring(9);
		}
		if (path.startsWith("fs://")) {
			return "file://" + new File(mContext.getFilesDir(), path.substring(5)).getAbsolutePath();
		}
		return path;
	}

	public static InputStream guessInputStream(String path) throws IOException {
		int index = path.indexOf("android_asset/");
		if (index >= 0) {
			return mContext.getAssets().open(path.substring(index + 14));
		}
		return new FileInputStream(path);
	}
}
