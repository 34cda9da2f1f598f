/*
 * Keeps a list of picture names taken from every HTML string loaded through loadData or
 * loadDataWithBaseURL, and watches touches with a GestureDetector. On a single tap over an image,
 * the tapped address is reduced to its last path segment and looked up in that list. The list and
 * the index are then put in AppHelper's temp values before DetailImageAct is started. Only these
 * two load methods refresh the list.
 */
package com.lorsalix.mamamia2.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.view.detail.DetailImageAct;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView for post bodies: a tap on a picture opens the picture viewer on all pictures of the
 * page, starting at the tapped one.
 */
public class ClickableWebView extends WebView {

    /**
     * Captures the quoted src value of each img tag, ignoring case; src values without quotes are
     * not matched.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Picture names of the loaded page, in page order (the viewer loads them by name).
     */
    private final ArrayList<String> pictures = new ArrayList<>();
    private GestureDetector tapDetector;

    public ClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                HitTestResult hit = getHitTestResult();
                if (hit != null && hit.getExtra() != null
                        && (hit.getType() == HitTestResult.IMAGE_TYPE || hit.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    // Both the tapped address and the collected src values go through
                    // lastPathSegment, so the lookup compares names rather than full addresses.
                    openPicture(AppHelper.lastPathSegment(hit.getExtra()));
                }
                // Returns false so the tap is not consumed by the detector.
                return false;
            }
        });
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        collectPictures(data);
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        collectPictures(data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void collectPictures(String html) {
        // Each load replaces the list of the previous page.
        pictures.clear();
        Matcher m = IMG_SRC.matcher(html);
        while (m.find())
            pictures.add(AppHelper.lastPathSegment(m.group(1)));
    }

    private void openPicture(String name) {
        // A copy, so a later load that clears pictures does not change the list handed to the
        // viewer.
        ArrayList<String> list = new ArrayList<>(pictures);
        // Example: with pictures [a.jpg, b.jpg, a.jpg], a tap on b.jpg gives index 1; a repeated
        // name always resolves to its first position.
        int index = list.indexOf(name);
        // A picture that is not in the collected list is shown on its own, at index 0.
        if (index == -1) {
            list.clear();
            list.add(name);
            index = 0;
        }
        AppHelper.putTempValue(DetailImageAct.EXTRA_LIST, list);
        AppHelper.putTempValue(DetailImageAct.EXTRA_CURRENT, index);
        getContext().startActivity(new Intent(getContext(), DetailImageAct.class));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only observes; every event still goes to the WebView, so scrolling, links
        // and zoom keep working.
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
