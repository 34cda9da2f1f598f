/*
 * Lets the user write a post, question, answer or reply as a title plus a sequence of text and
 * image segments, starting from a draft handed over through AppHelper's temp values. onCreate
 * takes the draft, picks the screen title and editor limits from it, binds listeners and defers
 * filling the editor. Listeners keep hasTextContent and hasImageContent current so the publish
 * item can be tinted. Camera and gallery images are stored in a per-user cache directory and
 * referenced by file name. Leaving saves the segments back into the draft; publishing opens the
 * tags screen or converts the segments to HtmlParser nodes and sends them on a background thread.
 */
package com.lorsalix.mamamia2.view.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.FileUtils;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.richtext.RichTextEditor;

import java.io.File;
import java.util.ArrayList;

/**
 * draft is set once in onCreate, and every other method reads it as non-null.
 */
public class EditorRichTextAct extends BaseActivity {
    /**
     * Key under which the caller stores the DraftStore.Draft before starting this activity;
     * onCreate takes it out with removeTempValue.
     */
    public static final String POST_DATA_KEY = EditorRichTextAct.class.getName() + ".POSTDATA";

    private final int modeNew = 0;
    private final int modeEdit = 1;
    /**
     * Kept so anonymous listeners can pass the activity to ThemeUtils and Intent constructors
     * without qualifying this.
     */
    private Context activityContext = this;

    private EditText titleEdit;
    private RichTextEditor contentEditor;

    // 图片
    private String imageDir;
    /**
     * Target file for the next inserted image. It is set before launching the camera and again
     * when a gallery pick is copied, then handed to contentEditor in onActivityResult.
     */
    private String pendingImagePath;

    // 菜单
    private MenuItem publishMenuItem;
    /**
     * String resource for the publish item's text, either publish or next step depending on
     * draft.needTags; the listeners re-tint it but keep the same resource.
     */
    private int publishTitleRes;
    /**
     * Whether the editor holds any text or any image. Together with the title they decide between
     * the foreground and the light tint of the publish item.
     */
    private boolean hasTextContent = false;
    private boolean hasImageContent = false;

    // 数据
    protected DraftStore.Draft draft;

    public EditorRichTextAct() {
        super(EditorRichTextAct.class.getName());
    }

