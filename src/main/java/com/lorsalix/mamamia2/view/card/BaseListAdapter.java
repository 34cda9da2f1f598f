package com.lorsalix.mamamia2.view.card;

import android.widget.BaseAdapter;

import com.lorsalix.mamamia2.forum.BaseImageLoader;

/**
 * ListView适配器基类，增加卡片来源的显示设置。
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
    private boolean     plainSourceName = true;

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
     * 设置来源是否只显示版块名
     *
     * @param plain 是否只显示版块名
     */

    public void setPlainSourceName(boolean plain) { plainSourceName = plain; }

    /**
     * 获取来源是否只显示版块名。
     *
     * @return 是否只显示版块名
     */

    public boolean isPlainSourceName() { return plainSourceName; }

    /**
     * 返回指定名字的一个数据源。
     *
     * @param name  数据源名字
     * @return      数据源对象
     */

    public abstract BaseImageLoader findDataSource(String name);
}
