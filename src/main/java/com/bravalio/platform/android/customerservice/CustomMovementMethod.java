/*
 * Turns a released touch into a position inside the text layout, maps that position to a character
 * offset, and runs the first ClickableSpan found there. A TextView that has this as its movement
 * method gets its links handled here.
 */
package com.bravalio.platform.android.customerservice;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link handling for selectable message text: a touch released over a link runs the link's
 * onClick; every other touch is left unhandled, so long-press copy and the parent's touch
 * handling still work.
 */
public class CustomMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only ACTION_UP is examined, so down and move events return false and the TextView's
        // default handling still sees them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                // Touch coordinates are relative to the view, so padding is removed and scroll is
                // added to reach layout coordinates: a touch at x 50 with 16 px left padding and
                // no scroll gives layout x 34.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-width range at off returns the spans covering that character. When
                // several overlap, only the first is clicked.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    links[0].onClick(widget);
                    return true;
                }
            }
        }
        return false;
    }
}
