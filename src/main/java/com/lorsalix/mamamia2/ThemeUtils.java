/*
 * Resolves theme attributes to colours, which feed tinted drawables, coloured texts and button
 * backgrounds. Also builds overlays inside a container: a state cover, an activity busy bar and
 * popups. Overlays are tracked in weak maps keyed by container or activity, so a later call can
 * find the view to remove, and a collected container drops its entry. Every overlay change goes
 * through runOn, which runs the change at once on the handler's thread or posts it there. The
 * state cover and popups share the popups map: a new cover brings a shown popup back to the front.
 */
package com.lorsalix.mamamia2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Theme lookups (colours, tinted drawables and texts) and the shared view helpers: the
 * loading / empty / error cover of a list container, the busy bar of an activity, popups inside a
 * container and the looks of buttons. Methods taking a Handler do their view work on its thread.
 */
public class ThemeUtils {

    /**
     * The three covers showState can draw. LOADING adds a spinner; ERROR picks its text by whether
     * a retry listener is given.
     */
    public enum ViewState {
        LOADING, EMPTY, ERROR
    }

    /**
     * Aliases of the ViewState constants, so State.LOADING and ViewState.LOADING are the same
     * value.
     */
    public static final class State {
        public static final ViewState LOADING = ViewState.LOADING;
        public static final ViewState EMPTY = ViewState.EMPTY;
        public static final ViewState ERROR = ViewState.ERROR;
    }

    /**
     * Where showPopup places its content: TOP as a strip over a dimmed layer, WHOLE filling the
     * container.
     */
    public enum PopupPosition {
        TOP, WHOLE
    }

    /**
     * Delay in milliseconds before the runnable given to scheduleTimeout runs.
     */
    private static final long LOADING_TIMEOUT_MS = 1000L;

    /**
     * What dismiss needs to undo a popup: the layer added to the container, the content inside it
     * to detach, and the listener to call.
     */
    private static class Popup {
        View layer;
        View content;
        PopupMenu.OnDismissListener listener;
    }

    // Touched on the UI thread only.
    private static final WeakHashMap<ViewGroup, View> stateViews = new WeakHashMap<>();
    /**
     * One popup per container. showPopup dismisses the old entry before storing the new one.
     */
    private static final WeakHashMap<ViewGroup, Popup> popups = new WeakHashMap<>();
    /**
     * One busy bar per activity. showLoading returns early when the activity already has one, so
     * repeated calls add no second bar.
     */
    private static final WeakHashMap<Activity, ProgressBar> busyBars = new WeakHashMap<>();

    /*********************************************************
     * Theme lookups
     ********************************************************/

    public static int resolveColor(Context context, int attr) {
        // With resolveRefs true, references are followed. A colour literal ends with its ARGB
        // value in data; anything else leaves the id of a resource to read.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // The attribute must be defined in the theme; otherwise resourceId stays 0 and there is no
        // resource to read.
        return context.getResources().getColor(value.resourceId);
    }

    /**
     * This method and the five below are other names for resolveColor and give the same result.
     */
    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrTextColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int resolveIconColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int resolveTextColorResource(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getThemeAttrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int resolveAttr(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorAttr) {
        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same resource. wrap lets DrawableCompat apply the tint on older platforms.
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, resolveColor(context, colorAttr));
        return drawable;
    }

    /**
     * This method and the four below are other names for getTintedDrawable.
     */
    public static Drawable getThemedDrawable(Context context, int drawableRes, int colorAttr) {
        return getTintedDrawable(context, drawableRes, colorAttr);
    }

    public static Drawable resolveDrawable(Context context, int drawableRes, int colorAttr) {
        return getTintedDrawable(context, drawableRes, colorAttr);
    }

    public static Drawable getThemeDrawable(Context context, int drawableRes, int colorAttr) {
        return getTintedDrawable(context, drawableRes, colorAttr);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int colorAttr) {
        return getTintedDrawable(context, drawableRes, colorAttr);
    }

    public static Drawable resolveTintedDrawable(Context context, int drawableRes, int colorAttr) {
        return getTintedDrawable(context, drawableRes, colorAttr);
    }

