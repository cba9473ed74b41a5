package com.uzmap.pkg.uzmodules.uzbookReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/** Stand-in for a page-curl renderer, which is not rebuilt: a plain View drawn in software that
 * draws its pages flat and turns them at once when a touch comes up, with no curl animation. **/
public class CurlView extends View {

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int curlState);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int w, int h);
	}

	private PageProvider mPageProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private CurlPage mPageLeft = new CurlPage();
	private CurlPage mPageRight = new CurlPage();
	private CurlPage mPageCurl = new CurlPage();
	private int mCurrentIndex;
	private int mViewMode = 1;
	private RectF mMargins = new RectF();
	private boolean isTouchDown;

	public CurlView(Context context, UZModuleContext moduleContext) {
		super(context);
	}

	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}

	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		invalidate();
	}

	public void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Neither the observer nor the provider is checked for null. Both must be set before the
		// view first gets a size.
		mSizeChangedObserver.onSizeChanged(w, h);
		mPageProvider.updatePage(mPageRight, w, h, 0);
	}

	/** A touch that comes up on the right half turns forward, on the left half back. **/
	public boolean doTouchEvent(MotionEvent me) {
		// An UP turns a page only after a DOWN has been seen. onPause clears the flag, so a touch
		// begun before a pause turns nothing.
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			isTouchDown = true;
		} else if (me.getAction() == MotionEvent.ACTION_UP && isTouchDown) {
			isTouchDown = false;
			// Integer half of the width. A touch exactly on the middle turns back.
			if (me.getX() > getWidth() / 2) {
				if (mCurrentIndex < mPageProvider.getPageCount() - 1) {
					// The three pages rotate and none is dropped. The old right becomes the left,
					// the spare takes the next page with state 2, and the old left becomes the
					// spare.
					CurlPage curl = mPageRight;
					mPageRight = mPageCurl;
					mPageProvider.updatePage(mPageRight, getWidth(), getHeight(), 2);
					mPageCurl = mPageLeft;
					mPageLeft = curl;
					mCurrentIndex++;
				}
			} else if (mCurrentIndex > 0) {
				// The mirror of the forward turn. The spare takes the previous page with state 1.
				CurlPage curl = mPageLeft;
				mPageLeft = mPageCurl;
				mPageProvider.updatePage(mPageLeft, getWidth(), getHeight(), 1);
				mPageCurl = mPageRight;
				mPageRight = curl;
				mCurrentIndex--;
			}
			invalidate();
		}
		// Every event is consumed, whatever its action.
		return true;
	}

	/** One-page mode draws the right page, two-page mode the left and right side by side, scaled into
	 * the view less its margins. **/
	@Override
	protected void onDraw(Canvas canvas) {
		// Margins are fractions of the view size: a left margin of 0.1 on a 320 px view is 32 px.
		float left = getWidth() * mMargins.left;
		float top = getHeight() * mMargins.top;
		float right = getWidth() * (1 - mMargins.right);
		float bottom = getHeight() * (1 - mMargins.bottom);
		if (mViewMode == 2) {
			float middle = (left + right) / 2;
			drawPage(canvas, mPageLeft, new RectF(left, top, middle, bottom));
			left = middle;
		}
		drawPage(canvas, mPageRight, new RectF(left, top, right, bottom));
	}

	private void drawPage(Canvas canvas, CurlPage page, RectF rect) {
		// A page that was never given a texture draws nothing, so the area behind it shows.
		if (page.mTexture != null) {
			canvas.drawBitmap(page.mTexture, null, rect, null);
		}
	}

	public void setCurlValue(Bitmap bitmap) {
		mPageCurl.setTexture(bitmap, 3);
		invalidate();
	}

	public void setRightValue(Bitmap bitmap) {
		mPageRight.setTexture(bitmap, 3);
		invalidate();
	}

	public void setLeftValue(Bitmap bitmap) {
		mPageLeft.setTexture(bitmap, 3);
		invalidate();
	}

	public void onPause() {
		isTouchDown = false;
	}

	public void onResume() {
		invalidate();
	}
}
