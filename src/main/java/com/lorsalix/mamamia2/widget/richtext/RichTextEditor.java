/*
 * Extends ScrollView with a vertical column of EditText text blocks and ImageBlock picture blocks.
 * A picture is always added together with a text block after it. That keeps child 0 and the last
 * child text blocks, which the casts in updateHint, the container click and addText rely on.
 * Limits on total text, picture count and caption length are enforced by input filters and count
 * checks. Each breach and each count change is reported to the optional data listener. getSegments
 * turns the column back into an ordered list for the caller.
 */
package com.lorsalix.mamamia2.widget.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorsalix.mamamia2.R;

import java.util.ArrayList;

/**
 * Editor of text blocks and picture blocks (a picture with its caption), in a scrolling column.
 * The last block is always a text block, so there is room to write after a picture. Limits: total
 * text length, number of pictures and caption length; breaking one is reported to the listener.
 */
public class RichTextEditor extends ScrollView {

    /**
     * One block: text != null for a text block; imagePath != null for a picture, desc its caption
     * or null.
     */
    public static class Segment {
        public String text;
        public String imagePath;
        public String desc;
    }

    public interface OnLayoutClickListener {
        void onLayoutClick();
    }

    public interface OnDataListener {
        void onTextLengthInvalid();
        void onTextCountChanged(int len);
        void onImageCountInvalid();
        void onImageCountChanged(int count);
        void onImageDescInvalid();
        void onImageRemoved(String path);
    }

    private LinearLayout container;
    private OnLayoutClickListener layoutClickListener;
    private OnDataListener dataListener;

    /**
     * MAX_VALUE means no limit until the caller sets one.
     */
    private int textLength = Integer.MAX_VALUE;
    private int imageCount = Integer.MAX_VALUE;
    private int imageDescLength = Integer.MAX_VALUE;

