package com.lorsalix.mamamia2.view.card;

import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

import java.util.ArrayList;

/**
 * 具有类型的Item的ListView的适配器
 */

public abstract class EntityListAdapter extends BaseListAdapter
{
    /**
     * The caller's list is held by reference. Any change to it needs notifyDataSetChanged before
     * the ListView reads it.
     */
    private ArrayList<? extends ForumApi.BaseItem>    items;
    private AppActivity                               activity;
    private BaseFragment                              fragment;

    /**
     * Each constructor sets only one owner. getView passes activity when it is set and otherwise
     * fragment.
     */
    public EntityListAdapter(ArrayList<? extends ForumApi.BaseItem> items, AppActivity activity)
    {
        this.items = items;
        this.activity = activity;
    }

    public EntityListAdapter(ArrayList<? extends ForumApi.BaseItem> items, BaseFragment fragment)
    {
        this.items = items;
        this.fragment = fragment;
    }

    /**
     * 获取项目的数量
     * @return  项目数量
     */

    @Override
    public int getCount() { return items.size(); }

    /**
     * 获取指定索引的项目。
     *
     * @param i 索引
     * @return  项目实体
     */

    @Override
    public Object getItem(int i) { return items.get(i); }

    /**
     * 获取指定索引的项目ID。目前是索引作为id。
     *
     * @param i 索引
     * @return  项目id
     */

    @Override
    public long getItemId(int i) { return i; }

    /**
     * 获取指定索引的项目的视图。
     *
     * @param position      索引
     * @param convertView   重用视图
     * @param parent        父容器
     * @return              项目视图
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // 所需类型
        Card.CardType                   targetType = Card.CardType.fromCode(getItemViewType(position));

        // 检测是否能够重用
        Card    holder;
        // A view is reused only when its type tag is the same CardType as the one needed.
        // Otherwise a new holder is created, and convertView is handed to its createView.
        if(convertView == null || convertView.getTag(R.id.tag_item_type) != targetType)
        {
            // 不能复用，则进行创建
            if(activity != null)
                holder = Card.create(targetType, activity);
            else
                holder = Card.create(targetType, fragment);

            // Gives the card access to adapter state such as isSourceShown().
            holder.setOwner(this);
            convertView = holder.createView(convertView, parent);

            convertView.setTag(R.id.tag_item_holder, holder);
            convertView.setTag(R.id.tag_item_type, targetType);
        }
        else
        {
            // 可以复用，直接取持有者
            holder = (Card)convertView.getTag(R.id.tag_item_holder);
        }

        // The position is set before bind so that bind sees this row's index.
        holder.setPosition(position);
        holder.bind(items.get(position));

        return convertView;
    }

    /**
     * 返回视图类型总数。
     *
     * @return  视图类型总数
     */

    @Override
    public int getViewTypeCount() { return Card.CardType.COUNT.getCode(); }

    /**
     * 获取指定索引的项目的类型
     *
     * @param position  项目索引
     * @return          视图类型
     */

    @Override
    public int getItemViewType(int position) { return Card.typeOf(items.get(position)).getCode(); }

}
