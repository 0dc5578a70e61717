/*
 * Represents one image chat message, built either from a remote URL or from a local file the
 * player picked, and handles it from creation to display. The local-file constructor copies the
 * picture into the per-user cache directory and leaves picUrl empty. preSendMessage then shrinks
 * that copy below 2 MB, uploads it, and replaces picUrl and contentToSend with the returned URL.
 * createMessageView shows a downsampled thumbnail when the cached file exists; otherwise it shows
 * a loading picture and queues a download, after which onMessagePicDownloadFinished decodes the
 * same file. Tapping the thumbnail shows the larger decode in activity views looked up by resource
 * name.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ImageMessage extends Message {
	
	/**
	 * Remote address of the image; empty for a local picture until preSendMessage uploads it, and
	 * that emptiness is what makes preSendMessage upload.
	 */
	private String picUrl = "";
	/**
	 * Local copy of the image: the cache path derived from the URL's file name, or the copied or
	 * re-encoded player file.
	 */
	private File picFile = null;
	/**
	 * Decode sized to at most about 90% of the screen, shown on tap; null until getInSizePictures
	 * runs.
	 */
	private Bitmap origInSizePic = null;
	/**
	 * Thumbnail decode sized to about half the screen, shown inside the message bubble.
	 */
	private Bitmap miniInSizePic = null;
	
	private ImageView picMessageImageView = null;
	
	/**
	 * 根据图片地址创建图片消息
	 */
	protected ImageMessage(Activity activity, String imageUrl, int messageUserType, String time, String uid) throws Exception
	{
		// 22274 is the image message type code; setImageMessageNoImage checks it and
		// MessageFactory.createNewMessage maps it back to this class.
		super(activity, imageUrl, 22274, messageUserType, time, uid);
		contentToSend = imageUrl;
		picUrl = imageUrl;
		// The cache file is named after the last URL segment without its query, so the same URL
		// maps to the same local file and createMessageView can skip a download when that file
		// already exists.
		picFile = new File(FILE_PARENT_DIR + "/" + getFileNameFromUrl(imageUrl));
		// A non-empty id of the signed-in user overrides the uid argument.
		if (Constant.CURRENT_USER != null) {
			String tempUid = Constant.CURRENT_USER.getUserId();
			if (!TextUtils.isEmpty(tempUid)) {
				this.uid = tempUid;
			}
		}
	}
	
	protected ImageMessage(CustomerServiceActivity activity, String filePath, int messageUserType) throws Exception
	{
		// Delegates with an empty URL so picUrl stays empty, which marks the message as needing
		// upload; picFile is replaced below.
		this(activity, "", messageUserType, "", "");
		if (!filePath.contains("/")) {
			throw new IllegalArgumentException("file path no slash");
		}
		// split drops trailing empty strings, so only a path made of slashes alone gives an empty
		// array and is rejected here.
		String[] strings = filePath.split("/");
		if (strings == null || strings.length <= 0 || TextUtils.isEmpty(strings[strings.length-1])) {
			throw new IllegalArgumentException("file path no slash");
		}
		
		// When the cache directory is unset or unusable, it is rebuilt as the app's external
		// Pictures directory plus the current user id and stored back into FILE_PARENT_DIR, so
		// later reads of that field see it.
		if (FILE_PARENT_DIR == null || !FILE_PARENT_DIR.isDirectory() || !FILE_PARENT_DIR.exists()) {
			if (mActivity == null) {
				throw new Exception("can not get file cache dir");
			}
			File tempDir = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + Constant.CURRENT_USER.getUserId() + "/");
			if (tempDir == null) {
				throw new Exception("can not get file cache dir");
			}
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			FILE_PARENT_DIR = tempDir;
		}
		
		// The cache name combines game id, device id and the current milliseconds. The extension
		// is .png only when the source name ends in .png (any case) and .jpg otherwise, and
		// preSendMessage relies on that extension to decide on PNG conversion.
		File cachePath = new File(FILE_PARENT_DIR + "/cs_" + Constant.gameID + "_" + Constant.deviceID + "_" + System.currentTimeMillis() + (filePath.toLowerCase().endsWith(".png") ? ".png" : ".jpg"));
		if (!cachePath.exists()) {
			cachePath.createNewFile();
		}
		
		// Copying is skipped only when the source already is this cache file. Otherwise the bytes
		// are streamed in 1 KB chunks, and any read or write failure is rethrown as
		// IllegalArgumentException.
		if (!cachePath.getAbsolutePath().equals(filePath)) {
			FileInputStream fileInputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				fileInputStream = new FileInputStream(filePath);
				fileOutputStream = new FileOutputStream(cachePath);
				int byteread = 0; // 读取的字节数
				byte[] buffer = new byte[1024];
				while ((byteread = fileInputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, byteread);
				}
				
				// The streams are closed here and again in finally; closing an already closed file
				// stream has no effect.
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
				picFile = cachePath;
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("file is not illegal");
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			picFile = cachePath;
		}
	}
	
	@Override
	public void preSendMessage() throws Exception {
		super.preSendMessage();
		// Only local pictures are processed; a message built from a URL already has picUrl and
		// sends it unchanged.
		if (TextUtils.isEmpty(picUrl)) {
			if (picFile == null || !picFile.exists() || picFile.isDirectory()) {
				throw new IllegalArgumentException("image file is illegal");
			}
			
			// 2 MB limit on the uploaded file; quality starts at 100 and drops in the loop below.
			long maxImgSize = 2097152L; // 2MB
			int percent = 100;
			
			//判断图片格式是否需要转换
			String path = picFile.getAbsolutePath();
			// A PNG over the limit is first re-encoded as JPEG at full quality into a sibling
			// .jpg, replacing any file already there. picFile moves to it only if compress reports
			// success and the file is non-empty; otherwise the PNG is kept for the loop.
			if (picFile.length() > maxImgSize && path.toLowerCase().endsWith(".png")) {
				Bitmap bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());  
				if (bitmap == null) {
					throw new IllegalArgumentException("can not decode bitmap");
				}
				String newPath = path.substring(0, path.length() - 4) + ".jpg";
				File newFile = new File(newPath);
				if (newFile.exists()) {
					newFile.delete();
				}
				
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(newFile);
					boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, percent, fileOutputStream);
					if (res && newFile.exists() && !newFile.isDirectory() && newFile.length() > 0) {
						picFile = newFile;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception e) {}
					}
				}
			}
			
			//判断图片大小是否过大
			path = picFile.getAbsolutePath();
			// Each pass decodes the current file and overwrites it as JPEG at 10 points lower
			// quality: 90, 80, down to 10. A file still over 2 MB after the pass at 10 drives
			// percent to 0 and throws, so there are at most nine re-encodes.
			while (picFile.length() > maxImgSize) {
				percent -= 10;
				if (percent <= 0) {
					throw new IllegalArgumentException("image is too big");
				}
				
				if (TextUtils.isEmpty(path)) {
					throw new IllegalArgumentException("file path is empty");
				}
				
				Bitmap bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());
				FileOutputStream fileOutputStream = new FileOutputStream(picFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, percent, fileOutputStream);
				try {
					fileOutputStream.close();
				} catch (Exception e) {}
			}
			
			//上传图片资源到服务器
			String res = uploadFile(picFile, "image");
			XinydUtils.logE("upload file res:" + res);
			// The reply must be JSON with error equal to 0 (a missing field counts as -1 and
			// fails) and a non-empty url.
			JSONObject uploadResponse = new JSONObject(res);
			int errorCode = uploadResponse.optInt("error", -1);
			if (errorCode != 0) {
				throw new IOException("upload file failed");
			}
			picUrl = uploadResponse.optString("url", "");
			if (TextUtils.isEmpty(picUrl)) {
				throw new IOException("upload file failed");
			}
			// After success the URL becomes the content to send, and because picUrl is now set, a
			// repeated call does not upload again.
			contentToSend = picUrl;
		}
	}
	
	@Override
	protected View createMessageView() {
		RelativeLayout picAndLoadingLayout = new RelativeLayout(mActivity);
		RelativeLayout.LayoutParams picAndLoadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		picAndLoadingLayoutParams.setMargins(5, 5, 5, 5);
		picAndLoadingLayout.setLayoutParams(picAndLoadingLayoutParams);
		picAndLoadingLayout.setBackgroundColor(Color.TRANSPARENT);
		
		//加载真实显示图片的控件
		picMessageImageView = new ImageView(mActivity);
		RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		picMessageImageView.setLayoutParams(imageViewLayoutParams);
		picMessageImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		picMessageImageView.setVisibility(View.VISIBLE);
		picMessageImageView.setBackgroundColor(Color.TRANSPARENT);
		// Tapping shows origInSizePic in the activity-level views named
		// largeImageDisplayLinearLayout and largeImageView. Nothing happens before the bitmaps are
		// decoded or if either view is missing.
		picMessageImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (origInSizePic != null) {
					//显示大图的框架
					try {
						LinearLayout largeImageDisplayLinearLayout = (LinearLayout)findViewById("largeImageDisplayLinearLayout");
						ImageView largeImageView = (ImageView) findViewById("largeImageView");
						if (largeImageDisplayLinearLayout != null && largeImageView != null) {
							largeImageView.setImageBitmap(origInSizePic);
							largeImageDisplayLinearLayout.setVisibility(View.VISIBLE);
							largeImageDisplayLinearLayout.bringToFront();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		picAndLoadingLayout.addView(picMessageImageView);
		
		// Without a file the placeholder is shown. With one, the picture is set only when the
		// external Pictures directory is available; otherwise the view is left blank.
		if (picFile == null) {
			setImageMessageNoImage();
		} else {
			try {
				File fileParentDic = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				if (fileParentDic != null && fileParentDic.isDirectory()) {
					if (picFile.exists()) {
						// getInSizePictures throws for a file that is not a decodable picture,
						// which lands in the catch below and shows the placeholder.
						getInSizePictures(picFile);
						if (miniInSizePic != null) {
							picMessageImageView.setImageBitmap(miniInSizePic);
						} else {
							setImageMessageNoImage();
						}
					} else {
						// For a missing file, show the loading drawable if that resource exists,
						// and hand this message and the target file to the download manager.
						// onMessagePicDownloadFinished is the method that rebuilds the thumbnail
						// from that same file.
						int loadingId = getPicResId("loadingpic");
						if (loadingId > 0) {
							picMessageImageView.setImageResource(loadingId);
						}
						//加入队列去下载照片
						MessagePictureDownloadManager.getInstance().addDownloadTaskAndRun(this, picFile, mActivity); 
					}
				}
			} catch (Exception e) {
				XinydUtils.logE("get image on exception");
				e.printStackTrace();
				setImageMessageNoImage();
			}
		}
		
		return picAndLoadingLayout;
	}
	
	public void setImageMessageNoImage() {
		int noPicId = getPicResId("no_picture");
		// Does nothing for another message type, a missing no_picture resource, or before
		// createMessageView has built the image view.
		if (messageType == 22274 && noPicId > 0 && picMessageImageView != null) {
			picMessageImageView.setImageResource(noPicId);
		}
	}
	
	private View findViewById(String ids) {
		View viewResult = null;
		try {
			int viewId = findViewIdByName(ids);
			if (viewId != 0) {
				viewResult = mActivity.findViewById(viewId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewResult;
	}
	
	/**
	 * Looks the id name up in Constant.resPackageName, then Constant.packageName, then the
	 * activity's own package, skipping empty names. getIdentifier returns 0 when a name is absent,
	 * so 0 means not found anywhere.
	 */
	private int findViewIdByName(String ids) {
		int viewIdResult = 0;
		try {
			if (!TextUtils.isEmpty(Constant.resPackageName)) {
				viewIdResult = mActivity.getResources().getIdentifier(ids, "id", Constant.resPackageName);
			}
			if (viewIdResult == 0 && !TextUtils.isEmpty(Constant.packageName)) {
				viewIdResult = mActivity.getResources().getIdentifier(ids, "id", Constant.packageName);
			}
			if (viewIdResult == 0) {
				viewIdResult = mActivity.getResources().getIdentifier(ids, "id", mActivity.getPackageName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewIdResult;
	}
	
	/**
	 * Same package order as findViewIdByName, trying drawable before mipmap within each package;
	 * returns 0 when nothing matches or the name or activity is missing.
	 */
	private int getPicResId(String picName) {
		int resId = 0;
		if (mActivity != null && !TextUtils.isEmpty(picName)) {
			try {
				if (!TextUtils.isEmpty(Constant.resPackageName)) {
					resId = mActivity.getResources().getIdentifier(picName, "drawable", Constant.resPackageName);
					if (resId == 0) {
						resId = mActivity.getResources().getIdentifier(picName, "mipmap", Constant.resPackageName);
					}
				}
				if (resId == 0 && !TextUtils.isEmpty(Constant.packageName)) {
					resId = mActivity.getResources().getIdentifier(picName, "drawable", Constant.packageName);
					if (resId == 0) {
						resId = mActivity.getResources().getIdentifier(picName, "mipmap", Constant.packageName);
					}
				}
				if (resId == 0) {
					resId = mActivity.getResources().getIdentifier(picName, "drawable", mActivity.getPackageName());
					if (resId == 0) {
						resId = mActivity.getResources().getIdentifier(picName, "mipmap", mActivity.getPackageName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resId;
	}
	
	/**
	 * Decodes two downsampled bitmaps of the same file. The first pass with inJustDecodeBounds
	 * reads only the dimensions, and a zero size means the file is not an image.
	 */
	private void getInSizePictures(File source) {
		if (source == null || !source.exists() || mActivity == null) {
			throw new IllegalArgumentException("null params or file not exist");
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(source.getAbsolutePath(), options);
		
		int w = options.outWidth;
		int h = options.outHeight;
		
		if (w <= 0 || h <= 0) {
			throw new IllegalArgumentException("file is not a picture");
		}
		
		//生成小尺寸图
		int ratio = 1;
		int minWidth = XinydUtils.dip2px(mActivity, 100);
		int minHeight = XinydUtils.dip2px(mActivity, 200);
		// The thumbnail targets default to 100x200 dp and become half the screen width and height
		// when the display reports them.
		if (mActivity != null) {
			WindowManager windowManager = mActivity.getWindowManager();
			if (windowManager != null) {
				Display display = windowManager.getDefaultDisplay();
				if (display != null) {
					int screenWidth = display.getWidth();
					if (screenWidth > 0) {
						minWidth = screenWidth / 2;
					}
					int screenHeight = display.getHeight();
					if (screenHeight > 0) {
						minHeight = screenHeight / 2;
					}
				}
			}
		}
		//ratio越大，生成的图片越小
		while (w / ratio > minWidth || h / ratio > minHeight) {
			// The sample size doubles until both scaled sides fit, since BitmapFactory samples by
			// powers of two. For a 4000x3000 photo on a 1080x1920 screen the bounds are 540x960:
			// ratios 1, 2 and 4 leave widths 4000, 2000 and 1000, all above 540, so ratio 8 gives
			// 500x375.
			ratio *= 2;
		}
		
		// Turning inJustDecodeBounds off makes the reused options decode real pixels.
		options.inJustDecodeBounds = false;
		options.inSampleSize = ratio;
		miniInSizePic = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
		
		//生成大尺寸图
		ratio = 1;
		// The large bitmap targets 90% of the screen, defaulting to 200x400 dp. For the same photo
		// the bounds are 972x1728; width 1000 at ratio 4 still exceeds 972, so ratio 8 is used
		// again.
		int minBigWidth = XinydUtils.dip2px(mActivity, 200);
		int minBigHeight = XinydUtils.dip2px(mActivity, 400);
		WindowManager windowManager = mActivity.getWindowManager();
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				minBigWidth = display.getWidth() * 9 / 10;
				minBigHeight = display.getHeight() * 9 / 10;
			}
		}
		while (w / ratio > minBigWidth || h / ratio > minBigHeight) {
			ratio *= 2;
		}
		options.inSampleSize = ratio;
		origInSizePic = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
	}
	
	/**
	 * Rebuilds the thumbnail once the file should be on disk. Any exception, including one raised
	 * while the image view does not exist yet, falls back to the placeholder, which skips a null
	 * view.
	 */
	public void onMessagePicDownloadFinished() {
		try {
			if (picFile == null || !picFile.exists()) {
				setImageMessageNoImage();
			} else {
				getInSizePictures(picFile);
				if (miniInSizePic != null) {
					picMessageImageView.setImageBitmap(miniInSizePic);
				} else {
					setImageMessageNoImage();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setImageMessageNoImage();
		}
	}
	
	/**
	 * Returns the text after the last slash with any query removed, e.g. dir/pic.jpg?v=2 gives
	 * pic.jpg. A string without a slash is returned whole, and an empty one gives an empty name.
	 */
	private String getFileNameFromUrl(String fileUrl) {
		String fileName = "";
		if (TextUtils.isEmpty(fileUrl)) {
			fileName = "";
		} else if (fileUrl.contains("/")) {
			String[] ss = fileUrl.split("/");
			String temp = ss[ss.length-1];
			if (temp.contains("?")) {
				int index = temp.indexOf("?");
				fileName = temp.substring(0, index);
			} else {
				fileName = temp;
			}
		} else {
			fileName = fileUrl;
		}
		return fileName;
	}
	
	/**
	 * Remote URL; empty for a local picture until preSendMessage succeeds.
	 */
	public String getPicUrl() {
		return picUrl;
	}
}