    private float downX;
    private float downY;
    /**
     * Movement under this many pixels between down and up counts as a tap.
     */
    private int touchSlop;

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills the viewport so that taps in the empty space below the blocks land on the
        // container.
        setFillViewport(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // A tap below the blocks continues writing in the last text block.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last child is always a text block, so this cast holds.
                EditText last = (EditText) container.getChildAt(container.getChildCount() - 1);
                last.requestFocus();
                last.setSelection(last.length());
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(last, 0);
            }
        });
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The editor always starts with one empty text block.
        container.addView(createTextBlock(""));
        updateHint();
    }

    public void setTextLength(int length) {
        textLength = length;
    }

    public void setImageCount(int count) {
        imageCount = count;
    }

    public void setImageDescLength(int length) {
        imageDescLength = length;
    }

    public void setOnLayoutClickListener(OnLayoutClickListener listener) {
        layoutClickListener = listener;
    }

    public void setOnDataListener(OnDataListener listener) {
        dataListener = listener;
    }

    /**
     * Appends a text block (the empty last block takes it).
     */
    public void addText(String text) {
        EditText last = (EditText) container.getChildAt(container.getChildCount() - 1);
        // Only an empty last block is filled; otherwise a new block is appended, so existing text
        // is never overwritten.
        if (last.length() == 0)
            last.setText(text);
        else
            container.addView(createTextBlock(text));
        updateHint();
    }

    /**
     * Appends a picture with its caption.
     */
    public void addImage(String path, String desc) {
        // The count check comes before any view change, so a rejected picture leaves the column as
        // it was.
        if (countImages() >= imageCount) {
            if (dataListener != null)
                dataListener.onImageCountInvalid();
            return;
        }
        int index = container.getChildCount();
        container.addView(new ImageBlock(getContext(), path, desc), index);
        // The trailing text block keeps the last child a text block.
        container.addView(createTextBlock(""), index + 1);
        imagesChanged();
    }

    /**
     * Inserts a picture at the cursor: the text block being edited is split there. Without a
     * cursor in a text block the picture goes to the end.
     */
    public void addImage(String path) {
        if (countImages() >= imageCount) {
            if (dataListener != null) {
                dataListener.onImageCountInvalid();
                // The rejected path is also reported as removed, so the caller can drop whatever
                // it kept for it.
                dataListener.onImageRemoved(path);
            }
            return;
        }

        View focused = container.getFocusedChild();
        int index;
        String after = "";
        if (focused instanceof EditText) {
            EditText block = (EditText) focused;
            // A block with no selection reports -1; this falls back to the start, so the whole
            // text moves below the picture.
            int cursor = Math.max(block.getSelectionStart(), 0);
            String text = block.getText().toString();
            after = text.substring(cursor);
            // Cut in place: setText would run the length filter as if the whole text were new.
            block.getText().delete(cursor, text.length());
            // The picture goes right after the block that was split, and the cut-off text goes
            // into the block after the picture.
            index = container.indexOfChild(block) + 1;
        } else {
            index = container.getChildCount();
        }

        container.addView(new ImageBlock(getContext(), path, null), index);
        EditText next = createTextBlock(after);
        container.addView(next, index + 1);
        // The cursor moves to the start of the text that follows the new picture.
        next.requestFocus();
        imagesChanged();
    }

    /**
     * Copies of the blocks in order; empty text blocks are left out.
     */
    public ArrayList<Segment> getSegments() {
        ArrayList<Segment> segments = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            Segment segment = new Segment();
            if (child instanceof ImageBlock) {
                ImageBlock block = (ImageBlock) child;
                segment.imagePath = block.path;
                String desc = block.caption.getText().toString();
                // An empty caption is returned as null, matching Segment's convention.
                segment.desc = desc.length() == 0 ? null : desc;
            } else {
                String text = ((EditText) child).getText().toString();
                if (text.length() == 0)
                    continue;
                segment.text = text;
            }
            segments.add(segment);
        }
        return segments;
    }

    /**
     * No picture and no text other than blanks.
     */
    public boolean isContentEmpty() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageBlock)
                return false;
            // Blank-only text does not count as content here, although getSegments still returns
            // it.
            if (((EditText) child).getText().toString().trim().length() > 0)
                return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A tap anywhere in the editor (not a scroll) is reported.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Tap test on both axes; a drag of touchSlop or more scrolls and is not reported.
                if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop)
                    layoutClickListener.onLayoutClick();
                break;
            default:
                break;
        }
        // The tap check only observes; the event is always passed on to the children and the
        // scroll handling.
        return super.dispatchTouchEvent(ev);
    }

    private int countImages() {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageBlock)
                count++;
        }
        return count;
    }

    private int countText() {
        int length = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof ImageBlock))
                length += ((EditText) child).length();
        }
        return length;
    }

    private void imagesChanged() {
        updateHint();
        // The listener gets the count after the change, whether a picture was added or removed.
        if (dataListener != null)
            dataListener.onImageCountChanged(countImages());
    }

    /**
     * The hint shows only while the editor is a single block.
     */
    private void updateHint() {
        // Child 0 is always a text block, since pictures are inserted after a text block.
        EditText first = (EditText) container.getChildAt(0);
        if (container.getChildCount() == 1)
            first.setHint(R.string.editor_msg_richNeedContent);
        else
            first.setHint(null);
    }

    private EditText createTextBlock(String text) {
        EditText block = new EditText(getContext());
        block.setBackground(null);
        block.setGravity(Gravity.TOP | Gravity.START);
        block.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        block.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        block.setText(text);
        // The filter keeps the total text of all blocks within the limit.
        block.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Room left is the limit minus the text of the other blocks minus what this block
                // keeps. Example: limit 100, total 90, this block 30 with 5 replaced gives 100 −
                // 60 − 25 = 15.
                int keep = textLength - (countText() - dest.length()) - (dest.length() - (dend - dstart));
                if (keep >= end - start)
                    return null;
                if (dataListener != null)
                    dataListener.onTextLengthInvalid();
                // Only the part that fits is accepted; continuing the example, a 20-character
                // paste is cut to its first 15.
                return keep <= 0 ? "" : source.subSequence(start, start + keep);
            }
        }});
        block.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dataListener != null)
                    dataListener.onTextCountChanged(countText());
            }
        });
        return block;
    }

    /**
     * Removes a picture; the text blocks around it join again.
     */
    private void removeImage(ImageBlock block) {
        int index = container.indexOfChild(block);
        container.removeView(block);
        // A picture always follows a text block, so index − 1 is a valid child here.
        View before = container.getChildAt(index - 1);
        View after = container.getChildAt(index);
        // The trailing text block is merged into the one above, giving back the text that addImage
        // split.
        if (before instanceof EditText && after instanceof EditText) {
            String tail = ((EditText) after).getText().toString();
            container.removeView(after);
            EditText joined = (EditText) before;
            int cursor = joined.length();
            joined.append(tail);
            joined.requestFocus();
            // The cursor lands where the two texts meet; min guards against the length filter
            // having cut the appended tail.
            joined.setSelection(Math.min(cursor, joined.length()));
        }
        imagesChanged();
        if (dataListener != null)
            dataListener.onImageRemoved(block.path);
    }

    /**
     * A picture (scaled to the screen width) with a remove button and its caption below.
     */
    private class ImageBlock extends LinearLayout {
        final String path;
        final EditText caption;

        ImageBlock(Context context, String path, String desc) {
            super(context);
            this.path = path;
            setOrientation(VERTICAL);
            setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            FrameLayout frame = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decoded to about the screen width so large files are not held in memory at full
            // size.
            image.setImageBitmap(decode(path, getResources().getDisplayMetrics().widthPixels));
            frame.addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            ImageView remove = new ImageView(context);
            remove.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeImage(ImageBlock.this);
                }
            });
            frame.addView(remove, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            addView(frame);

            caption = new EditText(context);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            caption.setInputType(InputType.TYPE_CLASS_TEXT);
            caption.setTextSize(14);
            caption.setText(desc == null ? "" : desc);
            caption.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Same as the text filter but for this caption alone: the limit minus the text
                    // kept around the replaced range.
                    int keep = imageDescLength - (dest.length() - (dend - dstart));
                    if (keep >= end - start)
                        return null;
                    if (dataListener != null)
                        dataListener.onImageDescInvalid();
                    return keep <= 0 ? "" : source.subSequence(start, start + keep);
                }
            }});
            addView(caption, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: reads outWidth without building the bitmap.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved width still reaches maxWidth: 4000 px at maxWidth
        // 1080 gives sample 2, about 2000 px wide.
        while (options.outWidth / (sample * 2) >= maxWidth)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
