/*
 * A ScrollView that takes a gesture away from its children only after the finger moves more than
 * 50 along y from where it touched down.
 */
package com.valtelor.yiga;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    float startY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event also goes to its own scrolling, even when it is not intercepted.
        onTouchEvent(ev);

        if(ev.getAction() == MotionEvent.ACTION_DOWN)
            startY = ev.getY();


        // E.g. down at y=100, then a move to 160: 60 > 50, so the gesture is intercepted.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(startY-ev.getY()) > 50;
    }
}
