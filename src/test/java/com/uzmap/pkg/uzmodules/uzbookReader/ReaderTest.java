/*
 * Drives UzBookReader on a Robolectric activity as the host would: opens a book from options JSON,
 * taps the content view at given x positions, and checks screenshots of it and the callbacks
 * collected in the open call's context. The main looper is idled after each event so posted work
 * finishes before a screenshot is taken.
 */
package com.uzmap.pkg.uzmodules.uzbookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The jobs, run as the host runs them: the module on an activity, touches on its window. **/
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private static final String BOOK = "{textSize:40,filePath:'widget://book.txt'}";
	/**
	 * setup() brings the activity to resumed, so a later pause().resume() reaches the module's
	 * lifecycle callbacks.
	 */
	private ActivityController<Activity> mController = Robolectric.buildActivity(Activity.class).setup();
	private Activity mActivity = mController.get();
	private View mWindow = mActivity.findViewById(android.R.id.content);
	private UzBookReader mReader;
	private UZModuleContext mOpen;

	private void open(String json) throws Exception {
		UZUtility.init(mActivity);
		mReader = new UzBookReader(mActivity, new UZWidgetInfo());
		mOpen = new UZModuleContext(json);
		mReader.open(mOpen);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String bookPath() throws Exception {
		File file = new File(mActivity.getCacheDir(), "book.txt");
		Files.copy(mActivity.getAssets().open("widget/book.txt"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file.getPath();
	}

	private void send(int action, float x) {
		// Every event sits at mid-height, so only x decides which third of the window is hit.
		mWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, mWindow.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(float x) {
		send(MotionEvent.ACTION_DOWN, x);
		send(MotionEvent.ACTION_UP, x);
	}

	private Bitmap shot() {
		Bitmap bitmap = Bitmap.createBitmap(mWindow.getWidth(), mWindow.getHeight(), Bitmap.Config.ARGB_8888);
		mWindow.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour just inside the corner of the page's area, where its margin shows the background. **/
	private int pixel(Bitmap shot, float x, float y) {
		// x and y are fractions of the shot's size; the 2-pixel offset keeps off the exact edge.
		return shot.getPixel((int) (shot.getWidth() * x) + 2, (int) (shot.getHeight() * y) + 2);
	}

	private int count(Bitmap shot, int color) {
		int[] pixels = new int[shot.getWidth() * shot.getHeight()];
		shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		int count = 0;
		for (int pixel : pixels) {
			if (pixel == color) count++;
		}
		return count;
	}

	private String events() {
		StringBuilder events = new StringBuilder();
		for (JSONObject event : mOpen.results) {
			events.append(event.optString("eventType")).append(' ').append(event.optString("progress")).append(',');
		}
		return events.toString();
	}

	private float progress(int index) {
		return Float.parseFloat(mOpen.results.get(index).optString("progress"));
	}

	@Test
	public void opensFromPathAndWidgetWithBackgrounds() throws Exception {
		open("{textSize:40,filePath:'" + bookPath() + "'}");
		Bitmap plain = shot();
		// The expected page background when no bg is given.
		assertEquals(0xFFFFFFF0, pixel(plain, .1f, .1f));
		open(BOOK.replace("}", ",bg:'widget://bg.png'}"));
		Bitmap widget = shot();
		assertEquals(0xFF3366CC, pixel(widget, .1f, .1f));
		assertTrue(count(plain, 0xFF000000) > 100);
		// Equal counts of black text pixels show the bitmap background leaves the text as drawn.
		assertEquals(count(plain, 0xFF000000), count(widget, 0xFF000000));
		open(BOOK.replace("}", ",bg:'widget://none.png'}"));
		// A bg naming a missing asset draws the same as no bg.
		assertTrue(plain.sameAs(shot()));
	}

	@Test
	public void turnsForwardAndBack() throws Exception {
		open(BOOK);
		List<Bitmap> seen = new ArrayList<Bitmap>();
		seen.add(shot());
		for (int x : new int[] { 310, 310, 310, 10, 310, 10, 10, 10, 310 }) {
			touch(x);
			seen.add(shot());
		}
		// pages[i] is the page shown after i taps; two shots must match exactly when they show the
		// same page and differ otherwise.
		int[] pages = { 1, 2, 3, 4, 3, 4, 3, 2, 1, 2 };
		for (int i = 0; i < pages.length; i++) {
			for (int j = 0; j < i; j++) assertEquals(pages[i] == pages[j], seen.get(i).sameAs(seen.get(j)));
		}
		float first = progress(3);
		// Only backward turns report: page_up on reaching pages 3, 3 and 2, then page_begin on
		// page 1; progress is the page's end, expected as page number times page 1's.
		assertEquals(String.format(Locale.US, "page_up %.1f,page_up %.1f,page_up %.1f,page_begin %.1f,", 3 * first, 3 * first, 2 * first, first), events());
	}

	@Test
	public void tapInTheCentreReportsClick() throws Exception {
		open(BOOK);
		touch(160);
		touch(310);
		touch(160);
		// Centre taps report click with the shown page's progress and turn nothing; the forward
		// tap between them reports nothing.
		assertEquals(String.format(Locale.US, "click %.1f,click %.1f,", progress(0), 2 * progress(0)), events());
	}

	@Test
	public void setValueRedrawsAtOnce() throws Exception {
		open("{textSize:40,filePath:'" + bookPath() + "'}");
		Bitmap first = shot();
		touch(310);
		touch(310);
		mReader.setValue(new UZModuleContext("{filePath:'widget://book.txt'}"));
		// A setValue with filePath reopens the book: after two forward turns the view again
		// matches the first page.
		assertTrue(first.sameAs(shot()));
		mReader.setValue(new UZModuleContext("{textColor:'#F00',bg:'#00F'}"));
		Bitmap shot = shot();
		assertEquals(0xFF0000FF, pixel(shot, .1f, .1f));
		// Three-digit colours: the background turns blue and the text red.
		assertTrue(count(shot, 0xFFFF0000) > 100);
		mReader.setValue(new UZModuleContext("{bg:'widget://none.png'}"));
		// A missing bg bitmap keeps the colour set before.
		assertEquals(0xFF0000FF, pixel(shot(), .1f, .1f));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTwoPages() throws Exception {
		open(BOOK);
		// In landscape two pages sit side by side; at open the left half shows a colour other than
		// the page background.
		assertEquals(0xFF202830, pixel(shot(), .1f, .05f));
		touch(mWindow.getWidth() - 10);
		Bitmap shot = shot();
		assertEquals(0xFFFFFFF0, pixel(shot, .1f, .05f));
		// After one forward turn both halves show the page background, checked just inside each
		// page's corner.
		assertEquals(0xFFFFFFF0, pixel(shot, .5f, .05f));
	}

	@Test
	public void touchDownAtPauseTurnsNoPage() throws Exception {
		open(BOOK);
		Bitmap first = shot();
		send(MotionEvent.ACTION_DOWN, 310);
		mController.pause().resume();
		send(MotionEvent.ACTION_UP, 310);
		assertTrue(first.sameAs(shot()));
		touch(310);
		// The pause between down and up cancels the press, so the lone up turns nothing while a
		// full tap afterwards still turns.
		assertFalse(first.sameAs(shot()));
	}
}
