/*
 * Parses a restricted form of article HTML into a tree of Node objects, and writes such trees back
 * out as HTML fragments, full XHTML documents or plain preview text. parseHtml optionally cuts the
 * input down to the body and strips tabs and line breaks. parseNodes then walks the string with
 * one shared AtomicInteger offset, asking scanTagType what starts at that offset and recursing for
 * container tags. Each level returns as soon as it meets a closing tag, so the caller can consume
 * its own end tag. Output runs the other way: every Node appends its own markup through appendTo,
 * toHtmlDocument wraps the result in a header chosen by document id, and buildPreview flattens the
 * tree to text using a lazily loaded image label kept in a static field. A '<' followed by
 * anything not listed in TAG_NAMES aborts the parse with a TransformerException.
 */
package com.lorsalix.mamamia2.html;

import android.text.TextUtils;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.TransformerException;

/**
 * 文章HTML的结点解析与生成工具
 * <p/>
 * html中的特殊符号:
 * 空格：&nbsp;
 * >  : &gt;
 * <  : &lt;
 * &: &amp;
 */
@SuppressWarnings("javadoc")
public class HtmlParser {
    /**
     * Length of "<body>", which is 6. parseHtml adds it to the tag's index to start just after the
     * opening body tag.
     */
    public static final int BODY_OPEN_LENGTH = "<body>".length();
    public static final int BODY_CLOSE_LENGTH = "</body>".length();
    /**
     * For each TAG_NAMES entry at the same index, this is the distance from '<' to the character
     * just after the name, which is 1 plus the name length: "<font" gives 5 and "<h10" gives 4.
     * Because "hr " and "br " include their space, their value 4 points at the '/' of "<hr />".
     * scanTagType reads the character at this distance, and parseNodes reuses the value to step
     * over fixed-size hr and br tags.
     */
    private static final int[] TAG_NAME_END_OFFSETS = {
            4, 4, 4, 4, 2, 2, 5, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4};
    /**
     * Tag names the parser accepts, in the order that the parallel arrays share. "hr " and "br "
     * carry a trailing space, so only the spellings "<hr ..." and "<br ..." match them, and a tag
     * written as "<br/>" matches no entry. Entries from index 9 on are the headings, and their
     * text is also copied into HeadingNode.tagName.
     */
    private static final String[] TAG_NAMES = {
            "img", "hr ", "br ", "div", "p", "a", "font", "b", "li",
            "h1", "h2", "h3", "h4", "h5", "h6", "h7", "h8", "h9", "h10"};
    /**
     * Node kind for each TAG_NAMES index, filled by the static block below.
     */
    private static final TagType[] TAG_TYPES = new TagType[TAG_NAME_END_OFFSETS.length];

    static {
        // The assignments follow TAG_NAMES order, from "img" at index 0 to "li" at index 8.
        TAG_TYPES[0] = TagType.IMAGE;
        TAG_TYPES[1] = TagType.HR;
        TAG_TYPES[2] = TagType.BR;
        TAG_TYPES[3] = TagType.DIV;
        TAG_TYPES[4] = TagType.PARAGRAPH;
        TAG_TYPES[5] = TagType.A;
        TAG_TYPES[6] = TagType.FONT;
        TAG_TYPES[7] = TagType.BOLD;
        TAG_TYPES[8] = TagType.LI;
        // Starts at 9, the first heading, and runs to the last index, so h1 through h10 all map to
        // HX.
        for (int i = 9; i < TAG_NAME_END_OFFSETS.length; i++) {
            TAG_TYPES[i] = TagType.HX;
        }
    }

    /**
     * One instance shared by all ten heading positions of PLACEHOLDER_NODES.
     */
    private static PlaceholderNode EMPTY_PLACEHOLDER = new PlaceholderNode() {
    };
    /**
     * One entry per TAG_NAMES index, 19 in all. The first nine are distinct anonymous instances,
     * and the heading positions all hold EMPTY_PLACEHOLDER.
     */
    private static final PlaceholderNode[] PLACEHOLDER_NODES = {
            new PlaceholderNode() {
            }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, new PlaceholderNode() {
    }, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER,
            EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER, EMPTY_PLACEHOLDER};

    /**
     * Marker type with no members; only anonymous subclasses of it are created.
     */
    private abstract static class PlaceholderNode {
    }

