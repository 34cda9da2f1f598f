/*
 * Base for paged list fragments: page size ten, cancelable by default, subclasses implement
 * reload.
 */
package com.lorsalix.mamamia2.view.board;

import com.lorsalix.mamamia2.view.BaseFragment;

public abstract class BaseListFragment extends BaseFragment {

    protected final int pageSize = 10;

    public boolean isCancelable() {
        return true;
    }

    public abstract void reload();

}
