/*
 * Stand-in for SmartRefreshLayout 1.x, which no registry here serves (see the README): the
 * listener that a pull down calls.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
