package com.bravalio.platform.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Crop view of PhotoClipWindow: draws the bitmap at its own size with the crop box on top. The box
 * is square (the largest centred square) for head portraits, and the whole picture otherwise.
 * Dragging and resizing the box are not built yet, so the crop is always that default box.
 */
public class MyCropView extends View {
	private final boolean isSquare;
	private Bitmap bitmap = null;
	private final Paint boxPaint = new Paint();

	/**
	 * @param isSquare true for a head portrait (square crop)
	 */
	public MyCropView(Context context, boolean isSquare) {
		super(context);
		this.isSquare = isSquare;
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setColor(Color.WHITE);
		boxPaint.setStrokeWidth(2);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		requestLayout();
		invalidate();
	}

	/**
	 * The picture inside the crop box, or null when there is no picture.
	 */
	public Bitmap getCropedImage() {
		Rect box = getCropBox();
		if (box == null) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height());
	}

	private Rect getCropBox() {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (!isSquare) {
			return new Rect(0, 0, w, h);
		}
		int side = Math.min(w, h);
		int left = (w - side) / 2;
		int top = (h - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = bitmap == null ? 0 : bitmap.getWidth();
		int h = bitmap == null ? 0 : bitmap.getHeight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
		Rect box = getCropBox();
		if (box != null) {
			canvas.drawRect(box, boxPaint);
		}
	}
}
