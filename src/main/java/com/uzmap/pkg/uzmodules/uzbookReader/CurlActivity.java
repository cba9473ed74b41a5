/*
 * Hosts a page-curl reader for a text book. Each page is drawn by a page factory into one shared
 * off-screen bitmap, and that bitmap is handed to the curl view as a texture. onCreate must run
 * first: it calls initialize to build the bitmap, canvas and factory, open the book and draw the
 * first page, then adds the curl view and a transparent tap area on top. The curl view then calls
 * the inner page provider, which moves the factory forward or back under the flags isCurlLeft,
 * isCurlRight, isFirst and isSetValue before redrawing. Taps and page events reach the script
 * through callBack as JSON results that carry the progress.
 */
package com.uzmap.pkg.uzmodules.uzbookReader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "WrongCall", "NewApi" })
public class CurlActivity extends FrameLayout {

	private Context mContext;
	private CurlView mCurlView;
	// Every page is painted into this single window-sized bitmap, and the same object is passed as
	// each texture, so each draw overwrites the previous page image.
	private Bitmap mNextPageBitmap;
	private Canvas mNextPageCanvas;
	private BookPageFactory mPageFactory;
	private Matrix mMatrix;
	private UZModuleContext mModuleContext;
	private UZWidgetInfo mWidgetInfo;
	
	private int mWindowWidth;
	private int mWindowHeight;
	private String mFilePath;
	
	/** 判断是否是向左点击事件 **/
	private boolean isCurlLeft = false;
	/** 判断右滑时是否再上一页面点击 **/
	private boolean isCurlRight = false;
	/** 判断初次开小说是否完整小说 **/
	private boolean isFirst = false;
	/** 发现如果setValue的话渲染会等于第一次翻页，预留属性判断于本set个隔壁的进入之后只会掉一次 **/
	private boolean isSetValue = true;
	
	// Reused for every event; callBack removes its keys after each send, so it is empty between
	// events.
	private JSONObject mRet = new JSONObject();
	
