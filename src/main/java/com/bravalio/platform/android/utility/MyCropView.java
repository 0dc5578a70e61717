/*
 * Shows a bitmap at pixel scale under a crop rectangle and cuts that rectangle out when asked.
 * setBitmap resets box and asks for a new layout, because onMeasure sizes the view to the bitmap
 * and onDraw paints it at the origin, so view coordinates and bitmap pixels are the same and touch
 * points can be compared with box directly. A gesture is decided once in ACTION_DOWN (move, resize
 * with a stored anchor, or ignored), later ACTION_MOVE events change box, and onDraw shades
 * everything outside it.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop view of PhotoClipWindow: draws the bitmap at its own size with a crop box on top. Dragging
 * inside the box moves it, dragging a corner resizes it against the opposite corner; the box stays
 * inside the picture. For head portraits the box is square (at first the largest centred square),
 * otherwise it is free (at first the whole picture).
 */
public class MyCropView extends View {
	/**
	 * Gesture kinds; touchMode is set on ACTION_DOWN and kept until ACTION_UP or ACTION_CANCEL.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_MOVE = 1;
	private static final int TOUCH_RESIZE = 2;

	private final boolean isSquare;
	private Bitmap bitmap = null;
	/**
	 * In bitmap pixels, which equal view pixels here; every change keeps it within 0..width and
	 * 0..height of the bitmap.
	 */
	private final RectF box = new RectF();
	private final Paint boxPaint = new Paint();
	private final Paint shadePaint = new Paint();
	// Corners react within this distance; it is also the smallest side of the box.
	private final float handleSize;
	private int touchMode = TOUCH_NONE;
	/**
	 * Previous touch point, so each ACTION_MOVE offsets the box by the step since the last event.
	 */
	private float lastX, lastY;
	/**
	 * The corner diagonally opposite the grabbed one, which stays fixed while resizing.
	 */
	private float anchorX, anchorY;

	/**
	 * @param isSquare true for a head portrait (square crop)
	 */
	public MyCropView(Context context, boolean isSquare) {
		super(context);
		this.isSquare = isSquare;
		handleSize = XinydUtils.dip2px(context, 24);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setColor(Color.WHITE);
		boxPaint.setStrokeWidth(2);
		shadePaint.setColor(0x99000000);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (isSquare) {
				int side = Math.min(w, h);
				// Example: a 400x300 bitmap gives side 300 and box (50, 0, 350, 300).
				box.set((w - side) / 2, (h - side) / 2, (w - side) / 2 + side, (h - side) / 2 + side);
			} else {
				box.set(0, 0, w, h);
			}
		}
		// The measured size depends on the bitmap, so a new bitmap needs a new layout pass as well
		// as a redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * The picture inside the crop box, or null when there is no picture.
	 */
	public Bitmap getCropedImage() {
		if (bitmap == null) {
			return null;
		}
		Rect r = new Rect();
		// Rounded to whole pixels, then clipped to the bitmap; with no overlap at all the result
		// is null rather than an exception from createBitmap.
		box.round(r);
		if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchMode = TOUCH_NONE;
				// Ordered so index 3 - i is the opposite corner: 0 top-left with 3 bottom-right, 1
				// top-right with 2 bottom-left. Corners are tested before the inside, so a touch
				// near a corner resizes even inside the box; when handles overlap on a small box,
				// the first match in this order wins.
				float[][] corners = {{box.left, box.top}, {box.right, box.top}, {box.left, box.bottom}, {box.right, box.bottom}};
				for (int i = 0; i < corners.length; i++) {
					if (Math.abs(x - corners[i][0]) <= handleSize && Math.abs(y - corners[i][1]) <= handleSize) {
						touchMode = TOUCH_RESIZE;
						anchorX = corners[3 - i][0];
						anchorY = corners[3 - i][1];
						break;
					}
				}
				if (touchMode == TOUCH_NONE && box.contains(x, y)) {
					touchMode = TOUCH_MOVE;
				}
				lastX = x;
				lastY = y;
				// Returning false for a touch outside the box and its corners means the rest of
				// that gesture is not delivered here.
				return touchMode != TOUCH_NONE;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == TOUCH_MOVE) {
					// The step is clamped so the box stops at the picture edge: with box.left 10
					// and a drag of -30, dx is -10.
					float dx = Math.max(-box.left, Math.min(bitmap.getWidth() - box.right, x - lastX));
					float dy = Math.max(-box.top, Math.min(bitmap.getHeight() - box.bottom, y - lastY));
					box.offset(dx, dy);
				} else if (touchMode == TOUCH_RESIZE) {
					resizeTo(x, y);
				}
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchMode = TOUCH_NONE;
				return true;
			default:
				return true;
		}
	}

	// Spans the box from the anchor corner towards (x, y), within the picture.
	private void resizeTo(float x, float y) {
		// Direction is taken relative to the anchor, so dragging past the anchor flips the box to
		// the other side of it.
		int dirX = x >= anchorX ? 1 : -1;
		int dirY = y >= anchorY ? 1 : -1;
		float roomX = dirX > 0 ? bitmap.getWidth() - anchorX : anchorX;
		float roomY = dirY > 0 ? bitmap.getHeight() - anchorY : anchorY;
		// Each side is at least handleSize but never more than the room to the picture edge.
		// Example: anchor x 100, bitmap width 300, touch x 350 gives min(max(250, handleSize),
		// 200) = 200.
		float width = Math.min(Math.max(Math.abs(x - anchorX), handleSize), roomX);
		float height = Math.min(Math.max(Math.abs(y - anchorY), handleSize), roomY);
		if (isSquare) {
			// Taking the smaller side keeps the square inside both limits.
			width = height = Math.min(width, height);
		}
		float endX = anchorX + dirX * width;
		float endY = anchorY + dirY * height;
		box.set(Math.min(anchorX, endX), Math.min(anchorY, endY), Math.max(anchorX, endX), Math.max(anchorY, endY));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = bitmap == null ? 0 : bitmap.getWidth();
		int h = bitmap == null ? 0 : bitmap.getHeight();
		// Parent constraints can shrink the view; the bitmap is still drawn full size from the
		// origin.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Four bands: full width above and below the box, then left and right only between its top
		// and bottom, so the shade never overlaps.
		canvas.drawRect(0, 0, w, box.top, shadePaint);
		canvas.drawRect(0, box.bottom, w, h, shadePaint);
		canvas.drawRect(0, box.top, box.left, box.bottom, shadePaint);
		canvas.drawRect(box.right, box.top, w, box.bottom, shadePaint);
		canvas.drawRect(box, boxPaint);
	}
}
