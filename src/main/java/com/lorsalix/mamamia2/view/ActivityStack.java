/*
 * Keeps a process-wide stack of live activities plus the current one, all in static fields. An
 * activity's setup calls init, which records it as current and pushes it; its teardown calls
 * unregister, which drops it and makes the new top current. DispatchHandler runs UiTask messages
 * on its handler's thread.
 */
package com.lorsalix.mamamia2.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppMain;

import java.util.Iterator;
import java.util.Stack;

public class ActivityStack {

    private static String className;
    private static float density = 0f;
    private static Activity current = null;
    private static int theme = 2;
    private static Stack<Activity> stack = new Stack<>();

    public static void init(String className, Activity activity, int theme) {
        ActivityStack.className = className;
        ActivityStack.current = activity;
        ActivityStack.theme = theme;
        ActivityStack.density = AppMain.getContext().getResources().getDisplayMetrics().density;
        register(activity);
    }

    public static void unregister(Activity thisActivity) {
        remove(thisActivity);
        // After removal the top of the stack becomes current, or null when the stack is empty.
        current = peek();
    }

    public static Activity getCurrent() {
        return current;
    }

    public static void register(Activity activity) {
        stack.push(activity);
    }

    public static Activity pop() {
        if (stack.isEmpty())
            return null;
        return stack.pop();
    }

    /**
     * Matches by identity and removes every occurrence, returning how many were dropped; 0 means
     * the activity was not on the stack.
     */
    public static int remove(Activity activity) {
        int i = 0;
        Iterator<Activity> it = stack.iterator();

        while (it.hasNext()) {
            Activity a = it.next();

            if (a == activity) {
                it.remove();
                ++i;
            }
        }

        return i;
    }

    public static Activity peek() {
        if (stack == null || stack.isEmpty()) {
            return null;
        }

        return stack.peek();
    }

    public static int size() {
        return stack.size();
    }

    /**
     * Pops and finishes each activity from the top down; a later unregister of a popped activity
     * finds nothing to remove and returns 0.
     */
    public static void clear() {
        while (ActivityStack.size() > 0)
            pop().finish();
    }

    public static class DispatchHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            // Messages whose obj is not a UiTask are ignored rather than passed to handleMessage.
            if (msg.obj != null && msg.obj instanceof AppConfig.UiTask)
                ((AppConfig.UiTask)msg.obj).run();
        }
    }
}