    // Only stores its arguments; nothing is built or drawn until onCreate runs.
    public CurlActivity(Context context,UZModuleContext modCon,UZWidgetInfo info,int windowWidth,int windowHeight){
    	super(context);
    	mContext = context;
    	mModuleContext = modCon;
    	mWidgetInfo = info;
    	mWindowWidth = windowWidth;
    	mWindowHeight = windowHeight;
    }
    
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// initialize
		initialize();
		// mCurlView is created only here, so onPause, onResume and setValue need onCreate to have
		// run first.
		mCurlView = new CurlView(mContext,mModuleContext);
		mCurlView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mCurlView.setPageProvider(new PageProvider());
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(0);
		mCurlView.setBackgroundColor(0xFF202830);
		// The tap area is 200 by 200 dip, centred, and added after the curl view so it lies on
		// top; being clickable, it takes taps in that square and reports a click with the current
		// progress.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(UZUtility.dipToPix(200), UZUtility.dipToPix(200));
		param.gravity = Gravity.CENTER;
		View bookClick = new View(mContext);
		bookClick.setBackgroundColor(Color.TRANSPARENT);
		bookClick.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				callBack("click", BookPageFactory.getPercent());
			}
		});
		this.addView(mCurlView);
		this.addView(bookClick,param);
		
		// Touches on the curl view go to its own handler, and its return value tells Android
		// whether the gesture was consumed.
		mCurlView.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				if (v == mCurlView) {
					ret = mCurlView.doTouchEvent(event);
				}
				return ret;
			}
		});
	}
	
	public void onPause(){
		mCurlView.onPause();
	}
	
	public void onResume(){
		mCurlView.onResume();
	}
	
	/** 自定义的PageProvider，线程安全的，被提供给CurlView，从CurlView中异步使用 **/
	private class PageProvider implements CurlView.PageProvider {

		/** Page count实际上并不重要，当大于一的时候我们简单的输出1和0 **/
		public int getPageCount() {
			return Integer.MAX_VALUE;
		}

		/** 当TEXTURE改变的时候渲染线程会调用此方法，这会调用setTexture方法，
		 * 需要的资源可以在渲染线程中这方法范围bitmap中返回，这个设置会导致渲染线程阻塞直到updatePage返回 **/
		public void updatePage(CurlPage page, int width, int height, int curlState) {
            // State 0 reuses the bitmap as it stands, state 1 steps the factory back, and state 2
            // steps it forward; any other value leaves the page untouched.
            switch (curlState) {
            case 0: /** 下一页 **/
            	page.setTexture(mNextPageBitmap, 3);
                break;
            case 1: /** 上一页 **/
            	try {
            		isCurlRight = true;
					// After a forward render the factory has already moved to the page it drew, so
					// the first backward render after it takes one extra prePage here and reports
					// page_up.
					if (isCurlLeft) {
						mPageFactory.prePage();
						callBack("page_up", BookPageFactory.getPercent());
					}
            		// page_begin is sent only once a forward turn has happened (isFirst) and the
            		// factory is on the first page.
            		if (mPageFactory.isfirstPage() && isFirst) callBack("page_begin", BookPageFactory.getPercent());
            		if (mPageFactory.isFirst()) isCurlRight = false;
            		// If isCurlLeft was set, the toggle clears it after its extra step, so later
            		// backward renders take one step each. If it was clear and a forward turn has
            		// happened, page_up is reported here, but not on the first page.
            		if (isCurlLeft || !isFirst/* 翻第一页不回调 */) {
            			isCurlLeft = !isCurlLeft;
            		}else{
            			if (!mPageFactory.isfirstPage() || !isFirst) callBack("page_up", BookPageFactory.getPercent());
            		}
            		// The step back and the redraw happen on every backward render, after any
            		// extra step above.
            		mPageFactory.prePage();
            		mPageFactory.onDraw(mNextPageCanvas,false);
					page.setTexture(mNextPageBitmap, 3);
				} catch (IOException e) {
					e.printStackTrace();
				}
                break;
            case 2:  /** 下一页 **/
            	try {
                    // isCurlLeft tells a later backward render to add its extra step, and isFirst
                    // records that reading has moved forward, which turns on page_begin and
                    // page_up reporting.
                    isCurlLeft = true;
                    isFirst = true;
                    mPageFactory.setFirst(false);
                    // A backward render leaves isCurlRight set, so one extra nextPage runs first.
                    // Flipping it then clears the flag, since it is always true at this point.
                    if (isCurlRight) {
                    	mPageFactory.nextPage();
                    	isCurlRight = !isCurlRight;
					}
                    // setValue() has already called nextPage, so the first forward render after
                    // it skips its own advance. The flag is then restored so later turns advance
                    // normally.
                    if (isSetValue) mPageFactory.nextPage();
                    isSetValue = true;
					mPageFactory.onDraw(mNextPageCanvas,false);
					page.setTexture(mNextPageBitmap, 3);
				} catch (IOException e) {
					e.printStackTrace();
				}
                break;
            }
    
		}

	}
	
	/** 一系列初始化动作 **/
	public void initialize() {
		/** 自己画 up **/
		mNextPageBitmap = Bitmap.createBitmap(mWindowWidth, mWindowHeight, Bitmap.Config.ARGB_8888);
		// The canvas wraps the shared bitmap, so every factory onDraw paints straight into the
		// texture image.
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		mPageFactory = new BookPageFactory(mWindowWidth,mWindowHeight,mContext,mModuleContext);
		/** 自己画 down **/
		
		String bgImg = mModuleContext.optString("bg");
		// A blank bg gives the default colour, a widget:/ or fs:/ path is loaded as an image, and
		// any other value is parsed as a CSS colour.
		if (isBlank(bgImg)) {
			mPageFactory.setBgColor(UZUtility.parseCssColor("#FFFFF0"));
		}else if(bgImg.contains("widget:/") || bgImg.contains("fs:/")){
			Bitmap bitmap = generateBitmap(bgImg);
			// An image that is missing or cannot be decoded leaves the default colour.
			mPageFactory.setBgColor(UZUtility.parseCssColor("#FFFFF0"));
			if (bitmap != null) {
				// The image is stretched to fill the window exactly, without keeping its aspect
				// ratio; a 540x960 image on a 1080x1920 window scales by 2.0 on both axes.
				float scaleWidth = ((float) mWindowWidth) / bitmap.getWidth();
				float scaleHeight = ((float) mWindowHeight) / bitmap.getHeight();
				mMatrix = new Matrix();
				mMatrix.postScale(scaleWidth, scaleHeight);
				Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, false);
				mPageFactory.setBgBitmap(newBm);
			}
		}else{
			mPageFactory.setBgColor(UZUtility.parseCssColor(bgImg));
		}
		
		// A failure to open the book is only logged, and then the first page is not drawn.
		try {
			mFilePath = mModuleContext.optString("filePath");
			mPageFactory.openbook(generateBookFile(mFilePath));
			mPageFactory.onDraw(mNextPageCanvas,false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Asset content cannot be opened as a plain File, so it is copied into the external cache
	// under a random UUID name; every call makes a new copy.
	private File generateBookFile(String path) throws IOException {
		String realPath = generatePath(path);
		File bookFile =  null;
		if (realPath.contains("android_asset")) {
			bookFile = new File(mContext.getExternalCacheDir(),UUID.randomUUID().toString()+".txt");
			copy(UZUtility.guessInputStream(realPath), bookFile);
		}else{
			bookFile = new File(realPath);
		}
		return bookFile;
	}
	
	public String generatePath(String path){
		String realPath = UZUtility.makeRealPath(path, mWidgetInfo);
        if (isBlank(realPath)) {
            return null;
        }
        if (realPath.contains("android_asset") ) {
			return realPath;
		}else if(realPath.contains("file://")){
			return substringAfter(realPath, "file://");
		}else{
			return realPath;
		}
	}
	
	/** 重置开始阅读 **/
	public void setValue(UZModuleContext uzModuleContext) {
		// Does nothing until initialize has built the factory; a blank bg keeps the current
		// background, and a blank filePath keeps the open book.
		if (mPageFactory != null) {
			mPageFactory.setValue(uzModuleContext);
			String bgImg = uzModuleContext.optString("bg");
			if (!isBlank(bgImg)) {
				if (bgImg.contains("widget:/") || bgImg.contains("fs:/")) {
					Bitmap bitmap = generateBitmap(bgImg);
					// An image that is missing or cannot be decoded keeps the earlier background.
					if (bitmap != null) {
						float scaleWidth = ((float) mWindowWidth) / bitmap.getWidth();
						float scaleHeight = ((float) mWindowHeight) / bitmap.getHeight();
						mMatrix = new Matrix();
						mMatrix.postScale(scaleWidth, scaleHeight);
						Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, false);
						mPageFactory.setBgBitmap(newBm);
					}
				} else {
					// The background bitmap is cleared so that the new colour is shown instead of
					// an earlier image.
					mPageFactory.setBgBitmap(null);
					mPageFactory.setBgColor(UZUtility.parseCssColor(bgImg));
				}
			}
			try {
				String path = uzModuleContext.optString("filePath");
				if (!isBlank(path)) {
                    mPageFactory.openbook(generateBookFile(path));
				}
	            // The redrawn page is given to all three curl slots, so the view shows it right
	            // away without a turn.
	            mPageFactory.onDraw(mNextPageCanvas,true);
	            mCurlView.setCurlValue(mNextPageBitmap);
	            mCurlView.setRightValue(mNextPageBitmap);
	            mCurlView.setLeftValue(mNextPageBitmap);
	            // This advance leaves the factory ahead the way a forward render does; clearing
	            // isCurlRight stops the next forward render from adding its own extra step.
	            mPageFactory.nextPage();
	            isCurlRight = false;
	            isSetValue = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
         }
	}
	
	/** 根据Surface的宽高切换单页或双页显示模式 **/
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {

		/** 当Surface大小改变的时候会调用的方法 **/
		public void onSizeChanged(int w, int h) {
			// A landscape surface shows two pages side by side with smaller top and bottom
			// margins; a square or portrait surface shows one page. Margins are fractions of the
			// view size.
			if (w > h) {
				mCurlView.setViewMode(2);
				mCurlView.setMargins(.1f, .05f, .1f, .05f);
			} else {
				mCurlView.setViewMode(1);
				mCurlView.setMargins(.1f, .1f, .1f, .1f);
			}
		}

	}
	
	public boolean isEmpty(CharSequence cs) {
        // True for null or zero length; whitespace alone does not count as empty.
        return (cs == null) || (cs.length() == 0);
    }
	
	public String substringAfter(String str, String separator) {
        if (isEmpty(str)) {
			return str;
		}
        if (separator == null) {
			return "";
		}
        int pos = str.indexOf(separator);
        if (pos == -1) {
			return "";
		}
        return str.substring(pos + separator.length());
    }
	
	// Creates the file if needed, replaces its contents with every byte of the stream in 1 KB
	// chunks, and closes both streams.
	private void copy(InputStream inputStream, File file) throws IOException {
		OutputStream outputStream = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			outputStream = new FileOutputStream(file);
			int len = -1;
			byte[] buffer = new byte[1024];
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

    @SuppressLint("DefaultLocale") 
    public Bitmap generateBitmap(String path) {
        // Returns null for a blank path, an IOException, or data that BitmapFactory cannot decode.
        String realPath = UZUtility.makeRealPath(path, mWidgetInfo);
        if (isBlank(realPath)) {
            return null;
        }
        InputStream srcStream = null;
        try {
            String sharePath;
            if (realPath.contains("android_asset")) {
				// The file name is whatever follows the last slash, lower-cased.
				int index = realPath.lastIndexOf('/');
				String fileName = realPath.substring(index + 1, realPath.length()).toLowerCase();
				File file = new File(mContext.getExternalCacheDir(), fileName);
				sharePath = file.getAbsolutePath();
				srcStream = UZUtility.guessInputStream(realPath);
				copy(srcStream,file);
			} else if (realPath.contains("file://")) {
				sharePath = substringAfter(realPath, "file://");
			} else {
				sharePath = path;
			}
            srcStream = UZUtility.guessInputStream(sharePath);
            try {
            	return BitmapFactory.decodeStream(srcStream);
            } finally {
            	srcStream.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    public boolean isBlank(CharSequence cs) {
        // Null, empty, or all characters whitespace by Character.isWhitespace all count as blank.
        final int strLen = cs == null ? 0 : cs.length();
        if (strLen == 0) {
            return true;
        }
        for (int i = 0; i < strLen; ++i) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    public boolean calcCornerXY(float x) {
		// True only when x lies strictly right of the midpoint, using integer division: for width
		// 1081 the midpoint is 540, so x = 540.5 gives true.
		return !(x <= mWindowWidth / 2);
	}
    
    // Both keys are removed in finally, so mRet is empty again even when put throws before the
    // send.
    private void callBack(String eventType,String progress){
    	try {
    		mRet.put("eventType", eventType);
			mRet.put("progress", progress);
			mModuleContext.success(mRet, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			if (mRet.has("eventType")) {
				mRet.remove("eventType");
			}
			if (mRet.has("progress")) {
				mRet.remove("progress");
			}
		}
    }
}
