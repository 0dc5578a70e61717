/*
 * Shows a full-screen preview panel for an image picked for chat, where the user sends it either
 * scaled to a fixed width or at original size. The chosen bitmap is then written as a PNG and its
 * path is reported through Constant.onSelectChatImageListener. The constructor runs initData
 * first, which sets the size label, the over-limit flag and a screen-fitted preview bitmap;
 * createWindow reads all three, so construction must finish before showWindow. showWindow and
 * removeWindow post their work to the UI thread and share the cached mWindow view. The send button
 * uses the checkbox state in useOriImage to choose between saving the original and
 * changeImageSize, then closes the panel.
 */
package com.bravalio.platform.android.mafia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@SuppressLint({ "NewApi" })
public class MafiaChatImageWindow {
	// Target width in pixels for the non-original send path; changeImageSize scales images to this
	// width whether they are smaller or larger.
	private static int FIXED_WIDTH = 340;

	private Activity mActivity;
	private Bitmap mBitmap;
	private View mWindow;
	// Preview copy sized by initData to fit the screen width and 60% of its height; it is the same
	// object as mBitmap when no scaling was needed.
	private Bitmap showBitmap;
	// Size text from getImageSize, shown in brackets in the checkbox label.
	private String showImageSize = "";

	private boolean useOriImage = false;
	// Set when the caller-reported memory exceeds 1.8 * 1024 * 1024 = 1,887,436.8 bytes; it blocks
	// only the original-size send path.
	private boolean isUpMaxImage = false;

	// bitmapMemory is supplied by the caller rather than measured here, and it drives both the
	// size label and the limit check.
	public MafiaChatImageWindow(Activity activity, Bitmap bitmap, long bitmapMemory){
		this.mActivity = activity;
		mBitmap = bitmap;
		initData(bitmap, bitmapMemory);
	}

	public void showWindow(){
		// View creation and WindowManager calls are posted to the UI thread, so showWindow may be
		// called from any thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					final View window = createWindow();
			    	// Failures are caught and printed, leaving no panel on screen and firing no
			    	// listener callback.
			    	WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				            WindowManager.LayoutParams.MATCH_PARENT, 
				            WindowManager.LayoutParams.MATCH_PARENT, 
				            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 
				            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				            PixelFormat.TRANSLUCENT);
				    params.gravity = Gravity.CENTER;
					mActivity.getWindowManager().addView(window, params);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	// Builds the view tree once and caches it in mWindow; later calls return the same view, so the
	// checkbox state and listeners carry over between show and remove.
	private View createWindow(){
		if(mWindow != null){
			return mWindow;
		}

        final RelativeLayout mainLayout = new RelativeLayout(mActivity);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.rgb(72, 65, 56));
        
