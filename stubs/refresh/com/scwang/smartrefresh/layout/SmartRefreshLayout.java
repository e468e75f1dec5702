/*
 * Stand-in for SmartRefreshLayout 1.x, which no registry here serves (see the README): a layout
 * around one content view. Pulling the content down while it is at its top starts a refresh and
 * calls the listener with this layout; finishRefresh ends it.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
            }
        }, delayed);
        return this;
    }

    @Override
    public RefreshLayout setPrimaryColors(int... primaryColors) {
        if (primaryColors.length > 0) {
            setBackgroundColor(primaryColors[0]);
        }
        return this;
    }

    private boolean isPullDown(MotionEvent event) {
        boolean contentAtTop = getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
        return contentAtTop && event.getY() - downY > touchSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && isPullDown(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isPullDown(event)
                && !refreshing && listener != null) {
            refreshing = true;
            listener.onRefresh(this);
        }
        return true;
    }
}