    /**
     * Kind of markup found at the parse offset. CONTENT is plain text, COMMENT is a section
     * starting with "<!", and UNKNOWN is a '<' that matches no entry of TAG_NAMES. HX covers every
     * heading from h1 to h10. The numeric values follow declaration order, from INVALID at 0 to
     * COUNT at 14.
     */
    public enum TagType {
        INVALID(0),
        CONTENT(1),
        IMAGE(2),
        HR(3),
        BR(4),
        DIV(5),
        PARAGRAPH(6),
        A(7),
        FONT(8),
        BOLD(9),
        HX(10),
        COMMENT(11),
        LI(12),
        UNKNOWN(13),
        COUNT(14);

        /**
         * Set once by the constructor and equal to the constant's position in the declaration.
         */
        private int value;

        TagType(int value) {
            this.value = value;
        }
    }

    /**
     * What buildPreview returns: the node list it walked, which is a new empty list when it was
     * given null, and the flattened preview text.
     */
    public static class ParseResult {
        public ArrayList<Node> nodes;
        public String text;
    }

    /**
     * Element of the parsed tree. appendTo writes the element's markup onto a builder shared by
     * the whole tree, so one pass over the top-level list serialises everything in document order.
     */
    public abstract static class Node {
        public abstract void appendTo(StringBuilder builder);
    }

    /**
     * Node that never has children: text, image, hr and br.
     */
    public abstract static class LeafNode extends Node {
    }

    /**
     * 文本，不能有子节点
     */
    public static class TextNode extends LeafNode {
        /**
         * Text kept in markup form. parseNodes assigns the raw source slice here directly, so
         * entities stay exactly as written in the input. setText escapes plain text on the way in,
         * and getText decodes it on the way out.
         */
        public String text;

        public void setText(String text) {
            // '&' is escaped first so that the entities added afterwards are not escaped a second
            // time. For example "a<b" becomes "a&lt;b" and not "a&amp;lt;b". Passing null throws a
            // NullPointerException.
            this.text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll(" ", "&nbsp;");
        }

        public String getText() {
            // "&amp;" is decoded last so that "&amp;lt;" yields "&lt;" and not "<". A null or
            // empty text is returned unchanged.
            return TextUtils.isEmpty(text) ? text : text.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&nbsp;", " ").replaceAll("&amp;", "&");
        }

        @Override
        public void appendTo(StringBuilder builder) {
            // Written verbatim with no escaping, so the field must already be in markup form, as
            // parseNodes and setText leave it.
            builder.append(text);
        }
    }

    /**
     * Self-closing image. parseNodes fills the fields from the double-quoted src and style
     * attributes and leaves a field null when its attribute is absent.
     */
    public static class ImageNode extends LeafNode {
        public String src;
        public String style;

        @Override
        public void appendTo(StringBuilder builder) {
            // Style is always written before src, whatever order the source used. The tag is
            // closed with "/>", which is the only ending parseNodes looks for when it reads an
            // image.
            builder.append("<img style=\"");
            builder.append(style);
            builder.append("\"");
            builder.append(" src=\"");
            builder.append(src);
            builder.append("\"/>");
        }
    }

    /**
     * 图片标注
     */
    public static class ImageCaptionNode extends ImageNode {
        /**
         * Empty by default, so appendTo leaves out the caption div unless a caption has been set.
         */
        public String caption = "";

        @Override
        public void appendTo(StringBuilder builder) {
            // Wraps the image in h5, which every document header styles as small centred text.
            // Parsing this output again yields a HeadingNode for h5 with an ImageNode child and a
            // DivNode child, not an ImageCaptionNode.
            builder.append("<h5>");
            builder.append("<img style=\"");
            builder.append(style);
            builder.append("\"");
            builder.append(" src=\"");
            builder.append(src);
            builder.append("\"/>");
            if (!TextUtils.isEmpty(caption)) {
                // The caption is concatenated as is, without the escaping that TextNode.setText
                // applies.
                builder.append("<div>" + caption + "</div>");
            }
            builder.append("</h5>");
        }
    }

    public static class HrNode extends LeafNode {
        @Override
        public void appendTo(StringBuilder builder) {
            // This 6-character form matches the fixed step of 4 + 2 that parseNodes uses to move
            // past an hr tag.
            builder.append("<hr />");
        }
    }

    public static class BrNode extends LeafNode {
        @Override
        public void appendTo(StringBuilder builder) {
            // This 6-character form matches the fixed step of 4 + 2 that parseNodes uses to move
            // past a br tag.
            builder.append("<br />");
        }
    }

