package com.uzmap.pkg.uzmodules.uzbookReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The example: plays the host's part under Robolectric. It opens the reader with -Dbook and -Dbg,
 * taps the window as -Dtouches says (r: right, l: left, c: centre), prints each callback and saves
 * what the window shows to target/reader.png. **/
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UZUtility.init(activity);
		UZModuleContext open = new UZModuleContext("{}");
		// Without -Dbook or -Dbg, the widget book is used with no background.
		open.put("filePath", System.getProperty("book", "widget://book.txt"));
		open.put("bg", System.getProperty("bg", ""));
		new UzBookReader(activity, new UZWidgetInfo()).open(open);
		// Runs the queued main-thread work, so the reader is laid out before any touch.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.findViewById(android.R.id.content);
		for (char touch : System.getProperty("touches", "").toCharArray()) {
			// l, c and r give the middle of the left, centre and right third. Any other character
			// gives index -1, which puts x left of the window.
			float x = window.getWidth() * ("lcr".indexOf(touch) + .5f) / 3;
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, window.getHeight() / 2, 0));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// The stub context keeps every callback in order, so they can be printed once the touches
		// are done.
		for (JSONObject callback : open.results) {
			System.out.println(callback);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target folder must already exist.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/reader.png"));
	}
}
