/*
 * Checks layout and paging through the static progress value alone, on a 320 by 470 pixel page
 * with default options.
 */
package com.uzmap.pkg.uzmodules.uzbookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout rules that the jobs rest on. **/
@RunWith(RobolectricTestRunner.class)
public class BookPageFactoryTest {

	/**
	 * Each call makes a new factory; as progress is static, percent() reads whatever the latest
	 * open or page change set.
	 */
	private BookPageFactory open(String text) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UZUtility.init(context);
		File file = File.createTempFile("book", ".txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		BookPageFactory factory = new BookPageFactory(320, 470, context, new UZModuleContext("{}"));
		factory.openbook(file);
		return factory;
	}

	private float percent() {
		return Float.parseFloat(BookPageFactory.getPercent());
	}

	@Test
	public void linesBreakAtNewlinesAndAtTheWidth() throws Exception {
		open("x\n".repeat(1000));
		float newlines = percent();
		open("x".repeat(2000));
		assertTrue(percent() < 100);
		// Without newlines each line fills the width, so page 0 covers over five times as much
		// text, yet not all 2000 characters.
		assertTrue(percent() > 5 * newlines);
	}

	@Test
	public void theLastPageStaysLastAtFullProgress() throws Exception {
		BookPageFactory factory = open("x\n".repeat(1000));
		// Far more presses than pages: nextPage stops at the last page, which reports 100.
		for (int i = 0; i < 1000; i++) factory.nextPage();
		assertEquals("100.0", BookPageFactory.getPercent());
		factory.prePage();
		assertTrue(percent() < 100);
	}

	@Test
	public void relayoutKeepsTheReadingPlace() throws Exception {
		BookPageFactory factory = open("x\n".repeat(1000));
		for (int i = 0; i < 4; i++) factory.nextPage();
		float start = percent();
		factory.nextPage();
		factory.setValue(new UZModuleContext("{textSize:32}"));
		factory.onDraw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)), true);
		// A bigger font means fewer lines a page; relayout keeps the page holding the old first
		// character, so its end passes start, and the page before ends at or before it.
		assertTrue(percent() > start);
		factory.prePage();
		assertTrue(percent() <= start);
	}
}
