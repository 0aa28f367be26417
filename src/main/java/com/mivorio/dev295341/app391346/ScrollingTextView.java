/*
 * A TextView that always reports itself focused, so TextView behavior that depends on focus, such
 * as marquee scrolling, keeps running without real focus.
 */
package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super (context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus-loss events never reach TextView, so it does not stop focus-dependent behavior
        // when focus leaves.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is dropped for the same reason, so leaving the window does not stop
        // focus-dependent behavior.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
