package com.baidu.duer.membersdk.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 会员列表的表格布局，每项占的列数由 FloatingView 按模板设置
 */
public class CustomGridLayoutManagerLayout extends GridLayoutManager {

    public CustomGridLayoutManagerLayout(Context context, int spanCount) {
        super(context, spanCount);
    }
}
