/*
 * Base fragment that borrows the context and handler of its host activity and turns on options
 * menus. The host must be an AppActivity, or the casts in onCreate throw ClassCastException.
 */
package com.lorsalix.mamamia2.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.Service.CommonService;

public class BaseFragment extends Fragment {

    protected Context context;
    protected Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = ((AppActivity) getActivity()).activityContext;
        handler = ((AppActivity) getActivity()).handler;
        // If the host has no handler, one bound to the main looper is made, so handler is never
        // null after onCreate.
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
    }

    public void runOnUiThread(AppConfig.UiTask task) {
        CommonService.post(task);
    }
}