    @Override
    public void onBackPressed() {
        // Only drafts flagged saveOnBack are persisted on leaving. saveDraft returns true only
        // when the store accepted a non-empty draft. When it returns false and the collected draft
        // is empty, the stored copy is deleted, so backing out of a cleared editor leaves no empty
        // draft behind.
        if (draft.saveOnBack) {
            if (saveDraft()) {
                AppHelper.showMessage(R.string.editor_msg_richDraftSaved);
            }
            else if (draft.isEmpty()) {
                DraftStore.delete(draft);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 图片缓存目录 - 确保存在
        imageDir = AppConfig.cacheDir
                + AppHelper.getUsername() + "/RichData/Image/";
        // Created up front because camera output and gallery copies are written straight into this
        // directory.
        if (!FileUtils.exists(imageDir)) {
            FileUtils.mkdirs(imageDir);
        }

        // 获取数据
        draft = (DraftStore.Draft) AppHelper.removeTempValue(POST_DATA_KEY);
        // Without a handed-over draft there is nothing to edit, so the activity finishes before
        // any view is set up.
        if (draft == null) {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        setContentView(R.layout.editor_rich_text_act);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        super.setupToolbar(toolbar);

        // Swaps in a tinted back arrow whose click goes through onBackPressed, so the toolbar
        // arrow also saves the draft.
        toolbar.setNavigationIcon(ThemeUtils.tintDrawable(activityContext, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.Back");
                onBackPressed();
            }
        });

        // 设置标题
        TextView titleView = (TextView) findViewById(R.id.title);
        // type 1 drafts are cast to AsksDraft. The board decides between question and post titles,
        // and action 1 picks the new variant over the edit one. For example, a draft on the Asks
        // board with action 1 gets editor_title_newAsks.
        if(draft.type == 1){
            int boardId = ((DraftStore.AsksDraft) draft).boardId;
            int titleId;

            if(boardId == ForumApi.getBoardId(AppConfig.BoardType.ASKS)) {
                titleId = (draft.action == 1)
                        ? R.string.editor_title_newAsks
                        : R.string.editor_title_editAsks;
            }
            else{
                titleId = (draft.action == 1)
                        ? R.string.editor_title_newPost
                        : R.string.editor_title_editPost;
            }

            titleView.setText(titleId);
        }
        else if(draft.type == 2){
            // type 2 drafts are cast to AskDraft; a mode of exactly 2 selects the answer titles,
            // and any other mode selects the reply titles.
            int targetType = ((DraftStore.AskDraft)draft).mode;
            int titleId;

            if(targetType == 2 /* 回复了Asks */) {
                titleId = (draft.action == 1)
                        ? R.string.editor_title_newAnswer
                        : R.string.editor_title_editAnswer;
            }
            else{
                titleId = (draft.action == 1)
                        ? R.string.editor_title_newReply
                        : R.string.editor_title_editReply;
            }

            titleView.setText(titleId);

            // 隐藏名字栏
            View nameView = findViewById(R.id.nameView);
            // These drafts get no title row; onOptionsItemSelected also requires a title only for
            // type 1.
            nameView.setVisibility(View.GONE);
        }

        // 主体
        titleEdit = (EditText) findViewById(R.id.et1);
        contentEditor = (RichTextEditor) findViewById(R.id.et2);
        // The limits come from the draft; RichTextEditor reports violations through the
        // OnDataListener set in bindListeners, which shows these same limits in its messages.
        contentEditor.setTextLength(draft.maxContentLength);
        contentEditor.setImageCount(draft.maxPictures);
        contentEditor.setImageDescLength(draft.maxImageDescLength);

        // 绑定各种事件
        bindListeners();

        // fillFromDraft is posted to the content view instead of being called directly, so the
        // segments are added from the message queue after onCreate returns. The data listener is
        // already bound by then, while publishMenuItem may still be null.
        findViewById(android.R.id.content).post(
                new Runnable() {
                    public void run() {
                        fillFromDraft();
                    }
                });
    }

    /**
     * Inflates the two-item menu, blanks the first item's title and prepares the publish item. The
     * item reads next step when tags must be chosen first and publish otherwise. It starts in the
     * foreground tint only when the title is non-empty and some text or image is present, and in
     * the light tint otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // 菜单
        getMenuInflater().inflate(R.menu.menu_2, menu);

        //隐藏标题栏menuSend对号
        MenuItem menuItem = menu.findItem(R.id.menuItem1);
        menuItem.setTitle("");

        publishMenuItem = menu.findItem(R.id.menuItem2);
        publishTitleRes = R.string.cmn_menu_publish;

        if (draft.needTags)
            publishTitleRes = R.string.cmn_menu_nextStep;

        if (titleEdit.getText().length() != 0
                && (hasTextContent || hasImageContent)) {
            publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes, R.attr.cr_foreground));
        }
        else{
            publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes, R.attr.cr_text_light));
        }

        return true;
    }

    /**
     * The first item goes straight to the superclass. Other items are validated first: a type 1
     * draft needs a non-empty title and every draft needs non-empty editor content, otherwise a
     * message is shown and nothing else happens.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItem1) {
            return super.onOptionsItemSelected(item);
        }


        // 校验并收集各种数据
        String title = null;
        if(draft.type == 1) {
            title = titleEdit.getText().toString();
            if(title == null || title.isEmpty()){
                AppHelper.showMessage(R.string.editor_msg_richNeedName);
                return super.onOptionsItemSelected(item);
            }
        }
        if(contentEditor.isContentEmpty()){
            AppHelper.showMessage(R.string.editor_msg_richNeedContent);
            return super.onOptionsItemSelected(item);
        }


        switch(item.getItemId()){
            case R.id.menuItem1: {
                // 收集数据
                ArrayList<HtmlParser.Node> contentNodeList = buildContentBlocks();
                int postType = -2;
                if(draft.type == 1){
                    postType = ((DraftStore.AsksDraft) draft).postType;
                }

                // 生成HTML并预览
                String html = HtmlParser.toHtmlDocument(contentNodeList, postType);
                Intent intent = new Intent(activityContext, EditorRichHtmlAct.class);
                intent.putExtra("title", title);
                intent.putExtra("html", html);
                intent.putExtra("baseUrl", imageDir);
                startActivity(intent);
                break;
            }
            case R.id.menuItem2: {
                // With needTags this activity instance itself is passed through the temp values to
                // the tags screen; nothing is saved or sent at this point.
                if (draft.needTags) {
                    // 跳转到标签选择界面
                    AppHelper.putTempValue(EditorRichTagsAct.POST_DATA_KEY, EditorRichTextAct.this);
                    Intent intent = new Intent(activityContext, EditorRichTagsAct.class);
                    startActivity(intent);
                }
                else{
                    // On success the callback sets RESULT_OK and finishes; on failure it does
                    // nothing.
                    submitDraft(new ResultCallback() {
                        @Override
                        public void onResult(boolean succeeded) {
                            if (succeeded) {
                                EditorRichTextAct.this.setResult(RESULT_OK);
                                EditorRichTextAct.this.finish();
                            }
                        }
                    });
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the editor from draft.contents in order, reading the format saveDraft writes: a
     * line starting with <img> is an image entry, anything else a text block. For
     * "<img>123.jpg</img><div>cat</div>" the file name is 123.jpg, resolved against imageDir, and
     * the description is cat. Without both div tags the description is empty.
     */
    private void fillFromDraft() {
        if (draft.title != null) {
            titleEdit.setText(draft.title);
            // Puts the cursor after the restored title.
            titleEdit.setSelection(draft.title.length());
        }

        for(String line : draft.contents){
            if(line.startsWith("<img>")){
                // 文件名
                String fileName = line.substring("<img>".length(), line.lastIndexOf("</img>"));
                String imagePath = imageDir + fileName;

                // 图片描述
                String desc = "";
                if(line.contains("<div>") && line.contains("</div>")){
                    // The +5 skips the five characters of <div>; the description is the text
                    // between the final <div> and the final </div>.
                    desc = line.substring(line.lastIndexOf("<div>") + 5, line.lastIndexOf("</div>"));
                }

                // 向界面添加图片
                contentEditor.addImage(imagePath, desc);
                hasImageContent = true;
            }
            else {
                contentEditor.addText(line);
                hasTextContent = true;
            }
        }
    }

    /**
     * Copies the title (type 1 only) and the current segments into the draft, replacing the
     * contents and image names it held, then persists it. Returns false without writing when the
     * draft is empty. Drafts with alwaysSave go through DraftStore.saveAsk; the others go through
     * DraftStore.save unless both the title and the contents are empty.
     */
    private boolean saveDraft() {
        // 收集数据
        if (draft.type == 1) {
            draft.title = titleEdit.getEditableText().toString();
        }
        // Cleared first so each save mirrors the editor exactly; an image removed in the editor
        // also drops out of imageNames.
        draft.contents.clear();
        draft.imageNames.clear();

        ArrayList<RichTextEditor.Segment> segments =
                contentEditor.getSegments();
        for (RichTextEditor.Segment segment : segments){
            if(segment.text != null){
                draft.contents.add(segment.text);
            }
            else if (segment.imagePath != null){
                // 获取图片缓存路径对应的临时文件名
                String imageName = new File(segment.imagePath).getName();
                String html;

                // 构造草稿正文的图片文件名
                html = "<img>" + imageName + "</img>";
                if(segment.desc != null){
                    html += "<div>" + segment.desc + "</div>";
                }

                draft.contents.add(html);
                draft.imageNames.add(imageName);
            }
        }

        // isEmpty is checked after collecting so it sees the current editor state; onBackPressed
        // uses this false result to decide whether to delete the draft.
        if (draft.isEmpty()) {
            return false;
        }

        // 保存草稿
        if (draft.alwaysSave) {
            return DraftStore.saveAsk(draft);
        }

        boolean emptyData = false;
        if ((draft.title == null || draft.title.equals(""))
                && draft.contents.size() <= 0) {
            emptyData = true;
        }

        if (!emptyData)
            return DraftStore.save(draft);
        return false;
    }

    /**
     * Binds the listeners that show or hide the tools row and the close-keyboard button, the title
     * watcher, and the editor data listener that maintains the content flags and the publish tint.
     * It also binds the buttons for closing the keyboard, taking a photo and picking a gallery
     * image.
     */
    private void bindListeners() {
        // ---- 界面事件 ----
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus in the title hides the tools row, and a tap in the editor layout shows it
                // again, so the image buttons appear only while editing content.
                if(hasFocus){
                    LinearLayout layout = (LinearLayout) findViewById(R.id.toolsView);
                    layout.setVisibility(View.GONE);
                }
            }
        });
        contentEditor.setOnLayoutClickListener(new RichTextEditor.OnLayoutClickListener() {
            @Override
            public void onLayoutClick() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.toolsView);
                layout.setVisibility(View.VISIBLE);
            }
        });


        // ---- 数据事件 ----
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Re-tints the publish item from the title. An empty title always dims it, and a
                // non-empty one brightens it only when content exists. A non-empty title with an
                // empty editor leaves the tint unchanged.
                String title = titleEdit.getText().toString();

                // The watcher can fire before onCreateOptionsMenu has run, when no menu item
                // exists yet.
                if (publishMenuItem != null) {
                    if ((title.length() == 0)) {
                        publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes,
                                R.attr.cr_text_light));
                    } else if (hasTextContent || hasImageContent) {
                        publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes,
                                R.attr.cr_foreground));
                    }
                }

                // An over-long title is cut to maxNameLength and the cursor is moved to the end.
                // setText calls this watcher again, but the shortened title no longer exceeds the
                // limit, so only one nested call happens. For example, with a limit of 30, pasting
                // up to 35 characters keeps the first 30 and shows the message with 30 filled in.
                if (title.length() > draft.maxNameLength) {
                    String sub = title.substring(0, draft.maxNameLength);
                    titleEdit.setText(sub);
                    Editable editable = titleEdit.getText();
                    Selection.setSelection(editable, editable.length());

                    String tips = String.format(getString(R.string.editor_msg_richNameLengthIsInvalid), draft.maxNameLength);
                    AppHelper.showMessage(tips);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // Only type 1 drafts have a visible title to watch.
        if(draft.type == 1) {
            titleEdit.addTextChangedListener(mTextWatcher);
        }

        contentEditor.setOnDataListener(new RichTextEditor.OnDataListener() {
            @Override
            public void onTextLengthInvalid() {
                String tips = String.format(getString(R.string.editor_msg_richContentLengthIsInvalid), draft.maxContentLength);
                AppHelper.showMessage(tips);
            }

            @Override
            public void onTextCountChanged(int len) {
                // The publish item is brightened when content exists and there is either a title
                // or no title is required (type other than 1). It is dimmed when neither text nor
                // images remain.
                hasTextContent = (len != 0);

                if (publishMenuItem != null) {
                    if (hasTextContent || hasImageContent){
                        if(titleEdit.getText().length() > 0 || draft.type != 1)
                            publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes,
                                    R.attr.cr_foreground));
                    }
                    else{
                        publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes,
                                R.attr.cr_text_light));
                    }
                }
            }

            @Override
            public void onImageCountInvalid() {
                String tips = String.format(getString(R.string.editor_msg_richImageCountIsInvalid), draft.maxPictures);
                AppHelper.showMessage(tips);
            }

            @Override
            public void onImageCountChanged(int count) {
                // Uses the same tint rule as onTextCountChanged, driven by the image count.
                hasImageContent = (count != 0);
                // A draft's pictures are filled in before the menu exists.
                if (publishMenuItem == null)
                    return;

                if (hasTextContent || hasImageContent){
                    if(titleEdit.getText().length() > 0 || draft.type != 1)
                        publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes,
                                R.attr.cr_foreground));
                }
                else{
                    publishMenuItem.setTitle(ThemeUtils.tintText(activityContext, publishTitleRes,
                            R.attr.cr_text_light));
                }
            }

            @Override
            public void onImageDescInvalid() {
                String tips = String.format(getString(R.string.editor_msg_richImageDescLengthIsInvalid), draft.maxImageDescLength);
                AppHelper.showMessage(tips);
            }

            @Override
            public void onImageRemoved(String path) {
                // Inserted images are copies inside imageDir, so removing one from the editor
                // deletes its file.
                FileUtils.deleteFile(path);
            }
        });


        // A difference between the visible display frame's bottom and the decor view height is
        // taken as the soft keyboard being shown, and the close-keyboard button iv1 is then made
        // visible. For example, a decor 1920 pixels high with a frame bottom of 1100 shows it,
        // while equal values hide it; INVISIBLE keeps its space in the layout.
        findViewById(R.id.rootView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 获取可显示区域
                Rect r = new Rect();
                EditorRichTextAct.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = r.bottom;
                int fullHeight = EditorRichTextAct.this.getWindow().getDecorView().getHeight();

                ImageView view = (ImageView) findViewById(R.id.iv1);
                if((screenHeight - fullHeight) != 0)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
            }
        });


        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.iv1);
        imageView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.CloseInput");
                InputMethodManager imm = (InputMethodManager)EditorRichTextAct.this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard only when the input method reports itself active.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        imageView = (ImageView) findViewById(R.id.iv2);
        imageView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.TakePhoto");
                InputMethodManager imm = (InputMethodManager)EditorRichTextAct.this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // 准备临时空文件
                pendingImagePath = imageDir
                        + System.currentTimeMillis()
                        + ".jpg";
                Uri imageUri = AppHelper.getFileUri(new File(pendingImagePath), EditorRichTextAct.this);

                // 拍照
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 1 marks a camera capture, which onActivityResult inserts without
                // copying.
                startActivityForResult(getImageByCamera, 1);
            }
        });

        imageView = (ImageView) findViewById(R.id.iv3);
        imageView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.ChoosePhoto");
                InputMethodManager imm = (InputMethodManager)EditorRichTextAct.this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // 打开图片浏览器
                Intent getImage = new Intent(Intent.ACTION_PICK);
                getImage.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getImage.setType("image/*");
                // Request code 0 marks a gallery pick, which onActivityResult resolves and copies
                // into imageDir.
                startActivityForResult(getImage, 0);
            }
        });
    }

    /**
     * Converts the segments into one DivNode whose children follow segment order. Each text
     * segment becomes a TextNode of escaped paragraph markup. Each image becomes a full-width
     * ImageCaptionNode that carries only its file name and its description, or an empty caption.
     */
    private ArrayList<HtmlParser.Node> buildContentBlocks(){
        // 收集数据
        ArrayList<HtmlParser.Node> contentNodeList = new ArrayList<>();
        HtmlParser.DivNode contentNode = new HtmlParser.DivNode();
        contentNodeList.add(contentNode);
        contentNode.children = new ArrayList<>();
        ArrayList<RichTextEditor.Segment> segments =
                contentEditor.getSegments();

        for (RichTextEditor.Segment segment : segments){

            if(segment.text != null){
                // 转义一些特殊字符
                segment.text = segment.text.replaceAll("&","&amp;");
                segment.text = segment.text.replaceAll("<","&lt;");
                segment.text = segment.text.replaceAll(">","&gt;");
                segment.text = segment.text.replaceAll(" ","&nbsp;");

                // 构造段落
                StringBuilder sb = new StringBuilder();
                sb.append("<h8>");
                char[] chars = segment.text.toCharArray();
                // Each run of non-newline characters becomes one <p>...</p>. A newline right after
                // text only closes the paragraph; each further consecutive newline, or one at the
                // very start, adds <br />. For example, ab\n\ncd yields <h8><p>ab</p><br
                // /><p>cd</p></h8>, and \nx yields <h8><br /><p>x</p></h8>.
                for (int i = 0; i < chars.length; ++i) {
                    char c = chars[i];
                    if (c == '\n') {
                        if (i == 0 || chars[i - 1] == '\n') //认为<p/>换行的连续换行符合并
                            sb.append("<br />");
                    } else {
                        if (i == 0 || chars[i - 1] == '\n')
                            sb.append("<p>");

                        sb.append(c);
                        if (i + 1 >= chars.length || chars[i + 1] == '\n')
                            sb.append("</p>");
                    }
                }
                sb.append("</h8>");

                // 添加文本段落
                HtmlParser.TextNode textNode = new HtmlParser.TextNode();
                textNode.text = sb.toString();
                contentNode.children.add(textNode);

            }
            else if(segment.imagePath != null){
                // 获取图片文件名
                String imageName = new File(segment.imagePath).getName();
                String desc = segment.desc;
                if(desc == null)
                    desc = "";

                // 添加图片块
                HtmlParser.ImageCaptionNode imageCaptionNode = new HtmlParser.ImageCaptionNode();
                imageCaptionNode.caption = desc;
                imageCaptionNode.style = "display:block;width:100%;";
                imageCaptionNode.src = imageName;
                contentNode.children.add(imageCaptionNode);

            }
        }

        return contentNodeList;
    }

    /**
     * Returns full image paths in segment order; submitDraft sends them alongside the nodes, which
     * carry only file names.
     */
    private ArrayList<String> collectImagePaths(){
        // 收集数据
        ArrayList<String> images = new ArrayList<>();
        ArrayList<RichTextEditor.Segment> segments =
                contentEditor.getSegments();

        for (RichTextEditor.Segment segment : segments){
            if(segment.imagePath != null){
                images.add(segment.imagePath);
            }
        }

        return images;
    }

    /**
     * The activity sets RESULT_OK and finishes before the send starts; the outcome is reported only through the
     * callback, so the return value is always false. The draft is saved on the sending thread
     * before sending, so a failed send leaves it in the store. On success it is deleted.
     */
    protected boolean submitDraft(final ResultCallback callback) {
        setResult(RESULT_OK);
        finish();

        new NamedThread("senddata") {
            public void run() {
                super.run();

                // 收集各种数据
                saveDraft();
                try {
                    AppHelper.showMessage(R.string.editor_msg_richsending);
                    String title = titleEdit.getText().toString();
                    ArrayList<HtmlParser.Node> contentNodeList = buildContentBlocks();
                    ArrayList<String> images = collectImagePaths();

                    // Both send calls take this ParseResult, not the HTML document built for the
                    // preview.
                    HtmlParser.ParseResult parsed = HtmlParser.buildPreview(
                            contentNodeList, -1);

                    // 发送数据
                    try {
                        boolean succeeded;
                        if (draft.type == 1) {
                            int boardId = ((DraftStore.AsksDraft) draft).boardId;
                            int subId = ((DraftStore.AsksDraft) draft).subId;
                            int postType = ((DraftStore.AsksDraft) draft).postType;
                            ArrayList<Integer> tags = ((DraftStore.AsksDraft) draft).tags;
                            // An empty tag list is sent as null rather than an empty array; for
                            // example, tags [3, 7] become int[]{3, 7}.
                            int[] tagIds = null;
                            if (tags.size() > 0) {
                                tagIds = new int[tags.size()];
                                for (int i = 0; i < tags.size(); ++i)
                                    tagIds[i] = tags.get(i);
                            }

                            succeeded = ForumApi.sendPost(boardId, title, "", parsed, images, subId, postType, tagIds);

                            // A postType of 524289 selects the Asks messages, and any other value
                            // selects the post messages.
                            if (((DraftStore.AsksDraft) draft).postType == 524289) {
                                AppHelper.showMessage(succeeded
                                        ? R.string.editor_msg_richAsksSuccess
                                        : R.string.editor_msg_richAsksFailure);
                            } else {
                                AppHelper.showMessage(succeeded
                                        ? R.string.editor_msg_richPostSuccess
                                        : R.string.editor_msg_richPostFailure);
                            }

                            if(succeeded) {
                                DraftStore.delete(draft);
                                callback.onResult(true);
                            }

                        } else {
                            // For replies, the target id, sub id and mode come from AskDraft. The
                            // message choice tests the bit with value 2 in mode, so any mode with
                            // that bit set counts as an answer here.
                            int replyTo = ((DraftStore.AskDraft)draft).id;
                            int subId = ((DraftStore.AskDraft)draft).subId;
                            int replyType = ((DraftStore.AskDraft)draft).mode;

                            succeeded = ForumApi.sendReply(replyTo, subId, replyType, parsed, images);

                            if ((((DraftStore.AskDraft)draft).mode & 2) != 0) {
                                AppHelper.showMessage(succeeded
                                        ? R.string.editor_msg_richAnswerSuccess
                                        : R.string.editor_msg_richAnswerFailure);
                            } else {
                                AppHelper.showMessage(succeeded
                                        ? R.string.editor_msg_richReplySuccess
                                        : R.string.editor_msg_richReplyFailure);
                            }

                            if(succeeded) {
                                DraftStore.delete(draft);
                                callback.onResult(true);
                            }
                        }

                        // Only success returns here. A failed send, or an exception from either
                        // send call, falls through to callback.onResult(false) below, and the
                        // draft saved earlier stays in the store.
                        if (succeeded) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callback.onResult(false);
                }
                finally {
                    // Runs after success, failure or an exception alike and dismisses the loading
                    // dialog on the UI thread.
                    EditorRichTextAct.this.runOnUi(new AppConfig.UiTask() {
                        @Override
                        public void run() {
                            AppHelper.dismissLoadingDialog();
                        }
                    });
                }
            }
        }.start();

        return false;
    }

    /**
     * Cancelled or failed results are ignored. For a gallery pick (code 0), the chosen image is
     * located through MediaStore and copied into imageDir under a fresh timestamp name. For a
     * capture (code 1), the camera has already written pendingImagePath. In both cases the file at
     * pendingImagePath is then added to the editor.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent i) {
        if (resultCode != RESULT_OK) {
            return;
        }

        if(requestCode == 0){
            Uri uri = resolveImageUri(i);
            String[] proj = { MediaStore.Images.Media.DATA };

            @SuppressWarnings("deprecation")
            Cursor cursor = this.managedQuery(uri, proj, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            String path = cursor.getString(column_index);

            pendingImagePath = imageDir
                    + System.currentTimeMillis()
                    + ".jpg";
            // If the copy fails, the directory is recreated when it no longer exists, a message is
            // shown, and nothing is inserted.
            if(!FileUtils.copyFile(path, pendingImagePath)){
                // 失败了
                if (!FileUtils.exists(imageDir)) {
                    FileUtils.mkdirs(imageDir);
                }
                AppHelper.showMessage(R.string.editor_msg_richImageInsertFailure);
                return;
            }

        }
        contentEditor.addImage(pendingImagePath);
    }

    private Uri resolveImageUri(Intent data){
        Uri ret = null;
        Uri selectedImage = data.getData();
        String mimeType = data.getType();

        if (selectedImage.getScheme().equals("file")
                && mimeType.contains("image/")) {

            String selectedFilePath = selectedImage.getEncodedPath();
            if (selectedFilePath != null) {
                // Uri.decode turns escapes such as %20 back into characters so the path can match
                // the stored DATA value.
                String decodedPath = Uri.decode(selectedFilePath);
                ContentResolver cr = this.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(").append(MediaStore.Images.ImageColumns.DATA)
                        .append("=?").append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.ImageColumns._ID },
                        buff.toString(), new String[] { decodedPath }, null);
                int index = 0;
                int dataIdx = 0;
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    index = cur.getInt(index);
                    dataIdx = index;
                }
                cur.close();

                if(dataIdx != 0) {
                    ret = Uri.parse("content://media/external/images/media/"
                            + dataIdx);
                }
            }
        }

        if(ret == null){
            ret = data.getData();
        }

        return ret;
    }

    /**
     * Reports the outcome of submitDraft; it is invoked on the sending thread, not the UI thread.
     */
    protected interface ResultCallback {
        void onResult(boolean succeeded);
    }
}
