/*
 * Lays a reader view over the host activity's content when the script calls open, hands later
 * setValue calls to it, and passes the host activity's pause and resume on to it through
 * application-wide lifecycle callbacks.
 */
package com.uzmap.pkg.uzmodules.uzbookReader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

/** The module that the host creates: the script's open and setValue calls reach the reader here,
 * and the host activity's pause and resume follow them. **/
public class UzBookReader implements Application.ActivityLifecycleCallbacks {

	private Activity mActivity;
	private UZWidgetInfo mWidgetInfo;
	private CurlActivity mCurlActivity;

	public UzBookReader(Activity activity, UZWidgetInfo info) {
		mActivity = activity;
		mWidgetInfo = info;
		// The callbacks come for every activity of the application, so the handlers below act only
		// on the activity this module was made with.
		activity.getApplication().registerActivityLifecycleCallbacks(this);
	}

	public void open(UZModuleContext moduleContext) {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// Sized to the full display in pixels, not to the content view.
		mCurlActivity = new CurlActivity(mActivity, moduleContext, mWidgetInfo, metrics.widthPixels, metrics.heightPixels);
		mCurlActivity.onCreate();
		mActivity.addContentView(mCurlActivity, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setValue(UZModuleContext moduleContext) {
		// setValue before any open is ignored.
		if (mCurlActivity != null) {
			mCurlActivity.setValue(moduleContext);
		}
	}

	public void onActivityPaused(Activity activity) {
		if (activity == mActivity && mCurlActivity != null) {
			mCurlActivity.onPause();
		}
	}

	public void onActivityResumed(Activity activity) {
		if (activity == mActivity && mCurlActivity != null) {
			mCurlActivity.onResume();
		}
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