        final RelativeLayout navigationBar = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams navigationBarLp;
        // For gameID 107 the bar height, back button size and padding use fixed pixel values;
        // other games use dp values converted by dip2px.
        if(Constant.gameID == 107){
        	navigationBarLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
        }else{
        	navigationBarLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 50));
        }
        navigationBarLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        navigationBar.setLayoutParams(navigationBarLp);
        navigationBar.setBackground(XinydPictureUtils.getDrawableFromResource(mActivity, "document_title_background"));
        if(Constant.gameID != 107){
        	navigationBar.setPadding(XinydUtils.dip2px(mActivity, 10), 0, 0, 0);
        }
        
		final ImageButton backBtn = new ImageButton(mActivity);
		RelativeLayout.LayoutParams backBtnLp;
		if(Constant.gameID == 107){
			backBtnLp = new RelativeLayout.LayoutParams(168, 98);
		}else{
			backBtnLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 40), XinydUtils.dip2px(mActivity, 40));
		}
		backBtnLp.addRule(RelativeLayout.CENTER_VERTICAL);
		backBtnLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtn.setLayoutParams(backBtnLp);
		backBtn.setBackground(XinydPictureUtils.getDrawableFromResource(mActivity, "document_back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeWindow();
			}
		});
		TextView title = new TextView(mActivity);
		RelativeLayout.LayoutParams titleLp =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, XinydUtils.dip2px(mActivity, 40));
		// The title is centred in the whole bar, independent of the back button's width.
		titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleLp);
		title.setText(XinydUtils.getWords("upload_image"));
		title.setTextSize(20);
		title.setTextColor(Color.WHITE);
		title.setPadding(0, 0, 0, 0);
		title.setGravity(Gravity.CENTER);
		title.setBackground(XinydPictureUtils.getDrawableFromResource(mActivity, "document_title_text_background"));
		
		navigationBar.addView(backBtn);
		navigationBar.addView(title);
		
        final ImageView showImage = new ImageView(mActivity);
        RelativeLayout.LayoutParams showImageLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        showImageLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        showImage.setLayoutParams(showImageLp);
        showImage.setImageBitmap(showBitmap);
        
        final RelativeLayout bottomLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams bottomLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 50));
        bottomLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomLayoutLp);
        if(Constant.gameID == 107){
        	bottomLayout.setBackground(XinydPictureUtils.getDrawableFromResource(mActivity, "document_bottom_background"));
        }else{
        	bottomLayout.setBackground(XinydPictureUtils.getDrawableFromResource(mActivity, "mafia_bottom_background"));
        }
        
        final CheckBox selectOriImage = new CheckBox(mActivity);
        RelativeLayout.LayoutParams selectOriImageLp =
        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, XinydUtils.dip2px(mActivity, 40));
        selectOriImageLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // For ar_SA the layout is mirrored: the checkbox and its drawable go to the right, and the
        // send button goes to the left.
        if(Constant.language == "ar_SA"){
        	selectOriImageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }else{
            selectOriImageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        selectOriImageLp.setMargins(XinydUtils.dip2px(mActivity, 10), 0, XinydUtils.dip2px(mActivity, 10), 0);
        selectOriImage.setLayoutParams(selectOriImageLp);
        // The default check mark is removed and replaced by a custom drawable;
        // setCompoundDrawables draws with the bounds already set, so setBounds above is required
        // for it to appear.
        selectOriImage.setButtonDrawable(null);
        Drawable checkDrawable = XinydPictureUtils.getDrawableFromResource(mActivity, "mafia_checkbox_style");
        checkDrawable.setBounds(0, 0, XinydUtils.dip2px(mActivity, 40), XinydUtils.dip2px(mActivity, 40));
        if(Constant.language == "ar_SA"){
        	selectOriImage.setCompoundDrawables(null, null, checkDrawable, null);
        }else{
            selectOriImage.setCompoundDrawables(checkDrawable, null, null, null);
        }
        // With a 2,411,724-byte image, getImageSize gives "2.3 M", so the label ends in "(2.3 M)".
        selectOriImage.setText("\t" + XinydUtils.getWords("original_image")  + "  (" + showImageSize + ")");
        selectOriImage.setTextColor(0xFFEADB9A);
        selectOriImage.setTextSize(15);
        selectOriImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				useOriImage = isChecked;
			}
		});
        
        final Button sendBtn = new Button(mActivity);
        RelativeLayout.LayoutParams sendBtnLp =
        		new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 120), XinydUtils.dip2px(mActivity, 40));
        sendBtnLp.addRule(RelativeLayout.CENTER_VERTICAL);
        if(Constant.language == "ar_SA"){
            sendBtnLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else{
        	sendBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        sendBtnLp.setMargins(0, 0, XinydUtils.dip2px(mActivity, 10), 0);
        sendBtn.setLayoutParams(sendBtnLp);
        sendBtn.setText(XinydUtils.getWords("send_image"));
        sendBtn.setTextSize(15);
        sendBtn.setTextColor(Color.WHITE);
        sendBtn.setPadding(0, 0, 0, 0);
        sendBtn.setBackground(XinydPictureUtils.getDrawableFromResource(mActivity, "mafia_send_image"));
        sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the image is over the limit, a toast is shown and the window stays open.
				// Otherwise mBitmap is saved unscaled. Either way, saving runs on the UI thread
				// before removal is posted.
				if(useOriImage){
					if(isUpMaxImage){
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("upload_msg"));
					}else{
						saveBitmapToLocal(mBitmap);
						removeWindow();
					}
				}else{
					changeImageSize(mBitmap);
					removeWindow();
				}
				
			}
		});
        
        bottomLayout.addView(selectOriImage);
        bottomLayout.addView(sendBtn);
        
        mainLayout.addView(navigationBar);
        mainLayout.addView(showImage);
        mainLayout.addView(bottomLayout);
        mWindow = mainLayout;

        return mWindow;
	}
	

	// Does nothing until createWindow has run. mWindow is not cleared, so a later showWindow adds
	// the same view again. Removing a view that is not attached throws, and the exception is
	// caught.
	public void removeWindow(){
		if(mWindow == null || mActivity == null){
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					mActivity.getWindowManager().removeView(mWindow);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}


	// Both branches use the same factor, FIXED_WIDTH / width, on both axes, which keeps the aspect
	// ratio. For example, 1020x765 gets 340/1020 ≈ 0.333 and becomes 340x255, while 170x100 gets 2
	// and becomes 340x200.
	private void changeImageSize(Bitmap bitmap) {
		Bitmap saveBitmap = null;
		// 获取这个图片的宽和高
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		if(imageWidth <= FIXED_WIDTH){//图片不大于顶值，放大到顶值
			float scaleWidth = ((float) FIXED_WIDTH) / imageWidth;
			// 缩放图片动作
			saveBitmap = compressionBitmap(bitmap, imageWidth * scaleWidth, imageHeight * scaleWidth);
			saveBitmapToLocal(saveBitmap);
		}else{//图片大于顶值，缩放到顶值
			float scaleWidth = ((float) FIXED_WIDTH) / imageWidth;
			// 缩放图片动作
			saveBitmap = compressionBitmap(bitmap, imageWidth * scaleWidth, imageHeight * scaleWidth);
			saveBitmapToLocal(saveBitmap);
		}
	}

	// Prefers the app-specific external Pictures directory and falls back to the internal files
	// directory when that returns null. It writes the image as a PNG named with the current time
	// in milliseconds. On success it reports the saved bitmap's width, height and path; on an
	// exception or an empty path it calls onFailed.
	private void saveBitmapToLocal(Bitmap bitmap) {
        File dirFile = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        
        File dataFilesDir = mActivity.getFilesDir();
        if (dirFile == null){
        	XinydUtils.logE("dirFile: " + dirFile);
        	dirFile = dataFilesDir;
        }
        String dirPath = "";
        if (dirFile != null){
        	dirPath = dirFile.getAbsolutePath();
        }
        // This check is true only after the fallback, so "/Pictures" is appended only to the
        // internal directory, which is created if missing.
        if(dataFilesDir != null && dirPath.equals(dataFilesDir.getAbsolutePath())){
			dirPath += "/Pictures";
			File newFile = new File(dirPath);
			if(!newFile.exists()){
				newFile.mkdirs();
			}
		}
        Log.i("TAG", "dir path:" + dirPath);
        if (!TextUtils.isEmpty(dirPath)) {
        	try {
        		File icon = new File(dirPath + "/upload_" + System.currentTimeMillis() + ".png");
                // Any existing file with the same name is deleted before the new one is written.
                if (icon != null && icon.exists()) {
                    icon.delete();
                }
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(icon));
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();

                XinydUtils.logE("file path: " + icon.getAbsolutePath());
                if(Constant.onSelectChatImageListener != null){
                	// The callback runs on the calling thread, which is the UI thread when it is
                	// reached from the send button.
                	Constant.onSelectChatImageListener.onSuccess(bitmap.getWidth(), bitmap.getHeight(), icon.getAbsolutePath().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(Constant.onSelectChatImageListener != null){
                	Constant.onSelectChatImageListener.onFailed();
                }
            }
        }else{
        	if(Constant.onSelectChatImageListener != null){
            	Constant.onSelectChatImageListener.onFailed();
            }
        }
	}

	// The limit check uses the caller's bitmapMemory; getRowBytes is only logged. The preview
	// bound is the full screen width and 60% of the screen height.
	private void initData(Bitmap bitmap, long bitmapMemory) {
		showImageSize = getImageSize(bitmapMemory);
		XinydUtils.logE("getRowBytes: " + bitmap.getRowBytes());
		XinydUtils.logE("memory: " + bitmapMemory);
		if(bitmapMemory > 1.8 * 1024 * 1024){
			isUpMaxImage = true;
		}
		WindowManager wm = (WindowManager) this.mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = (int) (display.getHeight() * 0.6);
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		XinydUtils.logE("imageWidth: " + imageWidth);
		XinydUtils.logE("imageHeight: " + imageHeight);
		XinydUtils.logE("screenWidth: " + screenWidth);
		XinydUtils.logE("screenHeight: " + screenHeight);
		// An image within the bound on both axes is shown as is; if either axis is larger, the
		// whole image is scaled down.
		if(imageWidth <= screenWidth && imageHeight <= screenHeight){//图片小于屏幕大小，不缩放
			showBitmap = bitmap;
		}else{//图片大于屏幕大小，缩放到屏幕大小
			float scaleWidth = ((float) screenWidth) / imageWidth;
			float scaleHeight = ((float) screenHeight) / imageHeight;
			// The smaller ratio is used so that both sides fit. For example, a 1080x1920 screen
			// gives a 1080x1152 bound; a 3000x2000 image gets ratios 0.36 and 0.576, so 0.36 is
			// used and the preview is 1080x720.
			float scale = scaleWidth >= scaleHeight ? scaleHeight : scaleWidth;
			// 缩放图片动作
			showBitmap = compressionBitmap(bitmap, imageWidth * scale, imageHeight * scale);
		}

	}

	// Turns the requested float size into per-axis factors relative to the bitmap's own size, then
	// creates the scaled copy through a Matrix with filtering enabled.
	private Bitmap compressionBitmap(Bitmap bitmap, float widthSize, float heightSize) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		float scaleWidth = widthSize / bitmapWidth;
		float scaleHeight = heightSize / bitmapHeight;
		// 缩放图片动作
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// The output size comes from the float products; for example, a width of 1020 times 0.3333
		// rounds to about 340.
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		return resizeBmp;
	}

	// The thresholds are 1024 and 1,048,576 bytes. For example, 500 gives "500 B", 20,480 gives
	// "20.0 KB", 204,800 gives "200 K" (one decimal is dropped above 100 KB) and 1,572,864 gives
	// "1.5 M".
	private String getImageSize(long b){
		String ret;
		int KB = 1024;
		int MB = KB * 1024;
		if (b >= MB) {
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			ret = String.format("%.1f M", (float) b / MB);
		}else if (b >= KB){
			float kb = (float) b / KB;
			String format = (kb > 100) ? "%.0f K" : "%.1f KB";
			ret = String.format(format, kb);
		}else{
			ret = String.format("%d B", b);
		}
		return ret;
	}
}
