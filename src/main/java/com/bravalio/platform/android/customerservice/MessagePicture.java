/*
 * Decodes a local picture file into two downsampled bitmaps: a small one sized against 100×200 dp
 * and a larger one sized against 70% of the display. Its constructor first reads only the image
 * bounds to pick each sample size, then decodes the file twice; the getters just return the
 * results.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;

public class MessagePicture {

    private Bitmap origInSizePic = null;//原图缩放
    private Bitmap miniInSizePic = null;//缩略图
    private Activity mActivity = null;

    public MessagePicture(Activity cxt, File pictureFile) {
        if (pictureFile == null || !pictureFile.exists() || cxt == null) {
            throw new IllegalArgumentException("null params or file not exist");
        }
        mActivity = cxt;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth/outHeight without allocating pixels; they stay
        // non-positive when the file cannot be decoded, which the check below relies on.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
        // actHeight receives the pixel width and actWidth the pixel height, so each loop compares
        // image height with showHeight and image width with showWidth.
        int actHeight = options.outWidth;
        int actWidth = options.outHeight;
        if (actHeight <= 0 || actWidth <= 0) {
            throw new IllegalArgumentException("file is not a picture");
        }
        //100和200是缩略图的大致宽高；图片尺寸比它们小就不缩放
        int sampleSize = 1;
        int showHeight = XinydUtils.dip2px(cxt, 100);
        int showWidth = XinydUtils.dip2px(cxt, 200);

        // Doubles the power-of-two sample until both sides fit. Example at 2 px/dp: a 1000×600
        // image against 400×200 px steps 1→2→4, since 600/4=150≤200 and 1000/4=250≤400.
        while (actWidth / sampleSize > showHeight || actHeight / sampleSize > showWidth) {
            sampleSize *= 2;
        }
        // Switches the shared options to a real pixel decode; the second decode below reuses them
        // with only the sample size changed.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        miniInSizePic = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
        sampleSize = 1;
        showHeight = XinydUtils.dip2px(cxt, 200);
        showWidth = XinydUtils.dip2px(cxt, 400);

        WindowManager wm = cxt.getWindowManager();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // The screen width bounds the image height and vice versa, e.g. a 1080×1920
                // display gives 756 and 1344.
                showHeight = display.getWidth() * 7 / 10;
                showWidth = display.getHeight() * 7 / 10;
            }
        }

        while (actWidth / sampleSize > showHeight || actHeight / sampleSize > showWidth) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        origInSizePic = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

    }

    public Bitmap getOrigInSizePic() {
        return origInSizePic;
    }


    public Bitmap getMiniInSizePic() {
        return miniInSizePic;
    }
}