    public static CharSequence tintText(Context context, int stringRes, int colorAttr) {
        SpannableString text = new SpannableString(context.getString(stringRes));
        // The span runs from 0 to the full length, so every character takes the resolved colour.
        // An empty string gets a span of length 0.
        text.setSpan(new ForegroundColorSpan(resolveColor(context, colorAttr)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * These three are other names for tintText.
     */
    public static CharSequence getColoredText(Context context, int stringRes, int colorAttr) {
        return tintText(context, stringRes, colorAttr);
    }

    public static CharSequence themedTitle(Context context, int stringRes, int colorAttr) {
        return tintText(context, stringRes, colorAttr);
    }

    public static CharSequence getThemedText(Context context, int stringRes, int colorAttr) {
        return tintText(context, stringRes, colorAttr);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static int dpToPx(Context context, float dp) {
        // Scales dp by the display density, then rounds to the nearest pixel. For example, 16 dp
        // at density 2.0 gives 32 px, and 0.3 dp at 1.5 gives 0.45, which rounds to 0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Same as dpToPx.
     */
    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /*********************************************************
     * Loading / empty / error cover of a container
     ********************************************************/

    /**
     * Covers the container with the state view; a tap on it calls retry (may be null). The text is
     * the default one of the state.
     */
    public static void showState(Handler handler, ViewState state, ViewGroup container, View.OnClickListener retry) {
        int tipRes;
        // Picks the default tip: the loading text, a failure text that invites a tap only when
        // retry is set, or the empty-result text for EMPTY.
        if (state == ViewState.LOADING) {
            tipRes = R.string.detail_widget_dataLoading;
        } else if (state == ViewState.ERROR) {
            tipRes = retry != null ? R.string.detail_widget_dataLoadFailedClick : R.string.detail_widget_dataLoadFailure;
        } else {
            tipRes = R.string.search_msg_resultEmpty;
        }
        showState(handler, state, container, tipRes, retry);
    }

    public static void showState(Handler handler, final ViewState state, final ViewGroup container, final int tipRes,
                                 final View.OnClickListener retry) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                // Any earlier cover of this container goes first, so a container holds at most one
                // cover and stateViews holds the current one.
                removeStateView(container);
                Context context = container.getContext();

                FrameLayout cover = new FrameLayout(context);
                // An opaque, clickable cover hides the list and takes taps even without retry, so
                // nothing beneath it reacts.
                cover.setBackgroundColor(resolveColor(context, R.attr.cr_background));
                cover.setClickable(true);
                if (retry != null) {
                    cover.setOnClickListener(retry);
                }

                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                // Only LOADING gets a spinner above the tip.
                if (state == ViewState.LOADING) {
                    box.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                TextView tip = new TextView(context);
                // A tip of 0 (the invite list's empty state) shows no text.
                if (tipRes != 0) {
                    tip.setText(tipRes);
                }
                // Fixed 14 sp text with 16 dp padding on every side.
                tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tip.setTextColor(resolveColor(context, R.attr.cr_text_light));
                tip.setGravity(Gravity.CENTER);
                int pad = dpToPx(context, 16);
                tip.setPadding(pad, pad, pad, pad);
                box.addView(tip, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The box is centred in the cover, and the cover fills the container.
                cover.addView(box, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                // The cover is added as the last child, which draws above earlier children in a
                // container that overlaps them, such as a FrameLayout.
                container.addView(cover, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                stateViews.put(container, cover);
                // A popup shown before this cover would now sit under it, so bringToFront lifts
                // its layer back on top.
                Popup popup = popups.get(container);
                if (popup != null) {
                    popup.layer.bringToFront();
                }
            }
        });
    }

    /**
     * showStateView and both setViewState forms are other names for showState. showStateTips shows
     * a given tip with no retry.
     */
    public static void showStateView(Handler handler, ViewState state, ViewGroup container, View.OnClickListener retry) {
        showState(handler, state, container, retry);
    }

    public static void setViewState(Handler handler, ViewState state, ViewGroup container, View.OnClickListener retry) {
        showState(handler, state, container, retry);
    }

    public static void setViewState(Handler handler, ViewState state, ViewGroup container, int tipRes,
                                    View.OnClickListener retry) {
        showState(handler, state, container, tipRes, retry);
    }

    public static void showStateTips(Handler handler, ViewState state, ViewGroup container, int tipRes) {
        showState(handler, state, container, tipRes, null);
    }

    /**
     * Removes the state cover, so the list shows again.
     */
    public static void clearState(Handler handler, final ViewGroup container) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                removeStateView(container);
            }
        });
    }

    /**
     * Both clearStateView and showContent are other names for clearState.
     */
    public static void clearStateView(Handler handler, ViewGroup container) {
        clearState(handler, container);
    }

    public static void showContent(Handler handler, ViewGroup container) {
        clearState(handler, container);
    }

    private static void removeStateView(ViewGroup container) {
        // The map entry is removed first, so a second call finds nothing and does nothing.
        View old = stateViews.remove(container);
        if (old != null) {
            container.removeView(old);
        }
    }

    /*********************************************************
     * Busy bar of an activity
     ********************************************************/

    /**
     * Shows a thin indeterminate progress bar along the top of the activity's content.
     */
    public static void showLoading(Handler handler, final Activity activity) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                // A null activity is ignored, and an activity already in busyBars keeps its single
                // bar.
                if (activity == null || busyBars.containsKey(activity)) {
                    return;
                }
                // The bar goes into the view that holds the activity's layout. The FrameLayout
                // params with Gravity.TOP pin it to the top, over the layout.
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // The horizontal style in indeterminate mode draws a thin moving bar instead of
                // the default spinner.
                ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(true);
                content.addView(bar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                busyBars.put(activity, bar);
            }
        });
    }

    public static void hideLoading(Handler handler, final Activity activity) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                // remove returns the bar or null, and removeBusyBar ignores null, so hiding twice,
                // or without showing, does nothing.
                removeBusyBar(busyBars.remove(activity));
            }
        });
    }

    /**
     * setBusy and showProgress are other names for showLoading; clearBusy and hideProgress are
     * other names for hideLoading.
     */
    public static void setBusy(Handler handler, Activity activity) {
        showLoading(handler, activity);
    }

    public static void clearBusy(Handler handler, Activity activity) {
        hideLoading(handler, activity);
    }

    public static void showProgress(Handler handler, Activity activity) {
        showLoading(handler, activity);
    }

    public static void hideProgress(Handler handler, Activity activity) {
        hideLoading(handler, activity);
    }

    /**
     * Detaches the bar from the content view it was added to. Null means no bar was shown.
     */
    private static void removeBusyBar(ProgressBar bar) {
        if (bar != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
    }

    /**
     * Posts the timeout runnable (AppActivity.loadingTimeout), which shows the busy bar when the
     * load takes longer than LOADING_TIMEOUT_MS.
     */
    public static void scheduleTimeout(Handler handler, Runnable timeout) {
        // Removing first keeps at most one pending copy. Two calls within the delay restart the
        // wait from the last call rather than running the runnable twice.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, LOADING_TIMEOUT_MS);
    }

    /**
     * Removes the timeout runnable and the busy bars it may have shown (every handler here is one
     * of the main looper, so that is every busy bar).
     */
    public static void cancelTimeout(Handler handler, Runnable timeout) {
        // removeCallbacks runs right away on the calling thread; only the bar removal goes through
        // runOn.
        handler.removeCallbacks(timeout);
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                // Bars are detached inside the loop and the map is cleared after it, because
                // removing entries while iterating values() would break the iteration.
                for (ProgressBar bar : busyBars.values()) {
                    removeBusyBar(bar);
                }
                busyBars.clear();
            }
        });
    }

    /*********************************************************
     * Visibility
     ********************************************************/

    public static void showView(Handler handler, final View view) {
        // showView and hideView change only visibility, on the handler's thread. GONE also frees
        // the view's layout space.
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void hideView(Handler handler, final View view) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    /*********************************************************
     * Popups inside a container
     ********************************************************/

    /**
     * Shows content over the container: TOP as a strip along its top (with params' width and
     * height) over a dimmed rest that dismisses on a tap, WHOLE over all of it (params unused).
     * One popup per container; a shown one is dismissed first. The listener runs on every dismissal.
     */
    public static void showPopup(final PopupPosition position, final Handler handler, final ViewGroup container,
                                 final View content, final ViewGroup.LayoutParams params,
                                 final PopupMenu.OnDismissListener listener) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                // Dismissing first removes the previous layer and calls its listener, so a
                // container never holds two layers.
                dismiss(container);

                FrameLayout layer = new FrameLayout(container.getContext());
                // A view can have only one parent, and addView throws for a child that still has
                // one, so the content is detached from any earlier parent first.
                ViewParent parent = content.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(content);
                }
                // Clickable content takes its own taps, so a tap inside the TOP strip does not
                // reach the layer's dismissing listener.
                content.setClickable(true);
                if (position == PopupPosition.WHOLE) {
                    layer.addView(content, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    // A translucent black (ARGB with alpha 0x66) dims the part of the container
                    // below the strip.
                    layer.setBackgroundColor(0x66000000);
                    layer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss(container);
                        }
                    });
                    // Only the width and height of params are read; the strip is pinned to the top
                    // of the layer.
                    layer.addView(content, new FrameLayout.LayoutParams(params.width, params.height, Gravity.TOP));
                }
                // The layer fills the container as its last child.
                container.addView(layer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                Popup popup = new Popup();
                popup.layer = layer;
                popup.content = content;
                popup.listener = listener;
                // Recorded so that dismiss and showState can find this popup's layer by its
                // container.
                popups.put(container, popup);
            }
        });
    }

    public static void showPopup(PopupPosition position, Handler handler, ViewGroup container, View content,
                                 PopupMenu.OnDismissListener listener) {
        // Passes no layout params, which WHOLE does not read.
        showPopup(position, handler, container, content, null, listener);
    }

    /**
     * Safe when no popup is shown.
     */
    public static void dismissPopup(Handler handler, final ViewGroup container) {
        runOn(handler, new Runnable() {
            @Override
            public void run() {
                dismiss(container);
            }
        });
    }

    private static void dismiss(ViewGroup container) {
        // The entry is removed before the listener runs, so a listener that dismisses again or
        // shows a new popup finds no stale entry.
        Popup popup = popups.remove(container);
        if (popup == null) {
            return;
        }
        container.removeView(popup.layer);
        ((ViewGroup) popup.layer).removeView(popup.content);
        if (popup.listener != null) {
            // The PopupMenu listener type is reused, but no PopupMenu exists here, so it receives
            // null.
            popup.listener.onDismiss(null);
        }
    }

    /*********************************************************
     * Looks of buttons and tags
     ********************************************************/

    /**
     * enabled: clickable, accent text (light text when off); filled: accent background with
     * background-coloured text (the selected look); framed: rounded accent outline. Neither filled
     * nor framed leaves the background as it is. Callers fill or frame enabled views only.
     */
    public static void applyViewState(TextView view, boolean enabled, boolean filled, boolean framed) {
        Context context = view.getContext();
        // cr_foreground is the accent colour used for text, fill and outline.
        int accent = resolveColor(context, R.attr.cr_foreground);
        int light = resolveColor(context, R.attr.cr_text_light);
        view.setEnabled(enabled);
        // Filled: a rounded accent fill, outlined in accent when also framed (0 tells roundRect to
        // draw no stroke).
        if (filled) {
            view.setTextColor(resolveColor(context, R.attr.cr_background));
            view.setBackground(roundRect(context, accent, framed ? accent : 0));
        } else {
            // Unfilled: accent text when enabled, light text when disabled. For example, enabled
            // false with filled and framed false changes only the text colour and the enabled
            // flag.
            view.setTextColor(enabled ? accent : light);
            if (framed) {
                view.setBackground(roundRect(context, Color.TRANSPARENT, accent));
            }
        }
    }

    /**
     * styleButton, highlightView, setSubmitEnabled and applyTextStyle are other names for
     * applyViewState.
     */
    public static void styleButton(TextView view, boolean enabled, boolean filled, boolean framed) {
        applyViewState(view, enabled, filled, framed);
    }

    public static void highlightView(TextView view, boolean enabled, boolean filled, boolean framed) {
        applyViewState(view, enabled, filled, framed);
    }

    public static void setSubmitEnabled(TextView view, boolean enabled, boolean filled, boolean framed) {
        applyViewState(view, enabled, filled, framed);
    }

    public static void applyTextStyle(TextView view, boolean enabled, boolean filled, boolean framed) {
        applyViewState(view, enabled, filled, framed);
    }

    /**
     * An unfilled, framed button (the only look callers ask for, always enabled): normal text,
     * accent outline, background from normalAttr (pressedAttr while pressed).
     */
    public static void styleButtonColors(TextView view, boolean enabled, boolean filled, boolean framed,
                                         int normalAttr, int pressedAttr) {
        Context context = view.getContext();
        view.setEnabled(enabled);
        view.setTextColor(resolveColor(context, R.attr.cr_text_normal));
        // The accent outline is given to both states of pressable, so it stays while the
        // background switches on press.
        view.setBackground(pressable(context, resolveColor(context, normalAttr), resolveColor(context, pressedAttr),
                resolveColor(context, R.attr.cr_foreground)));
    }

    /**
     * Both styleButton and setButtonStyle are other names for styleButtonColors.
     */
    public static void styleButton(TextView view, boolean enabled, boolean filled, boolean framed,
                                   int normalAttr, int pressedAttr) {
        styleButtonColors(view, enabled, filled, framed, normalAttr, pressedAttr);
    }

    public static void setButtonStyle(TextView view, boolean enabled, boolean filled, boolean framed,
                                      int normalAttr, int pressedAttr) {
        styleButtonColors(view, enabled, filled, framed, normalAttr, pressedAttr);
    }

    /**
     * Default look of a follow or sign-out button: accent background, darker while pressed.
     */
    public static void applyButtonStyle(Button button) {
        setButtonColors(button, R.attr.cr_foreground, R.attr.cr_btn_pressed);
    }

    /**
     * Other name for applyButtonStyle.
     */
    public static void applyButtonTheme(Button button) {
        applyButtonStyle(button);
    }

    /**
     * Background from normalAttr (pressedAttr while pressed); the text is light on a dark
     * background and normal text colour on a light one.
     */
    public static void setButtonColors(Button button, int normalAttr, int pressedAttr) {
        Context context = button.getContext();
        int normal = resolveColor(context, normalAttr);
        // Perceived brightness from 0 to 255, using the weights 0.299, 0.587 and 0.114 scaled by
        // 1000 to stay in integers. White (255,255,255) gives 255, above 186, so the text takes
        // the normal colour; pure red (255,0,0) gives 76, so the text is white.
        int luminance = (Color.red(normal) * 299 + Color.green(normal) * 587 + Color.blue(normal) * 114) / 1000;
        button.setTextColor(luminance > 186 ? resolveColor(context, R.attr.cr_text_normal) : Color.WHITE);
        // Frame 0 draws no outline in either state.
        button.setBackground(pressable(context, normal, resolveColor(context, pressedAttr), 0));
    }

    private static GradientDrawable roundRect(Context context, int fill, int frame) {
        GradientDrawable drawable = new GradientDrawable();
        // 4 dp corners. A frame of 0 means no stroke, so Color.TRANSPARENT cannot serve as an
        // outline colour.
        drawable.setCornerRadius(dpToPx(context, 4));
        drawable.setColor(fill);
        if (frame != 0) {
            // The stroke is at least 1 px, even on screens where 1 dp rounds to 0.
            drawable.setStroke(Math.max(1, dpToPx(context, 1)), frame);
        }
        return drawable;
    }

    private static StateListDrawable pressable(Context context, int normal, int pressed, int frame) {
        StateListDrawable drawable = new StateListDrawable();
        // States are matched in order and the first match wins, so the pressed entry must come
        // before the empty set, which matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, roundRect(context, pressed, frame));
        drawable.addState(new int[]{}, roundRect(context, normal, frame));
        return drawable;
    }

    /*********************************************************
     * Threading
     ********************************************************/

    /**
     * Runs r at once when called on the handler's thread, otherwise posts it there.
     */
    private static void runOn(Handler handler, Runnable r) {
        // Comparing loopers tells whether the current thread is the handler's. A thread with no
        // looper gets null and always posts. Running at once keeps the change synchronous for
        // callers already on that thread.
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
