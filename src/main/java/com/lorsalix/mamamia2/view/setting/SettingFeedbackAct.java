/*
 * Collects a short text from the user and submits it either as plain feedback or as a report or
 * error report about a post or reply. onCreate takes the feedback type, source type and target
 * object from AppHelper temporary values, then sets up the title, the hint, a weighted character
 * counter and clickable copy-to-clipboard contact lines. The send menu item also holds state: its
 * title changes to the applying text while a submission runs. sendFeedback either sends an HTTP
 * GET carrying an insert statement from buildFeedbackUrl, or calls ForumApi.reportUser, whose task
 * id is kept in pendingIds so onDestroy can cancel it; both paths end in notifyResult.
 */
package com.lorsalix.mamamia2.view.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.BaseActivity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SettingFeedbackAct extends BaseActivity {
    public SettingFeedbackAct() {
        super(SettingFeedbackAct.class.getName());
    }
    /**
     * Where the screen was opened from. POST and REPLY make onCreate read a target object under
     * DATA_KEY; any other value leaves both postData and replyData null.
     */
    public enum SourceType{
        INVILAD,
        POST,
        REPLY,
        NORMAL
    }
    /**
     * REPORT and ERROR pick their own title and hint, and go through ForumApi.reportUser. NORMAL
     * goes through the HTTP feedback thread. Any value other than NORMAL takes the report path,
     * and one that is neither REPORT nor ERROR sends report case -2.
     */
    public enum FeedbackType{
        INVILAD,
        NORMAL,
        REPORT,
        ERROR
    }
    /**
     * Keys under which the opener stores values before starting this activity; onCreate reads them
     * back through AppHelper.removeTempValue.
     */
    public static String DATA_KEY = "data";
    public static String SRC_TYPE_KEY = "srctype";
    public static String REPORT_TYPE_KEY = "reporttype";

    private MenuItem sendMenuItem;
    private ForumApi.PostInfo postData;
    private ForumApi.Reply replyData;
    private SourceType srcType;
    private FeedbackType feedbackType;
    private NamedThread feedbackThread;

    /**
     * Codes passed to ForumApi.reportUser: target type 1 for a post and 2 for a reply, and report
     * case 1 for a report and 2 for an error. sendFeedback uses -2 for anything left unset.
     */
    private final int postTypeValue = 1;
    private final int replyTypeValue = 2;
    private final int reportTypeValue = 1;
    private final int errorTypeValue = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_feedback_act);
        String title;
        String hint;
        // 根据不同的入口，填充不同的文本
        // 来源为首页设置
        // 来源为举报wiget
        // 来源为错误wiget
        feedbackType = (FeedbackType)AppHelper.removeTempValue(REPORT_TYPE_KEY);
        // Switching on a null enum throws NullPointerException, so a FeedbackType must be stored
        // under REPORT_TYPE_KEY before launch.
        switch (feedbackType) {
            case REPORT:
                title = getString(R.string.detail_widget_report);
                hint = getString(R.string.write_feedback_report);
                break;
            case ERROR:
                title = getString(R.string.detail_widget_error);
                hint = getString(R.string.write_feedback_error);
                break;
            default:
                title = getString(R.string.feedback);
                hint = getString(R.string.feedback_edit_notice);
                break;
        }

        // 根据来源埋点信息，不同的数据
        srcType = (SourceType)AppHelper.removeTempValue(SRC_TYPE_KEY);
        // A SourceType must be stored under SRC_TYPE_KEY for the same reason. For POST or REPLY
        // the value under DATA_KEY must be a PostInfo or a Reply respectively, or the cast fails.
        switch (srcType) {
            case POST:
                postData = (ForumApi.PostInfo)AppHelper.removeTempValue(DATA_KEY);
                break;
            case REPLY:
                replyData = (ForumApi.Reply) AppHelper.removeTempValue(DATA_KEY);
                break;
            default:
                break;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingFeedbackAct.Back");
                onBackPressed();
            }
        });

        TextView titleView = (TextView)findViewById(R.id.title);
        titleView.setText(title);

        // The counter shows weighted length in halves against the filter's limit of 120 units, so
        // its maximum reads 60.
        final TextView notice = (TextView)findViewById(R.id.notice);
        notice.setText("0/60");
        final EditText editText = (EditText)findViewById(R.id.editText);
        editText.setHint(hint);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = editText.getText().toString();
                // Rounds half-units up. For example, "中国a" weighs 2+2+1 = 5, and (5+1)/2 = 3 gives
                // "3/60".
                notice.setText((textLength(input) + 1) / 2 + "/60");
                // sendMenuItem is assigned in onCreateOptionsMenu. The colour is only a visual
                // cue; the empty check in onOptionsItemSelected is what actually blocks sending.
                if (s.length() == 0) {
                    sendMenuItem.setTitle(ThemeUtils.getColoredText(context, R.string.cmn_menu_send, R.attr.cr_text_light));
                } else {
                    sendMenuItem.setTitle(ThemeUtils.getColoredText(context, R.string.cmn_menu_send, R.attr.cr_foreground));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 120 units allow 120 ASCII characters or 60 non-ASCII ones.
        editText.setFilters(new InputFilter[] {new LengthLimitFilter(120)});

        TextView qqView = (TextView)findViewById(R.id.qq);
        String copyNotice = getResources().getString(R.string.feedback_contact_click_to_copy);
        String qqGroup = getResources().getString(R.string.feedback_app_qq_group);
        // The line reads prefix, group, then the copy notice; only the notice part is made
        // clickable below.
        String qqContact = getResources().getString(R.string.feedback_contact_qqgroup_prefix) + " "  +
                qqGroup + "  " + copyNotice;
        SpannableString qq = new SpannableString(qqContact);
        ClickableSpan qqClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SettingFeedbackAct.this,
                        getResources().getString(R.string.feedback_contact_copied),
                        Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the group string goes to the clipboard, not the whole line.
                cmb.setPrimaryClip(ClipData.newPlainText("contact", qqGroup));
            }
        };

        // Both indexes are the notice's first position, so the span runs from there to the end of
        // the notice text.
        int start = qqContact.indexOf(copyNotice);
        int end = qqContact.indexOf(copyNotice);
        qq.setSpan(qqClick, start, end + copyNotice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        qqView.setText(qq);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        qqView.setMovementMethod(LinkMovementMethod.getInstance());

        // Same layout and copy behaviour as the group line, with the email address as the copied
        // text.
        TextView emailView = (TextView)findViewById(R.id.email);
        String emailCopyNotice = getResources().getString(R.string.feedback_contact_click_to_copy);
        String emailAddr = getResources().getString(R.string.feedback_app_email);
        String emailContact = getResources().getString(R.string.feedback_contact_email_prefix) + " " +
                emailAddr + "  " + emailCopyNotice;
        SpannableString email = new SpannableString(emailContact);
        ClickableSpan emailClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SettingFeedbackAct.this,
                        getResources().getString(R.string.feedback_contact_copied),
                        Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("contact", emailAddr));
            }
        };

        int emailStart = emailContact.indexOf(emailCopyNotice);
        int emailEnd = emailContact.indexOf(emailCopyNotice);
        email.setSpan(emailClick, emailStart, emailEnd + emailCopyNotice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailView.setText(email);
        emailView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_1, menu);
        // Kept so the text watcher and notifyResult can retitle the send item; it stays null until
        // the menu is created.
        sendMenuItem = menu.findItem(R.id.menuItem1);
        sendMenuItem.setTitle(ThemeUtils.getColoredText(context, R.string.cmn_menu_send, R.attr.cr_text_light));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItem1) {
            Analytics.getInstance().onEvent("UI.Click.SettingFeedbackAct.Commit");
            // This title means a submission is already in flight, so the tap is ignored.
            // notifyResult(false) restores the send title so the user can retry.
            if (item.getTitle().toString().equals(getString(R.string.feedback_applying))) {
                return true;
            }
            // 点击发送
            EditText editText = (EditText)findViewById(R.id.editText);
            if (editText.length() == 0) {
                AppHelper.showMessage(R.string.input_empty);
                return true;
            } else {
                String feedback = editText.getText().toString();
                if (srcType == SourceType.POST && postData != null) {
                    // Only post-sourced feedback gets the post id appended to the text.
                    feedback += " postid is " + postData.post.id;
                }
                sendFeedback(feedback);
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // Sets the in-flight marker that the title check above looks for.
                item.setTitle(getResources().getString(R.string.feedback_applying));
            }
        }

        // Other items, and the send item once handled, still go to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the text on one of two paths chosen by feedbackType. The NORMAL path returns early
     * after starting its thread. Every outcome that is reported goes through notifyResult.
     */
    private void sendFeedback(final String feedback) {
        // Interrupts and joins any earlier feedback thread so at most one runs at a time. The join
        // blocks the calling UI thread until that thread ends.
        if (feedbackThread != null) {
            feedbackThread.interrupt();
            try {
                feedbackThread.join();
                feedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (feedbackType == FeedbackType.NORMAL) {
            feedbackThread = new NamedThread("SettingFeedbackAct.Feedback") {
                @Override
                public void run() {
                    super.run();
                    HttpURLConnection conn = null;
                    DataInputStream instream = null;
                    try {
                        String urlStr = buildFeedbackUrl(feedback, "Feedback");
                        // The URL string passes through HttpClient.applyHost before the connection
                        // is opened.
                        conn = (HttpURLConnection)new URL(com.lorsalix.mamamia2.core.net.HttpClient.applyHost(urlStr)).openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(20 * 1000);
                        conn.setUseCaches(false);
                        conn.connect();
                        instream = new DataInputStream(conn.getInputStream());
                        BufferedReader bufReader = new BufferedReader(new InputStreamReader(instream));

                        // The body lines are joined without separators; only whether the result is
                        // empty matters.
                        String result = "";
                        for (String temp; (temp = bufReader.readLine()) != null; ) {
                            result += temp;
                        }

                        // A non-empty body counts as success. An empty body shows nothing and
                        // leaves the title unchanged.
                        if (!TextUtils.isEmpty(result)) {
                            class NotifySuccess extends AppConfig.UiTask {
                                @Override
                                public void run() {
                                    notifyResult(true);
                                }
                            }
                            // Here notifyResult(true) runs on the UI thread.
                            SettingFeedbackAct.this.runOnUi(new NotifySuccess());

                            try {
                                sleep(800);
                            } catch (Exception e) {
                            }

                            SettingFeedbackAct.this.runOnUi(new AppConfig.UiTask() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    } catch(Exception e) {
                        // Any failure, including an interrupt from a later sendFeedback or from
                        // onDestroy, reports failure from this worker thread. notifyResult posts
                        // its own UI work.
                        notifyResult(false);
                    }  finally {
                        // The stream is closed before disconnecting; an IOException from closing
                        // is only logged.
                        try {
                            if (instream != null) {
                                instream.close();
                            }

                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            feedbackThread.start();
            // Plain feedback goes to the feedback table only; reports and error reports go below.
            return;
        }

        // -2 marks an unset value. Sources other than POST and REPLY send a target id and type of
        // -2.
        int targetId = -2;
        int targetType = -2;
        int reportCaseType = -2;
        if (srcType == SourceType.POST) {
            // postData must be present here, since it was read in onCreate for a POST source.
            targetId = postData.post.id;
            targetType = postTypeValue;
        }
        if (srcType == SourceType.REPLY) {
            targetId = replyData.id;
            targetType = replyTypeValue;
        }
        if (feedbackType == FeedbackType.REPORT) {
            reportCaseType = reportTypeValue;
        } else if (feedbackType == FeedbackType.ERROR){
            reportCaseType = errorTypeValue;
        }
        try {
            // A holder is needed because the callback can only capture effectively final
            // variables, and the id is known only after reportUser returns.
            final AtomicLong taskId = new AtomicLong(0);
            long newTaskId = ForumApi.reportUser(
                    targetId,
                    targetType,
                    reportCaseType,
                    feedback,
                    new ForumApi.RequestCallback() {
                        // Set in onResponse and read in onFinish to decide which result to show.
                        boolean succeed = false;

                        @Override
                        public boolean onResponse(ApiItem[] items, int itemIndex,
                                                  ApiRecord record, ForumApi.Result result,
                                                  boolean fromCache) {
                            if (ForumApi.isSuccess(record) &&
                                    ForumApi.isHandledCode(result.code)) {
                                succeed = true;
                            }
                            return false;
                        }

                        @Override
                        public void onFinish(ApiItem[] items) {
                            super.onFinish(items);
                            // The id leaves pendingIds before the result is shown, so onDestroy
                            // will not cancel a finished task.
                            AppHelper.removeLockedId(taskId.get(), submitLock, pendingIds);
                            notifyResult(succeed);
                        }
                    }
            );
            taskId.set(newTaskId);
            // Registered under submitLock so onDestroy can cancel a request that is still pending.
            AppHelper.addLockedId(newTaskId, submitLock, pendingIds);
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(false);
        }
    }

    /**
     * On success, shows the done title and a toast, waits 800 ms, then finishes the activity. On
     * failure, restores the light send title and shows a network error. UI changes are posted
     * through runOnUi, because callers may be on a worker thread.
     */
    private void notifyResult(boolean result) {
        if (result) {
            runOnUi(new AppConfig.UiTask() {
                @Override
                public void run() {
                    sendMenuItem.setTitle(getResources().getString(R.string.feedback_done));
                    AppHelper.showMessage(getString(R.string.toast_feedback_commit));
                }
            });
            try {
                // Blocks whichever thread called notifyResult, whether the UI thread or a worker
                // thread.
                NamedThread.sleep(800);
            } catch (Exception e) {
            }
            runOnUi(new AppConfig.UiTask() {
                @Override
                public void run() {
                    SettingFeedbackAct.this.finish();
                }
            });
        } else {
            runOnUi(new AppConfig.UiTask() {
                @Override
                public void run() {
                    sendMenuItem.setTitle(ThemeUtils.getColoredText(context, R.string.cmn_menu_send, R.attr.cr_text_light));
                    AppHelper.showMessage(R.string.feedback_internet_exception);
                }
            });
        }
    }

    /** 并发相关 */
    protected ReentrantLock submitLock = new ReentrantLock();
    /**
     * Ids of report requests in flight. Reads and writes go through AppHelper with submitLock.
     */
    protected TreeSet<Long> pendingIds = new TreeSet<Long>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The feedback thread is interrupted but not joined.
        if (feedbackThread != null) {
            feedbackThread.interrupt();
        }
        // Cancels a snapshot of the pending ids taken under the lock.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(submitLock, pendingIds));
    }

    /**
     * Builds an eight-column insert statement: app label, version, timestamp, device model, OS
     * release, opercode, a fixed caption and the text. The statement is then URL-encoded into the
     * sql parameter.
     */
    public static String buildFeedbackUrl(final String feedback, final String opercode) {
        // Quotes are doubled so the text stays inside its SQL string literal
        String safeFeedback = feedback == null ? null : feedback.replace("'", "''");

        // With input it's, the content value becomes 'it''s' inside the statement. A null feedback
        // is formatted as the text null.
        String sql = String.format("INSERT INTO feedback(app, ver, commit_time, machine, osver, type, caption, content) " +
                        "VALUES ('%1$s', '%2$s', '%3$s', '%4$s', '%5$s', '%6$s', '%7$s', '%8$s')",
                "妈妈咪呀_Android",
                AppHelper.getAppVersionName(AppMain.getInstance()),
                AppHelper.currentTimestamp(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                opercode,
                "no special",
                safeFeedback);

        // The encoded statement is appended as the sql query parameter, with an HTML result format
        // requested.
        String url = "http://203.0.113.10:48011/dbgatequery?db=feedback&resultfmt=html&sql=" +
                urlEncode(sql, "utf-8");

        return url;
    }

    /**
     * Starts from URLEncoder's form encoding and converts it to percent style; null gives an empty
     * string. For example, "a b/c*" becomes "a+b%2Fc*" and then "a%20b/c%2A". A literal plus is
     * already %2B, so replacing + affects only spaces.
     */
    public static String urlEncode(String value, String encoding) {
        try {
            String encoded = value == null ? "" : URLEncoder.encode(value, encoding);
            return encoded.replace(" ", "%20")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~")
                    .replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is rethrown as an unchecked exception.
            throw new IllegalArgumentException("Failed to encode the URI.", e);
        }
    }

    // 输入框文本应该分两种形式：中文(双字节)和英文(单字节)。举例：“中国”的实际长度应该为四
    private int textLength(String str) {
        // Counts UTF-16 units, so a surrogate pair weighs 4. For example, "ab中" gives 1+1+2 = 4.
        int length = 0;
        for(int i = 0; i < str.length(); ++i)
        {
            // ASCLL码是0-127
            if(str.charAt(i) < 128) {
                length++;
            } else {
                length += 2;
            }
        }
        return length;
    }

    /**
     * Limits the field to width weighted units: 1 per char below 128, 2 otherwise.
     */
    private static class LengthLimitFilter implements InputFilter
    {
        private int width;

        public LengthLimitFilter(int width)
        {
            this.width = width;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            int destLength = 0;
            int i;
            // Weighs the text that stays in the field, skipping [dstart, dend), and stops once the
            // total passes width.
            for(i = 0; destLength <= width && i < dest.length();) {
                // The range being replaced does not stay in the field
                if (i >= dstart && i < dend) {
                    i++;
                } else if (dest.charAt(i) < 128) {
                    i++;
                    destLength++;
                } else {
                    i++;
                    destLength += 2;
                }
            }
            if(destLength > width)
            {
                return dest.subSequence(0, i - 1);
            }
            // The source is counted on top of the text already in the field
            int j;
            // Adds the source's weight one character at a time until the total passes width.
            for(j = 0; destLength <= width && j < source.length();) {
                if (source.charAt(j) < 128) {
                    j++;
                    destLength++;
                } else {
                    j++;
                    destLength += 2;
                }
            }

            if(destLength > width) {
                // Drops the character that pushed the total over. With width 120 and 119 units
                // already in the field, "ab" is cut to "a" and "中" to "".
                return source.subSequence(0, j - 1);
            }

            // The whole counted source fits within width.
            return source.subSequence(0, j);
        }
    }
}
