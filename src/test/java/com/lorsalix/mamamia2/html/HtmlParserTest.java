/*
 * Feeds HtmlParser.parseHtml input that ends inside a comment or an element. The 5 s timeouts turn
 * a parser that never returns into a test failure instead of a hung build.
 */
package com.lorsalix.mamamia2.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

/** Markup that once sent the parser back over what it had read, for ever: each must end. */
public class HtmlParserTest {

    @Test(timeout = 5000)
    public void unterminatedCommentAfterTextEndsTheText() throws Exception {
        // The text before the unclosed comment becomes one TextNode holding exactly "abc", and the
        // comment start adds no node.
        ArrayList<HtmlParser.Node> nodes = HtmlParser.parseHtml("abc<!-- note", false);
        assertEquals(1, nodes.size());
        assertEquals("abc", ((HtmlParser.TextNode) nodes.get(0)).text);
    }

    @Test(timeout = 5000)
    public void unclosedLastElementAfterAClosedOneOfItsNameIsAnError() throws Exception {
        try {
            // The first b is closed and the second never is, so parseHtml must throw
            // TransformerException rather than return.
            HtmlParser.parseHtml("<b>x</b><b>y", false);
            fail();
        } catch (TransformerException expected) {
        }
    }
}