    public abstract static class ContainerNode extends Node {
        /**
         * Child nodes in document order. parseNodes leaves this null for a self-closing container
         * such as "<div/>", which is why every appendTo here checks for null before iterating.
         */
        public ArrayList<Node> children;
    }

    public static class DivNode extends ContainerNode {
        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<div>");
            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }
            builder.append("</div>");
        }
    }

    public static class ParagraphNode extends ContainerNode {
        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<p>");
            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }
            builder.append("</p>");
        }
    }

    /**
     * Only the double-quoted href is kept from the source tag; any other attributes are dropped.
     */
    public static class LinkNode extends ContainerNode {
        public String href;

        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<a href=\"");
            builder.append(href);
            builder.append("\">");
            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }
            builder.append("</a>");
        }
    }

    /**
     * Color and style come from double-quoted attributes of the source tag, and either one stays
     * null when its attribute is absent.
     */
    public static class FontNode extends ContainerNode {
        public String color;
        public String style;

        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<font color=\"");
            builder.append(color);
            builder.append("\" style=\"");
            builder.append(style);
            builder.append("\">");
            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }
            builder.append("</font>");
        }
    }

    public static class BoldNode extends ContainerNode {
        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<b>");
            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }
            builder.append("</b>");
        }
    }

    /**
     * tagName holds the matching TAG_NAMES entry, from "h1" to "h10", and is written into both the
     * opening and the closing tag.
     */
    public static class HeadingNode extends ContainerNode {
        public String tagName;

        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<");
            builder.append(tagName);
            builder.append(">");

            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }

            builder.append("</");
            builder.append(tagName);
            builder.append(">");
        }
    }

    public static class LiNode extends ContainerNode {
        @Override
        public void appendTo(StringBuilder builder) {
            builder.append("<li>");

            if (children != null) {
                for (Node node : children) {
                    node.appendTo(builder);
                }
            }

            builder.append("</li>");
        }
    }

    /**
     * Image label for previews. It is loaded from the app resources on the first buildPreview call
     * and reused by every later call, including the recursive appendPreviewNodes.
     */
    private static String imageTipText = null;

    /**
     * Classifies the markup at offset without moving it, except for comments, which it skips. For
     * a recognised tag it sets tagStartOffset just past the tag name and tagIndex to that name's
     * index in TAG_NAMES. For text it sets tagStartOffset to the offset itself. For example, at
     * "<font color=" it returns FONT with tagStartOffset equal to start + 5 and tagIndex equal to
     * 6. The offset must point inside the string, since the character there is read first.
     */
    private static TagType scanTagType(String html, AtomicInteger offset, AtomicInteger tagStartOffset, AtomicInteger tagIndex) {
        int start = offset.get();// 初始偏移量
        if (html.charAt(start) == '<') {
            if (html.charAt(start + 1) == '!') {
                // Comments are recognised only by "<!" and are skipped through the next "-->", or
                // to the end when none follows. No node is produced for them.
                int commentEnd = html.indexOf("-->", start);
                offset.set(commentEnd == -1 ? html.length() : commentEnd + 3);
                return TagType.COMMENT;
            }
            // find tag Name
            int matchIndex = -1;
            // Names are tried from the last index down, and a name counts only when the character
            // right after it is '/', '>' or a space. That check is what separates names sharing a
            // prefix. At "<br />" the entry "b" matches the prefix, but the character after it is
            // 'r', so the loop goes on to "br ". A closing tag "</..." matches no name and is
            // reported as UNKNOWN.
            for (int i = TAG_NAMES.length - 1; i >= 0; i--) {
                if (html.startsWith(TAG_NAMES[i], start + 1)) {
                    char endChar = html.charAt(start + TAG_NAME_END_OFFSETS[i]);
                    if (endChar == '/' || endChar == '>' || endChar == ' ') {
                        matchIndex = i;
                        break;
                    }
                }
            }
            if (matchIndex == -1) {
                return TagType.UNKNOWN;
            } else {
                // Points just past the name, where the attribute text or the '>' begins.
                tagStartOffset.set(start + TAG_NAME_END_OFFSETS[matchIndex]);
                tagIndex.set(matchIndex);
                return TAG_TYPES[matchIndex];
            }
        } else {
            tagStartOffset.set(start);
            return TagType.CONTENT;
        }
    }

    public static ArrayList<Node> parseHtml(String html, boolean contentOnly) throws TransformerException {
        if (contentOnly) {
            // Only the first "<body>" and the first "</body>" after it are used; a missing tag of
            // either kind throws before any parsing starts.
            int startOffset = html.indexOf("<body>");
            if (startOffset == -1) {
                throw new TransformerException("No found body tag start");
            }
            int endOffset = html.indexOf("</body>", startOffset + HtmlParser.BODY_OPEN_LENGTH);
            if (endOffset == -1) {
                throw new TransformerException("No found body tag end");
            }
            html = html.substring(startOffset + HtmlParser.BODY_OPEN_LENGTH, endOffset);
        }

        // Tabs and line breaks are removed before parsing, so indentation between tags yields no
        // text nodes. Text broken across lines is joined with no space, so "foo\nbar" becomes
        // "foobar".
        html = html.replace("\t", "");
        html = html.replace("\n", "");
        html = html.replace("\r", "");

        // Returns null rather than an empty list when nothing is left after stripping. Parsing
        // starts at index 0, and a string starting with "</" is reported as UNKNOWN and throws.
        return TextUtils.isEmpty(html) ? null : parseNodes(html, new AtomicInteger(0));
    }

    /**
     * 将网页分割成为结点
     */
    public static ArrayList<Node> parseNodes(String html, AtomicInteger offset) throws TransformerException {

        // Parses sibling nodes starting at offset and advances the shared offset past them. The
        // level returns its list as soon as the offset reaches the end of the string or a "</". It
        // leaves the offset on that closing tag so the caller can match it. Each branch below
        // makes the same test: it continues when more siblings follow, and otherwise falls through
        // to the return at the bottom of the loop.
        ArrayList<Node> nodes = new ArrayList<Node>();
        while (true) {
            // Fresh outputs for every scan; they stay at -1 for comments and unknown markup.
            AtomicInteger tagStartOffset = new AtomicInteger(-1);
            AtomicInteger tagIndex = new AtomicInteger(-1);

            TagType tagType = scanTagType(html, offset, tagStartOffset, tagIndex);

            if (tagType == TagType.UNKNOWN) {
                // 错误
                int length = html.length() - offset.get();
                // The error message quotes 20 characters from the offset when more than 25 remain,
                // and otherwise the whole rest. With 100 characters left it shows 20; with 25 left
                // it shows all 25.
                int offsetEnd = length > 25 ? offset.get() + 20 : html.length();
                throw new TransformerException("Unknown node type content:" + html.substring(offset.get(), offsetEnd));
            } else if (tagType == TagType.COMMENT) {
                // After a comment, parsing goes on unless a closing tag or the end of the string
                // follows, in which case this level returns.
                if (!html.startsWith("</", offset.get()) && html.length() != offset.get()) {   // 有可能后面会存在内容
                    continue;
                }
            } else if (tagType == TagType.CONTENT) { // 文本内容
                // A text node runs up to the next '<'.
                int index = html.indexOf('<', offset.get());
                // With no further '<', the rest of the string is one text node. offset is left at
                // the end of the string, and this level returns.
                if (index == -1) {// 最后一个结点
                    TextNode node = new TextNode();
                    // The offset moves to the end of the string, so this level returns and every
                    // enclosing level also sees the end.
                    node.text = html.substring(offset.get());
                    nodes.add(node);
                    offset.set(html.length());
                } else {
                    // The first '/' at or after the '<' sits directly after it only when the next
                    // tag is a closing tag, as in "abc</p>". The text before it becomes a node,
                    // and this level returns with the offset on "</".
                    if (html.indexOf('/', index) - 1 == index) {// 遇到结束标签
                        TextNode node = new TextNode();
                        node.text = html.substring(offset.get(), index);
                        nodes.add(node);
                        offset.set(index);
                    } else {

                        // The next tag opens a new sibling, as in "abc<b>". The text is stored and
                        // the loop continues at "<b>".
                        TextNode node = new TextNode();
                        node.text = html.substring(offset.get(), index);
                        nodes.add(node);

                        offset.set(index);
                        if (!html.startsWith("</", offset.get()) && html.length() != offset.get()) {
                            continue;
                        }
                    }
                }
            } else if (tagType == TagType.IMAGE) {
                // An image ends at the first "/>" after its name, so the tag must be written
                // self-closing. The text between the name and "/>" is then searched for src and
                // style.
                int endOffset = html.indexOf("/>", tagStartOffset.get());
                if (endOffset == -1) {
                    throw new TransformerException("No found image tag end");
                } else {
                    String text = html.substring(tagStartOffset.get(), endOffset);

                    ImageNode node = new ImageNode();
                    // Find src
                    int srcOffset = text.indexOf("src");
                    if (srcOffset != -1) {
                        srcOffset = text.indexOf("\"", srcOffset + 4);
                        if (srcOffset == -1) {
                            throw new TransformerException("No found image tag src attr start fag");
                        }
                        int endIndex = text.indexOf("\"", srcOffset + 1);
                        if (endIndex == -1) {
                            throw new TransformerException("No found image tag src attr end fag");
                        }
                        node.src = text.substring(srcOffset + 1, endIndex);
                    }
                    // Find style
                    int styleOffset = text.indexOf("style");
                    if (styleOffset != -1) {
                        // Adding 6 steps over "style=" in the same way.
                        styleOffset = text.indexOf("\"", styleOffset + 6);
                        if (styleOffset == -1) {
                            throw new TransformerException("No found image tag style attr start fag");
                        }
                        int endIndex = text.indexOf("\"", styleOffset + 1);
                        if (endIndex == -1) {
                            throw new TransformerException("No found image tag style attr end fag");
                        }
                        node.style = text.substring(styleOffset + 1, endIndex);
                    }

                    nodes.add(node);
                    // Adding 2 steps over the "/>" that ended the image.
                    offset.set(endOffset + 2);
                    if (!html.startsWith("</", offset.get()) && html.length() != offset.get()) {
                        continue;
                    }
                }
            } else if (tagType == TagType.HR) {
                nodes.add(new HrNode());
                // Moves a fixed 6 characters, 4 for "<hr " plus 2 for "/>", so the tag is taken to
                // be exactly "<hr />".
                offset.set(offset.get() + TAG_NAME_END_OFFSETS[tagIndex.get()] + 2);
                if (!html.startsWith("</", offset.get()) && html.length() != offset.get()) {
                    continue;
                }
            } else if (tagType == TagType.BR) {
                nodes.add(new BrNode());
                // Moves a fixed 6 characters, so the tag is taken to be exactly "<br />".
                offset.set(offset.get() + TAG_NAME_END_OFFSETS[tagIndex.get()] + 2);
                if (!html.startsWith("</", offset.get()) && html.length() != offset.get()) {
                    continue;
                }
            } else {
                // For containers, the opening tag ends at the first '>' after the name, and
                // attributes are read from the text in between.
                int endOffset = html.indexOf(">", tagStartOffset.get());
                if (endOffset == -1) {
                    throw new TransformerException(String.format("No found %s tag end", tagType.toString()));
                } else {
                    ContainerNode result = null;
                    // 递归分析
                    switch (tagType) {
                        case A: {
                            LinkNode node = new LinkNode();
                            result = node;
                            String text = html.substring(tagStartOffset.get(), endOffset);
                            // Find href
                            int hrefOffset = text.indexOf("href");
                            if (hrefOffset != -1) {
                                // Adding 5 steps over "href=", so the search starts at the opening
                                // quote.
                                hrefOffset = text.indexOf("\"", hrefOffset + 5);
                                if (hrefOffset == -1) {
                                    throw new TransformerException("No found a' tag href attr start fag");
                                }
                                int endIndex = text.indexOf("\"", hrefOffset + 1);
                                if (endIndex == -1) {
                                    throw new TransformerException("No found a' tag href attr end fag");
                                }
                                node.href = text.substring(hrefOffset + 1, endIndex);
                            }

                            break;
                        }
                        case FONT: {
                            FontNode node = new FontNode();
                            result = node;
                            String text = html.substring(tagStartOffset.get(), endOffset);
                            // Find color
                            int colorOffset = text.indexOf("color");
                            if (colorOffset != -1) {
                                // Here adding 5 spans only "color", so the search starts at the
                                // '=' and still meets the opening quote first.
                                colorOffset = text.indexOf("\"", colorOffset + 5);
                                if (colorOffset == -1) {
                                    throw new TransformerException("No found font tag color attr start fag");
                                }
                                int endIndex = text.indexOf("\"", colorOffset + 1);
                                if (endIndex == -1) {
                                    throw new TransformerException("No found font tag color attr end fag");
                                }
                                node.color = text.substring(colorOffset + 1, endIndex);
                            }

                            // Find style
                            int styleOffset = text.indexOf("style");
                            if (styleOffset != -1) {
                                styleOffset = text.indexOf("\"", styleOffset + 6);
                                if (styleOffset == -1) {
                                    throw new TransformerException("No found font tag style attr start fag");
                                }
                                int endIndex = text.indexOf("\"", styleOffset + 1);
                                if (endIndex == -1) {
                                    throw new TransformerException("No found font tag style attr end fag");
                                }

                                node.style = text.substring(styleOffset + 1, endIndex);
                            }

                            break;
                        }
                        case BOLD: {
                            BoldNode node = new BoldNode();
                            result = node;
                            break;
                        }
                        case DIV:
                            result = new DivNode();
                            break;
                        case PARAGRAPH:
                            result = new ParagraphNode();
                            break;
                        case LI:
                            result = new LiNode();
                            break;
                        case HX:
                            HeadingNode node = new HeadingNode();
                            result = node;
                            // Gives the name text of the heading, for example "h3".
                            node.tagName = TAG_NAMES[tagIndex.get()];
                            break;
                        default:
                            break;
                    }

                    // A kind without a case above leaves result null, and the parse aborts.
                    if (result == null) {
                        throw new TransformerException("Uncase tag type");
                    } else {
                        nodes.add(result);
                    }

                    // The closing tag text, for example "</font>". The empty case is tested right
                    // after a bare "<name>". For "<p></p>" at offset 0, the name length 1 plus 2
                    // gives index 3, where "</p>" begins, so children becomes an empty list. A tag
                    // with attributes fails this test and takes the branches below.
                    String tagEndText = "</" + TAG_NAMES[tagIndex.get()] + ">";
                    int tagEndStartOffset = offset.get() + TAG_NAMES[tagIndex.get()].length() + 2;
                    int tagEndOffset;
                    if (html.startsWith(tagEndText, tagEndStartOffset)) {// 无内容的情况
                        result.children = new ArrayList<Node>();
                        tagEndOffset = tagEndStartOffset + tagEndText.length();
                    } else {// 有内容的情况
                        if (html.charAt(endOffset - 1) != '/') { //非自闭合的情况
                            offset.set(endOffset + 1);
                            // The child level stops at the first "</" it meets, and for
                            // well-nested input that is this element's own end tag, which the
                            // search below then finds. For "<p>x<b>y</b>z</p>", the child level
                            // stores "x", recurses into b, which stores "y" and returns at "</b>".
                            // It then steps past "</b>", stores "z" and returns at "</p>".
                            result.children = HtmlParser.parseNodes(html, offset);
                            tagEndStartOffset = html.indexOf(tagEndText, offset.get());

                            if (tagEndStartOffset == -1) {
                                throw new TransformerException(String.format("No found %s tag end", tagType.toString()));
                            }
                            tagEndOffset = tagEndStartOffset + tagEndText.length();
                        } else {
                            // A self-closing container such as "<div/>" ends at its "/>" and keeps
                            // null children.
                            tagEndOffset = html.indexOf("/>", offset.get() + 1);
                            if (tagEndOffset == -1) {
                                throw new TransformerException(String.format("No found %s tag end", tagType.toString()));
                            } else {
                                tagEndOffset += 2;
                            }
                        }
                    }

                    // The offset moves past the end tag; siblings follow unless a closing tag or
                    // the end of the string comes next.
                    offset.set(tagEndOffset);
                    if (!html.startsWith("</", offset.get()) && html.length() != offset.get()) {
                        continue;
                    }
                }
            }

            // Reached only when a branch above did not continue.
            return nodes;
        }
    }

    /**
     * 将结点解析为HTML文件
     */
    public static String toHtmlDocument(ArrayList<Node> node, int documentId) {
        // The header for the document id ends with an open "<body>". The fragment and the matching
        // "</body></html>" follow it, so parseHtml with contentOnly true cuts exactly the fragment
        // back out.
        StringBuilder htmlBuilder = new StringBuilder(getDocumentHeader(documentId));
        htmlBuilder.append(toHtml(node));
        htmlBuilder.append("</body></html>");
        return htmlBuilder.toString();
    }

    public static String toHtml(ArrayList<Node> node) {
        // Returns "" rather than null for a null or empty list.
        String text = "";
        if (node != null && !node.isEmpty()) {
            StringBuilder htmlBuilder = new StringBuilder();
            for (Node subNode : node) {
                subNode.appendTo(htmlBuilder);
            }
            text = htmlBuilder.toString();
        }
        return text;
    }

    /**
     * 获取内容中的文字
     */
    public static ParseResult buildPreview(ArrayList<Node> nodes, int maxLength) {
        // Loaded on first use through the AppMain instance, so the first call needs the
        // application resources to be available.
        if (imageTipText == null) {
            imageTipText = AppMain.getInstance().getResources().getString(R.string.tip_html_elem_image);
        }
        StringBuilder builder = new StringBuilder();

        // A null list is replaced by a new empty list, which is also what ParseResult.nodes
        // receives.
        if (nodes == null) nodes = new ArrayList<>();
        for (Node node : nodes) {
            // Containers are flattened recursively and text is decoded with getText. Any
            // ImageNode, including a captioned one, adds the image label, while hr and br add
            // nothing.
            if (node instanceof ContainerNode) {
                appendPreviewNodes(builder, (ContainerNode) node, maxLength);
            } else if (node instanceof TextNode) {
                builder.append(((TextNode) node).getText());
            } else if (node instanceof ImageNode) {
                builder.append(imageTipText);
            }

            // The limit is checked only after a whole node has been appended, so the text is never
            // cut and can exceed maxLength. With maxLength 10 and a first text node of 25
            // characters, the result has 25 characters. A maxLength of 0 stops after the first
            // node, and -2 turns the check off.
            if (maxLength != -2 && builder.length() >= maxLength) {
                break;
            }
        }

        ParseResult result = new ParseResult();
        // The same list object that was walked, not a copy.
        result.nodes = nodes;
        result.text = builder.toString();
        return result;
    }

    /**
     * 递归添加文本
     */
    private static void appendPreviewNodes(StringBuilder builder, ContainerNode root, int maxLength) {
        // Relies on imageTipText having already been loaded by buildPreview. The break below ends
        // only this container's loop, but the builder is shared, so each caller's own check then
        // stops its loop as well.
        if (root.children == null) return;
        for (Node node : root.children) {
            if (node instanceof ContainerNode) {
                appendPreviewNodes(builder, (ContainerNode) node, maxLength);
            } else if (node instanceof TextNode) {
                builder.append(((TextNode) node).getText());
            } else if (node instanceof ImageNode) {
                builder.append(imageTipText);
            }

            if (maxLength != -2 && builder.length() >= maxLength) {
                break;
            }
        }
    }

    /**
     * Ids that select one of the headers in getDocumentHeader.
     */
    private static final int DOC_NEWS = 0x10001;
    private static final int DOC_WIKI = 0x20001;
    private static final int DOC_FORUM = 0x40001;
    private static final int DOC_ASKS = 0x80001;

    /**
     * 获取XHTML文档头
     */
    public static String getDocumentHeader(int documentId) {
        // Any unrecognised id falls through to the default header. Only the forum, asks and default
        // headers define styles for h9 and h10.
        switch (documentId) {
            // News header, with a larger h1 at 1.8em and a larger h3 at 1.5em than the forum, asks
            // and default headers, which use 1.5em and 1.25em.
            case DOC_NEWS: {
                return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                        + "<html>\n"
                        + "\t<head>\n"
                        + "\t\t\n"
                        + "\t\t<style type=\"text/css\">\n"
                        + "\t\t\tbody{background-color:#FFFFFF;}\n"
                        + "\t\t\th1{font-size:1.8em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"
                        + "\t\t\th2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"
                        + "\t\t\th3{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"
                        + "\t\t\th4{font-size:1em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"
                        + "\t\t\th5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"
                        + "\t\t\th6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"
                        + "\t\t\th7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"
                        + "\t\t\th8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"
                        + "\t\t\ta{text-decoration:none;word-break:break-all;}\n"
                        + "\t\t\ta:hover{text-decoration:underline;}\n"
                        + "\t\t</style>\n"
                        + "\t</head>\n"
                        + "\t<body>";
            }
            // Wiki header, with the same styles as news but without the blank line before the
            // style block.
            case DOC_WIKI: {
                return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                        + "<html>\n"
                        + "\t<head>\n"
                        + "\t\t<style type=\"text/css\">\n"
                        + "\t\t\tbody{background-color:#FFFFFF;}\n"
                        + "\t\t\th1{font-size:1.8em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"
                        + "\t\t\th2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"
                        + "\t\t\th3{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"
                        + "\t\t\th4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"
                        + "\t\t\th5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"
                        + "\t\t\th6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"
                        + "\t\t\th7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"
                        + "\t\t\th8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"
                        + "\t\t\ta{text-decoration:none;word-break:break-all;}\n"
                        + "\t\t\ta:hover{text-decoration:underline;}\n"
                        + "\t\t</style>\n"
                        + "\t</head>\n"
                        + "\t<body>";
            }
            // Forum header, the only one whose link rule has no word-break; it puts word-break on
            // h10 instead.
            case DOC_FORUM: {
                return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                        + "<html>\n"
                        + "\t<head>\n"
                        + "\t\t\n"
                        + "\t\t<style type=\"text/css\">\n"
                        + "\t\t\tbody{background-color:#FFFFFF;}\n"
                        + "\t\t\th1{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"
                        + "\t\t\th2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"
                        + "\t\t\th3{font-size:1.25em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"
                        + "\t\t\th4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"
                        + "\t\t\th5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"
                        + "\t\t\th6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"
                        + "\t\t\th7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"
                        + "\t\t\th8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"
                        + "\t\t\th9{font-size:1.0em;font-family:'sans-serif';color:#404040;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;background-color:#EEEEEE;}\n"
                        + "\t\t\th10{font-size:1.0em;font-family:'sans-serif';color:#4080FF;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;font-weight:bold;word-break:break-all;}\n"
                        + "\t\t\ta{text-decoration:none;}\n"
                        + "\t\t\ta:hover{text-decoration:underline;}\n"
                        + "\t\t</style>\n"
                        + "\t</head>\n"
                        + "\t<body>";
            }
            // Asks header, the same text as the default header.
            case DOC_ASKS: {
                return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                        + "<html>\n"
                        + "\t<head>\n"
                        + "\t\t\n"
                        + "\t\t<style type=\"text/css\">\n"
                        + "\t\t\tbody{background-color:#FFFFFF;}\n"
                        + "\t\t\th1{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"
                        + "\t\t\th2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"
                        + "\t\t\th3{font-size:1.25em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"
                        + "\t\t\th4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"
                        + "\t\t\th5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"
                        + "\t\t\th6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"
                        + "\t\t\th7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"
                        + "\t\t\th8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"
                        + "\t\t\th9{font-size:1.0em;font-family:'sans-serif';color:#404040;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;background-color:#EEEEEE;}\n"
                        + "\t\t\th10{font-size:1.0em;font-family:'sans-serif';color:#4080FF;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;font-weight:bold;}\n"
                        + "\t\t\ta{text-decoration:none;word-break:break-all;}\n"
                        + "\t\t\ta:hover{text-decoration:underline;}\n"
                        + "\t\t</style>\n"
                        + "\t</head>\n"
                        + "\t<body>";
            }
            // Default header, used for every id not matched above and identical to the asks
            // header.
            default: {
                return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                        + "<html>\n"
                        + "\t<head>\n"
                        + "\t\t\n"
                        + "\t\t<style type=\"text/css\">\n"
                        + "\t\t\tbody{background-color:#FFFFFF;}\n"
                        + "\t\t\th1{font-size:1.5em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:1em;margin-bottom:0.5em;}\n"
                        + "\t\t\th2{font-size:0.8em;font-family:'sans-serif';color:#AAAAAA;text-align:left;font-weight:normal;}\n"
                        + "\t\t\th3{font-size:1.25em;font-family:'sans-serif';color:#202020;text-align:left;margin-top:0.8em;}\n"
                        + "\t\t\th4{font-size:1.0em;font-family:'sans-serif';color:#000000;text-align:left;font-style:bold;margin-top:0.5em;margin-bottom:0.5em;}\n"
                        + "\t\t\th5{font-size:0.8em;font-family:'sans-serif';color:#606060;text-align:center;}\n"
                        + "\t\t\th6{font-size:0.8em;font-family:'sans-serif';color:#404040;text-align:left;line-height:2em;}\n"
                        + "\t\t\th7{font-size:0.75em;font-family:'sans-serif';color:#BBBBBB;font-style:italic;text-align:left;line-height:2em;}\n"
                        + "\t\t\th8{font-size:1.0em;font-family:'sans-serif';color:#616161;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;}\n"
                        + "\t\t\th9{font-size:1.0em;font-family:'sans-serif';color:#404040;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;background-color:#EEEEEE;}\n"
                        + "\t\t\th10{font-size:1.0em;font-family:'sans-serif';color:#4080FF;text-align:left;font-weight:normal;line-height:1.5em;letter-spacing:0.1em;font-weight:bold;}\n"
                        + "\t\t\ta{text-decoration:none;word-break:break-all;}\n"
                        + "\t\t\ta:hover{text-decoration:underline;}\n"
                        + "\t\t</style>\n"
                        + "\t</head>\n"
                        + "\t<body>";
            }
        }
    }

}
