/*
 * A BaseImageLoader that adds only cancelAll, which forwards to clear and returns its result.
 */
package com.lorsalix.mamamia2.forum;

import com.lorsalix.mamamia2.view.ActivityStack;

/**
 * Data source handed to the list cards next to ImageLoader and Board.
 */
public class ApiResponse extends BaseImageLoader
{
    public ApiResponse(ActivityStack.DispatchHandler host)
    {
        super(host);
    }

    //---------------------------------------------------------------------------------------------------------------
    public boolean cancelAll()
    {
        return clear();
    }
}
