/*
 * Stand-in for SmartRefreshLayout 1.x, which no registry here serves (see the README): the part of
 * its RefreshLayout interface that the app calls.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    /** Ends the refreshing state after delayed milliseconds. */
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout setPrimaryColors(int... primaryColors);
}
