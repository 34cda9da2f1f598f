package com.lorsalix.mamamia2.view.card;

import android.widget.BaseAdapter;

import com.lorsalix.mamamia2.forum.BaseImageLoader;

/**
 * ListView适配器基类，增加加载状态和刷新状态。
 */

public abstract class BaseListAdapter extends BaseAdapter
{
    /**
     * Cards read this flag through getOwner().isSourceShown(). CardAsksHolder shows the board name
     * only while it is true.
     */
    private boolean     sourceShown     = false;
    /**
     * A stored flag only. Nothing in this class acts on it.
     */
    private boolean     refreshEnabled  = true;

    /**
     * 设置卡片是否显示来源。
     *
     * @param sourceShown  是否显示来源
     */

    public void setSourceShown(boolean sourceShown)
    {
        this.sourceShown = sourceShown;
    }

    /**
     * 获取卡片是否显示来源。
     *
     * @return 是否显示来源
     */

    public boolean isSourceShown() { return this.sourceShown; }

    /**
     * 设置是否允许下拉刷新
     *
     * @param enabled 是否允许
     */

    public void setRefreshEnabled(boolean enabled) { refreshEnabled = enabled; }

    /**
     * 获取是否允许下拉刷新。
     *
     * @return 是否允许
     */

    public boolean isRefreshEnabled() { return refreshEnabled; }

    /**
     * 返回指定名字的一个数据源。
     *
     * @param name  数据源名字
     * @return      数据源对象
     */

    public abstract BaseImageLoader findDataSource(String name);
}
