/*
 * Exercises RichTextEditor through its public calls and by reading its views: block(i) and
 * caption(i) pick, by position inside the editor's first child, a text block or an image's caption
 * field. The listener records only limit warnings and image removals in told, in the order they
 * arrive, so each test can assert both what was reported and the segments getSegments returns.
 */
package com.lorsalix.mamamia2.widget.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RichTextEditorTest {

    private RichTextEditor editor;
    /**
     * Holds the reports in arrival order; an empty list means no limit was hit.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new RichTextEditor(activity, null);
        activity.setContentView(editor);
        editor.setOnDataListener(new RichTextEditor.OnDataListener() {
            public void onTextLengthInvalid() { told.add("text"); }
            // Count updates are ignored, since only warnings and removals are asserted.
            public void onTextCountChanged(int len) { }
            public void onImageCountInvalid() { told.add("images"); }
            public void onImageCountChanged(int count) { }
            public void onImageDescInvalid() { told.add("desc"); }
            public void onImageRemoved(String path) { told.add("removed " + path); }
        });
    }

    /** A picture inserted at the cursor splits the text block, keeping every character; the blocks come back in order. */
    @Test
    public void pictureAtCursorSplitsTheText() {
        // A 15-character limit leaves room for the 11-character text, so no text warning is
        // expected.
        editor.setTextLength(15);
        editor.addText("hello world");
        EditText text = block(0);
        text.requestFocus();
        // The cursor sits after "hello", so the image splits the block there and the space stays
        // at the start of the second part.
        text.setSelection(5);
        editor.addImage("/pics/a.jpg");
        // The image is the editor's second child, index 1, between the two text halves.
        caption(1).setText("cap");

        ArrayList<RichTextEditor.Segment> segments = editor.getSegments();
        assertEquals(3, segments.size());
        assertEquals("hello", segments.get(0).text);
        assertEquals("/pics/a.jpg", segments.get(1).imagePath);
        assertEquals("cap", segments.get(1).desc);
        assertEquals(" world", segments.get(2).text);
        assertEquals(0, told.size());
    }

    @Test
    public void limitsTellTheListener() {
        // Limits of 8 characters in all, one image, and 3 characters per caption.
        editor.setTextLength(8);
        editor.setImageCount(1);
        editor.setImageDescLength(3);

        editor.addText("abcde");
        editor.addImage("/pics/a.jpg", null);
        // 5 characters plus 5 exceeds 8, so only 3 are kept and a text warning is sent.
        editor.addText("fghij");            // only 3 more fit in total
        // A second image breaks the one-image limit: the listener hears the warning and then the
        // removal of that path.
        editor.addImage("/pics/b.jpg");     // one picture only
        // Appending 5 characters to a 3-character caption keeps "123" and sends a caption warning.
        caption(1).append("12345");

        // The order of reports follows the order of the violating calls above.
        assertEquals(java.util.Arrays.asList("text", "images", "removed /pics/b.jpg", "desc"), told);
        ArrayList<RichTextEditor.Segment> segments = editor.getSegments();
        assertEquals(3, segments.size());
        assertEquals("fgh", segments.get(2).text);
        assertEquals("123", segments.get(1).desc);
        // The first segment is the text "abcde", which carries no caption.
        assertNull(segments.get(0).desc);
    }

    private EditText block(int index) {
        // The editor's first child holds the blocks in order: text fields and image views alike.
        return (EditText) ((ViewGroup) editor.getChildAt(0)).getChildAt(index);
    }

    private EditText caption(int index) {
        ViewGroup image = (ViewGroup) ((ViewGroup) editor.getChildAt(0)).getChildAt(index);
        // An image view's caption field is its second child.
        return (EditText) image.getChildAt(1);
    }
}
