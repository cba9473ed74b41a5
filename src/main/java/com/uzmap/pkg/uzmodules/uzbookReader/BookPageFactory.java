/*
 * Reads a UTF-8 text file whole, splits it into lines that fit between the side margins, groups
 * the lines into pages as tall as the view allows, and draws one page onto a canvas. openbook has
 * to run before drawing or paging. setValue changes only the paint, and the new size reaches the
 * layout when onDraw is called with relayout true. Every page change recomputes the static
 * progress that getPercent formats, so all instances share that value.
 */
package com.uzmap.pkg.uzmodules.uzbookReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lays a text book out in pages, draws the current page and steps through them. **/
public class BookPageFactory {

	/** The reading progress of the current page; CurlActivity reads it on the class. **/
	private static float mPercent;

	private int mWidth;
	private int mHeight;
	private int mMargin;
	private int mTextSize = 16;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBgColor;
	private Bitmap mBgBitmap;
	private String mText = "";
	/** Where each line starts and ends in the text. **/
	private List<int[]> mLines = new ArrayList<int[]>();
	private int mLineCount;
	private int mPage;
	/**
	 * Set by openbook and by prePage on reaching page 0; only setFirst clears it.
	 */
	private boolean isFirst;

	public BookPageFactory(int width, int height, Context context, UZModuleContext moduleContext) {
		mWidth = width;
		mHeight = height;
		mMargin = UZUtility.dipToPix(15);
		setValue(moduleContext);
	}

	public void setValue(UZModuleContext moduleContext) {
		mTextSize = moduleContext.optInt("textSize", mTextSize);
		mPaint.setTextSize(UZUtility.dipToPix(mTextSize));
		String color = moduleContext.optString("textColor");
		// An empty or absent textColor leaves the paint's colour as it was.
		if (color.length() > 0) {
			mPaint.setColor(UZUtility.parseCssColor(color));
		}
	}

	public void openbook(File file) throws IOException {
		mText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		layout();
		setPage(0);
		isFirst = true;
	}

	/** A line ends at a newline or where the width is full; a page holds as many lines as its height does. **/
	private void layout() {
		mLines.clear();
		int start = 0;
		while (start < mText.length()) {
			int end = mText.indexOf('\n', start);
			if (end < 0) {
				end = mText.length();
			}
			// A do-while, so an empty paragraph still yields one zero-length line; a paragraph
			// wider than the area yields one entry per piece breakText fits.
			do {
				int count = mPaint.breakText(mText, start, end, true, mWidth - 2 * mMargin, null);
				mLines.add(new int[] { start, start + count });
				start += count;
			} while (start < end);
			// Steps past the newline, so a newline at the very end adds no empty last line.
			start = end + 1;
		}
		mLineCount = Math.max(1, (int) ((mHeight - 2 * mMargin) / mPaint.getFontSpacing()));
	}

	private int pageCount() {
		// Rounds up: 1000 lines at 20 a page give 50 pages, and empty text still counts one page.
		return Math.max(1, (mLines.size() + mLineCount - 1) / mLineCount);
	}

	private int pageStart(int page) {
		return page * mLineCount < mLines.size() ? mLines.get(page * mLineCount)[0] : mText.length();
	}

	private void setPage(int page) {
		mPage = page;
		int end = mPage + 1 < pageCount() ? pageStart(mPage + 1) : mText.length();
		// Progress marks where the page ends: 2000 characters of "x\n" at 20 lines a page give 2.0
		// on page 0 (end offset 40) and 100 on the last page.
		mPercent = mText.length() == 0 ? 100 : end * 100f / mText.length();
	}

	public void onDraw(Canvas canvas, boolean relayout) {
		if (relayout) {
			int start = pageStart(mPage);
			layout();
			int page = 0;
			// Picks the last page starting at or before the old page's first character, which is
			// the page that now holds it.
			while (page + 1 < pageCount() && pageStart(page + 1) <= start) {
				page++;
			}
			setPage(page);
		}
		if (mBgBitmap != null) {
			canvas.drawBitmap(mBgBitmap, 0, 0, null);
		} else {
			canvas.drawColor(mBgColor);
		}
		// ascent is negative, so the first baseline sits one ascent below the top margin.
		float y = mMargin - mPaint.ascent();
		int first = mPage * mLineCount;
		for (int i = first; i < first + mLineCount && i < mLines.size(); i++) {
			canvas.drawText(mText, mLines.get(i)[0], mLines.get(i)[1], mMargin, y, mPaint);
			y += mPaint.getFontSpacing();
		}
	}

	public void nextPage() throws IOException {
		if (mPage + 1 < pageCount()) {
			setPage(mPage + 1);
		}
	}

	public void prePage() throws IOException {
		if (mPage > 0) {
			setPage(mPage - 1);
		}
		if (mPage == 0) {
			isFirst = true;
		}
	}

	public boolean isfirstPage() {
		return mPage == 0;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public void setFirst(boolean first) {
		isFirst = first;
	}

	public void setBgColor(int color) {
		mBgColor = color;
	}

	public void setBgBitmap(Bitmap bitmap) {
		mBgBitmap = bitmap;
	}

	public static String getPercent() {
		return String.format(Locale.US, "%.1f", mPercent);
	}
}
