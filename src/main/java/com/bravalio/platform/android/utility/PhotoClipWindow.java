/*
 * Shows a full-screen crop panel over an Activity, lets the user crop a bitmap, and writes the
 * result to disk, reporting through static listeners held on Constant. Constructing the object
 * reads the screen size and posts showWindow to the UI thread, which builds the layout once
 * through createWindow and adds it to the activity's WindowManager. The save button asks the crop
 * view for its cropped image, then takes one of two paths. Message mode consumes the next queued
 * save path, while head-portrait mode resizes the crop to fixed square sizes chosen by
 * Constant.gameCodeOfhead and hands them to a saveBitmap overload. Both buttons end by removing
 * the panel on the UI thread.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Constant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PhotoClipWindow {

	/**
	 * Root layout built by createWindow and null until then; it is the view handed to
	 * WindowManager and later removed by both buttons.
	 */
	public View mWindow;
	/**
	 * Selects the save path: true writes the crop to a path queued in
	 * Constant.messageImageSavePaths, false produces head-portrait icons.
	 */
	private boolean isMessageImage = false;
	public Activity mActivity;
	public Bitmap bitmap;
	/**
	 * Screen size in pixels, read once in the constructor and used to fit the bitmap and place the
	 * buttons, so a later rotation is not reflected.
	 */
	private float screenWidth;
	private float screenHeight;

	/**
	 * Created in createWindow and read by the save listener, so saving only works after
	 * createWindow has run.
	 */
	private MyCropView cropView;

	/**
	 * Construction has a side effect: after reading the default display size it calls showWindow,
	 * so the panel appears on the next UI-thread turn without any further call.
	 */
	public PhotoClipWindow(Activity activity, Bitmap bitmap,
			boolean isMessageImage) {
		mActivity = activity;
		this.bitmap = bitmap;
		this.isMessageImage = isMessageImage;
		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		showWindow();
	}

	/**
	 * Head-portrait mode.
	 */
	public PhotoClipWindow(Activity activity, Bitmap bitmap) {
		this(activity, bitmap, false);
	}

	public void showWindow() {
		// WindowManager views must be added from the UI thread, so the whole build-and-add is
		// posted there, which lets showWindow be called from any thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View window = createWindow();
					// FILL_PARENT is the older name for MATCH_PARENT, so both axes fill the
					// window; the flags hide the status bar and keep the screen on while cropping.
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.FILL_PARENT,
							LayoutParams.TYPE_APPLICATION_PANEL,
							LayoutParams.FLAG_FULLSCREEN
									| LayoutParams.FLAG_KEEP_SCREEN_ON,
							PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.CENTER;
					mActivity.getWindowManager().addView(window, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public View createWindow() {
		// Returns the cached layout, so repeated calls give the same view instead of building a
		// new crop view.
		if (mWindow != null)
			return mWindow;

		RelativeLayout main = new RelativeLayout(mActivity);
		main.setBackgroundColor(Color.BLACK);

		// The crop view receives the negation of isMessageImage.
		cropView = new MyCropView(mActivity, isMessageImage ? false : true);
		RelativeLayout.LayoutParams cropViewLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cropView.setLayoutParams(cropViewLp);
		// Scale oversized images down to fit the screen width and 70% of its height
		if (bitmap.getWidth() >= screenWidth
				|| bitmap.getHeight() >= screenHeight * 0.7f) {
			// Example: screen 1080x1920 and bitmap 2000x1500 give widthColumn 1080/2000 = 0.54 and
			// heightColumn 1344/1500 = 0.896; the smaller, 0.54, scales both axes, so the bitmap
			// becomes 1080x810 and keeps its aspect ratio.
			float widthColumn = screenWidth / bitmap.getWidth();
			float heightColumn = screenHeight * 0.7f / bitmap.getHeight();
			widthColumn = widthColumn > heightColumn ? heightColumn
					: widthColumn;
			XinydUtils.logE("width:" + bitmap.getWidth() * widthColumn
					+ ",height:" + bitmap.getHeight() * widthColumn);
			cropView.setBitmap(compressionBitmap(bitmap, bitmap.getWidth()
					* widthColumn, bitmap.getHeight() * widthColumn));
		} else {
			// Bitmaps already inside both limits are shown at their own size without a copy.
			cropView.setBitmap(bitmap);
		}

		Button cutCancel = new Button(mActivity);
		RelativeLayout.LayoutParams cutCancelLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Left margin 20 px and top margin 5% of screen height, e.g. 96 px on a 1920-px screen;
		// the save button mirrors this on the right.
		cutCancelLp.setMargins(20, (int) (screenHeight * 0.05f), 0, 0);
		cutCancel.setLayoutParams(cutCancelLp);
		cutCancel.setText(XinydUtils.getWords("cut_cancel"));
		cutCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// mWindow is read at click time; it is already set because createWindow assigns it
				// before returning the view that holds this button.
				removeView(mWindow);
			}
		});

		Button cutSave = new Button(mActivity);
		RelativeLayout.LayoutParams cutSaveLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cutSaveLp.setMargins(0, (int) (screenHeight * 0.05f), 20, 0);
		cutSaveLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cutSave.setLayoutParams(cutSaveLp);
		cutSave.setText(XinydUtils.getWords("cut_save"));
		cutSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				XinydUtils.logE("Constant.gameCodeOfhead:"
						+ Constant.gameCodeOfhead);
				// The crop is taken once; a null result is reported to onHeadPortraitListener
				// whatever the mode, including message mode.
				Bitmap cropedBitmap = cropView.getCropedImage();
				if (cropedBitmap != null) {
					if (isMessageImage) {
						// Paths are consumed first in, first out: index 0 is read and removed
						// under a lock on the list, so each save uses up one queued path even if
						// the write then fails.
						if (Constant.messageImageSavePaths != null
								&& Constant.messageImageSavePaths.size() > 0) {
							synchronized (Constant.messageImageSavePaths) {
								String savePath = Constant.messageImageSavePaths
										.get(0);
								Constant.messageImageSavePaths.remove(0);
								XinydUtils.logE("save path123123:" + savePath);
								if (!TextUtils.isEmpty(savePath)) {
									FileOutputStream fileOutputStream = null;
									try {
										fileOutputStream = new FileOutputStream(
												savePath);
										// The boolean from compress, not just exceptions, decides
										// between onCompleted and onFailed; PNG is lossless, so
										// the quality value 100 is ignored by the encoder.
										boolean result = cropedBitmap.compress(
												CompressFormat.PNG, 100,
												fileOutputStream);
										if (Constant.onGetMessageImageListener != null) {
											if (result)
												Constant.onGetMessageImageListener
														.onCompleted(savePath);
											else
												Constant.onGetMessageImageListener
														.onFailed();
										}
									} catch (Exception e) {
										e.printStackTrace();
										if (Constant.onGetMessageImageListener != null) {
											Constant.onGetMessageImageListener
													.onFailed();
										}
									} finally {
										// Closing in finally releases the file handle on success
										// and failure; close errors are ignored because the
										// outcome was already reported.
										if (fileOutputStream != null) {
											try {
												fileOutputStream.close();
											} catch (Exception e) {
											}
										}
									}
								} else {
									if (Constant.onGetMessageImageListener != null) {
										Constant.onGetMessageImageListener
												.onFailed();
									}
								}
							}
						} else {
							// A null or empty queue means there is no destination, which is
							// reported as a failure.
							if (Constant.onGetMessageImageListener != null) {
								Constant.onGetMessageImageListener.onFailed();
							}
						}

					} else {
						// Value 0 yields two squares of 126 and 512 px, value 1 yields one 150 px
						// square, and any other value saves nothing and calls no listener.
						if (Constant.gameCodeOfhead == 0) {
							Bitmap cropImageAndCompression126 = compressionBitmap(
									cropedBitmap, 126, 126);
							Bitmap cropImageAndCompression512 = compressionBitmap(
									cropedBitmap, 512, 512);
							saveBitmap(cropImageAndCompression126,
									cropImageAndCompression512);
						} else if (Constant.gameCodeOfhead == 1) {
							Bitmap cropImageAndCompression150 = compressionBitmap(
									cropedBitmap, 150, 150);
							saveBitmap(cropImageAndCompression150);
						}
					}
				} else {
					if (Constant.onHeadPortraitListener != null) {
						Constant.onHeadPortraitListener.onFailed();
					}
				}
				// The panel is removed after every save attempt, whatever its outcome.
				removeView(mWindow);

			}
		});

		main.addView(cropView);
		main.addView(cutCancel);
		main.addView(cutSave);

		mWindow = main;
		return mWindow;
	}

	/**
	 * Each axis is scaled on its own, so the output matches the requested size without keeping the
	 * aspect ratio: a 300x200 crop sent to 126x126 uses factors 0.42 and 0.63. Filtering is on for
	 * smoother resampling.
	 */
	public Bitmap compressionBitmap(Bitmap bitmap, float newWeith,
			float newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWeight = newWeith / width;
		float scaleHeight = newHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWeight, scaleHeight);
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		return resizeBmp;
	}

	/**
	 * Writes the single 150 px icon as cached_icon.png and reports its absolute path through
	 * onHeadPortraitListener.onComplete.
	 */
	private void saveBitmap(Bitmap bitmap150) {
		// Prefers the app-specific external Pictures directory, which is null when external
		// storage is unavailable, and then falls back to the internal files directory.
		File dirFile = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		File dataFilesDir = mActivity.getFilesDir();
		if (dirFile == null) {
            XinydUtils.logE("dirFile: " + dirFile);
			dirFile = dataFilesDir;
		}
        String dirPath = "";
        if (dirFile != null) {
            dirPath = dirFile.getAbsolutePath();
		}
        // When the fallback was taken, a Pictures subfolder is created under the internal files
        // directory so the icon lands in a folder of the same name as in the external case.
        if (dataFilesDir != null
                && dirPath.equals(dataFilesDir.getAbsolutePath())) {
			
			dirPath = dirPath + "/Pictures";
			File newFile = new File(dirPath);
			if (!newFile.exists()) {
				newFile.mkdirs();
			}
			Log.i("TAG", "dir path:" + dirPath);
			try {
				// Any earlier icon is deleted before the new one is written.
				File icon = new File(dirPath + "/cached_icon.png");
				if (null != icon && icon.exists()) {
					icon.delete();
				}
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(icon));
				bitmap150.compress(CompressFormat.PNG, 100, bos);
				bos.flush();
				bos.close();
                XinydUtils.logE("file path: " + icon.getAbsolutePath());
				if (Constant.onHeadPortraitListener != null) {
					Constant.onHeadPortraitListener.onComplete(icon
							.getAbsolutePath().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (Constant.onHeadPortraitListener != null) {
					Constant.onHeadPortraitListener.onFailed();
				}
			}

		} else {
			Log.i("TAG", "dir path:" + dirPath);
			// An empty dirPath means both directories were null, which is reported as failure.
			if (!TextUtils.isEmpty(dirPath)) {
				try {
					File icon = new File(dirPath + "/cached_icon.png");
					if (null != icon && icon.exists()) {
						icon.delete();
					}
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(icon));
					bitmap150.compress(CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();

                    XinydUtils.logE("file path: " + icon.getAbsolutePath());
					if (Constant.onHeadPortraitListener != null) {
						Constant.onHeadPortraitListener.onComplete(icon
								.getAbsolutePath().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (Constant.onHeadPortraitListener != null) {
						Constant.onHeadPortraitListener.onFailed();
					}
				}

			} else {
				if (Constant.onHeadPortraitListener != null) {
					Constant.onHeadPortraitListener.onFailed();
				}
			}

		}

	}

	/**
	 * Uses the same directory choice as the single-icon overload, but writes cached_icon_126.png
	 * and then cached_icon_512.png and reports onComplete with an empty string instead of a path,
	 * so receivers must know the fixed file names.
	 */
	private void saveBitmap(Bitmap bitmap126, Bitmap bitmap512) {
		File dirFile = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		File dataFilesDir = mActivity.getFilesDir();
		if (dirFile == null) {
			dirFile = dataFilesDir;
		}
        String dirPath = "";
        if (dirFile != null) {
            dirPath = dirFile.getAbsolutePath();
		}
        if (dataFilesDir != null
                && dirPath.equals(dataFilesDir.getAbsolutePath())) {
			
			dirPath = dirPath + "/Pictures";
			File newFile = new File(dirPath);
			if (!newFile.exists()) {
				newFile.mkdirs();
			}
			Log.i("TAG", "dir path:" + dirPath);
			try {
				File icon126 = new File(dirPath + "/cached_icon_126.png");
				File icon512 = new File(dirPath + "/cached_icon_512.png");
				if (null != icon126 && icon126.exists()) {
					icon126.delete();
				}
				if (null != icon512 && icon512.exists()) {
					icon512.delete();
				}
				// The 126 file is written and closed before the 512 file is opened; if the second
				// write throws, the first file stays on disk while onFailed is still reported.
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(icon126));
				bitmap126.compress(CompressFormat.PNG, 100, bos);
				bos.flush();
				bos.close();
				bos = new BufferedOutputStream(
						new FileOutputStream(icon512));
				bitmap512.compress(CompressFormat.PNG, 100, bos);
				bos.flush();
				bos.close();
				if (Constant.onHeadPortraitListener != null) {
					Constant.onHeadPortraitListener.onComplete("");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (Constant.onHeadPortraitListener != null) {
					Constant.onHeadPortraitListener.onFailed();
				}
			}

		} else {
			Log.i("TAG", "dir path:" + dirPath);
			if (!TextUtils.isEmpty(dirPath)) {
				try {
					File icon126 = new File(dirPath + "/cached_icon_126.png");
					File icon512 = new File(dirPath + "/cached_icon_512.png");
					if (null != icon126 && icon126.exists()) {
						icon126.delete();
					}
					if (null != icon512 && icon512.exists()) {
						icon512.delete();
					}
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(icon126));
					bitmap126.compress(CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();

					bos = new BufferedOutputStream(
							new FileOutputStream(icon512));
					bitmap512.compress(CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();

					if (Constant.onHeadPortraitListener != null) {
						Constant.onHeadPortraitListener.onComplete("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (Constant.onHeadPortraitListener != null) {
						Constant.onHeadPortraitListener.onFailed();
					}
				}

			} else {
				if (Constant.onHeadPortraitListener != null) {
					Constant.onHeadPortraitListener.onFailed();
				}
			}

		}

	}

	/**
	 * Removal is posted to the UI thread like the add; a null view or activity is skipped, and a
	 * WindowManager error such as the view no longer being attached is only printed.
	 */
	private void removeView(final View view) {
		if (view != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						mActivity.getWindowManager().removeView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}
}
