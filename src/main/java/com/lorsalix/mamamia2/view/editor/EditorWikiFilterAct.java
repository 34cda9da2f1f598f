/*
 * Lets the user choose which saved tracking tags filter the encyclopedia board, then saves that
 * choice. onCreate rebuilds the tag groups from the JSON stored under Logic.Encyclopedia.Filter,
 * with every saved tag selected. loadKeywords then merges in the user's current tag groups from
 * the server on the UI thread. Each tag tap, reset or select-all updates the shared state:
 * allGroups for display, selectedGroups and selectedIds for the choice. Each also re-posts
 * filterRunnable, which after 500 ms asks the server how many posts match and shows the count.
 * onCommit writes the selection back only when its id set differs from the one loaded at start.
 */
package com.lorsalix.mamamia2.view.editor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.FlowLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/********************************************************************************************************

Class:
    EditorWikiFilterAct

描述:
    百科帖子关键词筛选器页面 Activity

简介:
    列出用户设置的追踪标签，和论坛里的标签一样分组排列。用户可以选中或取消选中，点击【提交】
    筛选选中的帖子进入百科页面阅读新的筛选结果。

********************************************************************************************************/
public class EditorWikiFilterAct extends BaseActivity
{
/*****************************************************【构造】*****************************************************/

    public EditorWikiFilterAct()
    {
        super(EditorWikiFilterAct.class.getName());
    }

/*****************************************************【重写】*****************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_wiki_filter_act);

        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(ThemeUtils.getThemeDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolBar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.EditorWikiFilterAct.Back");
                onBackPressed();
            }
        });

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.editor_title_wikiFilter);

        adapter = new KeywordAdapter();
        listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // Rows do not take clicks as a whole (see isEnabled); selection happens on the tag views
        // each row builds, so the list needs no item listeners.
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);

        resetButton = (Button)findViewById(R.id.btn1);
        commitButton = (Button)findViewById(R.id.btn2);
        postNumberView = (TextView)findViewById(R.id.post_number);


        resetButton.setOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.EditorWikiFilterAct.Reset");
                // Reset clears the choice but keeps every group and tag on screen; the count is
                // queried again because the selection changed.
                selectedIds.clear();
                selectedGroups.clear();

                for(KeywordGroup grp : allGroups)
                    for(Keyword kw : grp.keywords)
                        kw.selected = false;
                adapter.notifyDataSetChanged();

                // Removing the pending run before posting makes rapid taps collapse into one
                // query, sent 500 ms after the last tap.
                handler.removeCallbacks(filterRunnable);
                handler.postDelayed(filterRunnable, 500L);
                // selectedIds was just cleared, so this puts the reset button in its off state.
                ThemeUtils.applyViewState(resetButton, selectedIds.size() != 0, false, false);
            }
        });

        // The saved filter is a JSON object whose keys are group names and whose values are arrays
        // of {id, name}; the default "{}" yields no groups.
        String kwsStr = Settings.getInstance().getString("Logic.Encyclopedia.Filter", "{}");
        try
        {
            // OrderedField keeps the keys in their stored order, so the groups appear in the order
            // they were saved.
            JSONObject kws = JSON.parseObject(kwsStr, Feature.OrderedField);
            Set<String> keys = kws.keySet();
            for(String key : keys)
            {
                JSONArray js = kws.getJSONArray(key);
                ArrayList<Keyword> keywords = new ArrayList<>();
                for(int i = 0; i < js.size(); i++)
                {
                    JSONObject item = js.getJSONObject(i);
                    Keyword k = new Keyword();
                    // getInteger returns an Integer; a missing id unboxes null into the int field
                    // and throws, which lands in the catch below.
                    k.id   = item.getInteger("id");
                    k.name = item.getString("name");
                    // Everything saved counts as chosen at start, so the first count reflects the
                    // current filter.
                    k.selected = true;
                    keywords.add(k);
                    // originalIds is the baseline onCommit compares against to decide whether
                    // anything changed.
                    originalIds.add(k.id);
                }

                KeywordGroup grp = new KeywordGroup();
                grp.name = key;
                grp.keywords.addAll(keywords);

                allGroups.add(grp);
                // selectedGroups starts as a copy of every saved group, since all saved tags begin
                // selected.
                selectedGroups.add(new KeywordGroup(grp));
            }
            selectedIds.addAll(originalIds);
            ThemeUtils.applyViewState(resetButton, selectedIds.size() != 0, false, false);
        }
        catch(Exception e)
        {
            // Any parse failure, such as a group value that is not an array, leaves the page
            // instead of showing a partial filter.
            AppHelper.showMessage(R.string.editor_msg_wikiFilterPreDataError);
            onBackPressed();
            return;
        }

        adapter.notifyDataSetChanged();
        // The screen first shows the saved tags, then loadKeywords adds the server's full tag
        // list; the first count query fires 500 ms after this.
        loadKeywords();
        handler.postDelayed(filterRunnable, 500L);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Toggles between selecting every tag and clearing every tag, based on allSelected before
        // the flip. Example: with allSelected false, every keyword becomes selected, every id goes
        // into selectedIds and each group is copied into selectedGroups; allSelected then turns
        // true, so the next call clears them all.
        selectedIds.clear();
        selectedGroups.clear();

        for(KeywordGroup grp : allGroups)
        {
            for(Keyword kw : grp.keywords)
            {
                if (allSelected)
                {
                    kw.selected = false;
                }
                else
                {
                    kw.selected = true;
                    selectedIds.add(kw.id);
                }
            }
            if (!allSelected)
                selectedGroups.add(new KeywordGroup(grp));
        }

        adapter.notifyDataSetChanged();
        allSelected = !allSelected;
        // Asks the framework to rebuild the options menu now that allSelected has flipped.
        invalidateOptionsMenu();
        handler.removeCallbacks(filterRunnable);
        handler.postDelayed(filterRunnable, 500L);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Drops a pending count query so it cannot run and touch the views after the page is left.
        handler.removeCallbacks(filterRunnable);
        super.onBackPressed();
    }

/*****************************************************【事件】*****************************************************/

    Runnable filterRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // One inner id list per chosen group, in selectedGroups order; for example, groups A
            // with ids 3 and 5 and B with id 9 give [[3,5],[9]].
            final ArrayList<ArrayList<Integer>> selected = new ArrayList<>();
            for(KeywordGroup grp : selectedGroups)
            {
                final ArrayList<Integer> raw = new ArrayList<>();
                for(Keyword kw : grp.keywords)
                    raw.add(kw.id);
                selected.add(raw);
            }

            // The commit button stays disabled and a loading timeout runs until the count request
            // finishes or throws.
            ThemeUtils.applyViewState(commitButton, false, false, false);
            ThemeUtils.scheduleTimeout(handler, loadingTimeout);
            postNumberView.setText(R.string.editor_widget_wikiFilterPostLoading);
            try
            {
                ForumApi.queryPostCount(ForumApi.getBoardId(AppConfig.BoardType.WIKI), null, selected, 131073, 7, new ForumApi.RequestCallback()
                {
                    // Set when any response is a handled success, so onFinish can tell a shown
                    // count apart from no answer.
                    boolean hasResults = false;

                    @Override
                    public boolean onResponse(ApiItem[] items, int index, ApiRecord record, final ForumApi.Result result, boolean fromCache)
                    {
                        if (ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code))
                        {
                            hasResults = true;
                            runOnUi(new AppConfig.UiTask()
                            {
                                @Override
                                public void run()
                                {
                                    // result.data is cast to int and placed into the count text's
                                    // format string.
                                    String str = String.format(getString(R.string.editor_widget_wikiFilterPostNumber), (int)result.data);
                                    postNumberView.setText(str);
                                }
                            });
                        }
                        return true;
                    }

                    @Override
                    public void onFinish(ApiItem[] items)
                    {
                        // Back on the UI thread this shows the empty text if no response
                        // succeeded, then re-enables the commit button and cancels the timeout.
                        runOnUi(new AppConfig.UiTask()
                        {
                            @Override
                            public void run()
                            {
                                if (!hasResults)
                                    postNumberView.setText(R.string.editor_widget_wikiFilterPostEmpty);
                                ThemeUtils.applyViewState(commitButton, true, false, false);
                                ThemeUtils.cancelTimeout(handler, loadingTimeout);
                            }
                        });
                    }
                });
            }
            catch (Exception e)
            {
                // If the call itself throws, the same cleanup as in onFinish runs here, so the
                // commit button does not stay disabled.
                AppHelper.handleException(e);
                ThemeUtils.applyViewState(commitButton, true, false, false);
                ThemeUtils.cancelTimeout(handler, loadingTimeout);
            }
        }
    };

/*****************************************************【方法】*****************************************************/

    private void loadKeywords()
    {
        // Fetches the user's tag list off the UI thread; the commit button is disabled from
        // onPreExecute until onPostExecute.
        new AsyncTask()
        {
            @Override
            protected void onPreExecute()
            {
                ThemeUtils.applyViewState(commitButton, false, false, false);
                ThemeUtils.scheduleTimeout(handler, loadingTimeout);
            }

            @Override
            protected Object doInBackground(Object[] objects)
            {
                final ForumApi.UserList userList = AppMain.getInstance().getUserList();
                if (userList == null)
                {
                    // Without a list only a message is shown; the saved groups stay as onCreate
                    // loaded them.
                    AppHelper.showMessage(R.string.editor_msg_wikiFilterLoadFailure);
                }
                else
                {
                    // The merge runs on the UI thread, where the list reads allGroups.
                    runOnUi(new AppConfig.UiTask()
                    {
                        @Override
                        public void run()
                        {
                            // This merges the server tag list into allGroups. Groups match by name, and
                            // keywords within a group match by name.
                            // allSelected is computed over every group. It becomes false as soon as a
                            // tag in any group has no saved match.
                            allSelected = true;
                            for (int i = 0; i < userList.boards.size(); i++)
                            {
                                ForumApi.TagGroup tg = userList.boards.get(i);

                                KeywordGroup grp = null;
                                for(KeywordGroup g : allGroups)
                                {
                                    if (TextUtils.equals(tg.name, g.name))
                                    {
                                        grp = g;
                                        break;
                                    }
                                }

                                ArrayList<Keyword> kw = new ArrayList<>();
                                for (ForumApi.Tag tag : tg.items)
                                {
                                    Keyword k = null;
                                    if (grp != null)
                                    {
                                        for (Keyword savedKeyword : grp.keywords)
                                        {
                                            // A saved keyword matched by name is reused, so the
                                            // same object, which selectedGroups also holds, stays
                                            // selected.
                                            if (savedKeyword.name.equals(tag.name))
                                            {
                                                k = savedKeyword;
                                                k.selected = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (k == null)
                                    {
                                        // A server tag with no saved match becomes a new keyword,
                                        // unselected by default.
                                        k = new Keyword();
                                        allSelected = false;
                                    }
                                    // Name and id come from the server for reused and new keywords
                                    // alike, so a reused keyword takes the server's id.
                                    k.name = tag.name;
                                    k.id = tag.id;

                                    kw.add(k);
                                }

                                KeywordGroup serverGroup = new KeywordGroup();
                                serverGroup.name = tg.name;
                                serverGroup.keywords.addAll(kw);

                                if (grp == null)
                                {
                                    // A group found only on the server is inserted at its server
                                    // index i, so new groups follow the server order among the
                                    // existing ones.
                                    allGroups.add(i, serverGroup);
                                }
                                else
                                {
                                    // An existing group's keywords are replaced by the server's
                                    // tags in server order; saved tags the server no longer lists
                                    // leave allGroups.
                                    grp.keywords.clear();
                                    grp.keywords.addAll(kw);
                                }
                            }
                            // The menu is rebuilt only when every server tag matched a saved one.
                            if (allSelected)
                                invalidateOptionsMenu();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                ThemeUtils.cancelTimeout(handler, loadingTimeout);
                // Re-enables the commit button that onPreExecute disabled.
                ThemeUtils.applyViewState(commitButton, true, false, false);
            }

        }.execute();
    }

    public void onCommit(View view)
    {
        boolean different = false;
        // Example: originalIds {3,5} and selectedIds {3,7} have equal size, but 7 is not in
        // originalIds, so the loop marks them different. Equal size plus full containment means
        // the two sets are equal, and nothing is saved.
        if (selectedIds.size() != originalIds.size())
        {
            different = true;
        }
        else
        {
            for(Integer id : selectedIds)
            {
                if (!originalIds.contains(id))
                {
                    different = true;
                    break;
                }
            }
        }

        if (different)
        {
            try
            {
                // new JSONObject(true) keeps insertion order, so groups are written in
                // selectedGroups order and read back in that order by onCreate.
                JSONObject json = new JSONObject(true);
                for(KeywordGroup grp : selectedGroups)
                {
                    JSONArray jArray = new JSONArray();
                    for(Keyword k : grp.keywords)
                    {
                        // Only still-selected keywords are written, and a group left with none is
                        // omitted, giving the same format that onCreate parses.
                        if (k.selected)
                        {
                            JSONObject jItem = new JSONObject(true);
                            jItem.put("id", k.id);
                            jItem.put("name", k.name);
                            jArray.add(jItem);
                        }
                    }
                    if (jArray.size() != 0)
                        json.put(grp.name, jArray);
                }
                Settings settings = Settings.getInstance();
                settings.putString("Logic.Encyclopedia.Filter", json.toString());
                // Every saved filter change also resets LastReadPostID to 0.
                settings.putInt("Logic.Encyclopedia.LastReadPostID", 0);
                // RESULT_OK tells the caller a new filter was saved; onBackPressed then cancels
                // any pending count query and closes the page.
                setResult(Activity.RESULT_OK);
                onBackPressed();
            }
            catch(Exception e)
            {
                AppHelper.handleException(e);
            }
        }
        else
        {
            // With an unchanged set nothing is written and the page stays open.
            AppHelper.showMessage(R.string.editor_msg_wikiFilterNoChange);
        }
    }

/*****************************************************【类】*****************************************************/

    /********************************************************************************************************

    Class:
        KeywordGroup

    描述:
        组定义

    ********************************************************************************************************/
    private class KeywordGroup
    {
        private String name;
        private ArrayList<Keyword> keywords = new ArrayList<>();

        public KeywordGroup()
        {
        }

        /**
         * Copies the list, not the keywords: both groups hold the same Keyword objects, so a
         * keyword's selected flag is shared between allGroups and selectedGroups.
         */
        public KeywordGroup(KeywordGroup g)
        {
            this.name = g.name;
            this.keywords.addAll(g.keywords);
        }

        @Override
        public boolean equals(Object o)
        {
            KeywordGroup grp = (KeywordGroup)o;
            // Groups are equal by name alone, and only when both names are non-null; the click
            // handler relies on this to find a tapped group's counterpart in selectedGroups and to
            // remove it.
            return name != null && grp.name != null && name.equals(grp.name);
        }
    }

    /********************************************************************************************************

    Class:
        Keyword

    描述:
        关键词定义

    ********************************************************************************************************/
    private class Keyword
    {
        /**
         * Keyword keeps default identity equality, so list removal in the click handler drops that
         * exact object.
         */
        private String name;
        private int id;
        /**
         * selected drives both the tag's style in getView and whether onCommit writes the tag.
         */
        private boolean selected;
    }

    /********************************************************************************************************

    Class:
        KeywordAdapter

    描述:
        显示数据的 Adapter

    ********************************************************************************************************/
    private class KeywordAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One row per group in allGroups, including groups with no selected tag.
            return allGroups.size();
        }

        @Override
        public Object getItem(int i)
        {
            return allGroups.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Rows never take clicks themselves; only the tag views inside them do.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            KeywordGroup grp = allGroups.get(position);
            View thisView = convertView;
            if (thisView == null)
            {
                // A recycled row is reused as is; its tags are rebuilt below.
                thisView = LayoutInflater.from(context).inflate(R.layout.editor_wiki_filter_item, null);
            }
            TextView categoryView = (TextView)thisView.findViewById(R.id.tv1);
            categoryView.setText(grp.name);

            FlowLayout flowLayout = (FlowLayout)thisView.findViewById(R.id.flowLayout);
            // The flow layout carries its group so a tag's click handler can recover it from the
            // parent view.
            flowLayout.setTag(grp);
            // A recycled row still holds the previous group's tags, so they are cleared before
            // adding this group's.
            flowLayout.removeAllViews();
            for (final Keyword keyword : grp.keywords)
            {
                final TextView tagTxt = new TextView(context);
                LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                tagLayoutParams.setMargins(ThemeUtils.dpToPx(context, 3), 0, ThemeUtils.dpToPx(context, 3), 0);
                tagTxt.setLayoutParams(tagLayoutParams);
                tagTxt.setTextSize(13);
                tagTxt.setPadding(ThemeUtils.dpToPx(context, 5), ThemeUtils.dpToPx(context, 0), ThemeUtils.dpToPx(context, 5), ThemeUtils.dpToPx(context, 1));
                tagTxt.setText(keyword.name);
                tagTxt.setTag(keyword);
                flowLayout.addView(tagTxt);

                if (keyword.selected)
                {
                    // The selected style is posted to the view's queue rather than applied at
                    // once.
                    tagTxt.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ThemeUtils.applyViewState(tagTxt, true, true, true);
                        }
                    });
                }
                else
                {
                    // An unselected tag gets the normal text color and no background, undoing any
                    // selected style left on the view.
                    tagTxt.setTextColor(ThemeUtils.getThemeColor(context, R.attr.cr_text_normal));
                    tagTxt.setBackgroundDrawable(null);
                }

                tagTxt.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().track("UI.Click.EditorWikiFilterAct.KeyWord");
                        // The group comes from the parent FlowLayout's tag and the keyword from
                        // the view's own tag.
                        KeywordGroup grp = (KeywordGroup)((View)v.getParent()).getTag();
                        Keyword k = (Keyword)v.getTag();
                        k.selected = !k.selected;

                        if (k.selected)
                        {
                            tagTxt.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ThemeUtils.applyViewState(tagTxt, true, true, true);
                                }
                            });
                        }
                        else
                        {
                            tagTxt.setTextColor(ThemeUtils.getThemeColor(context, R.attr.cr_text_normal));
                            v.setBackgroundDrawable(null);
                        }

                        // Mirrors the toggle into selectedGroups, matching groups by name.
                        // Example: selecting a tag in group A while selectedGroups has no A
                        // creates a new A holding just that tag; deselecting that tag later
                        // empties A, which is then removed.
                        KeywordGroup matchedGrp = null;
                        for(KeywordGroup g : selectedGroups)
                        {
                            if (g.equals(grp))
                            {
                                matchedGrp = g;
                                if (k.selected)
                                {
                                    matchedGrp.keywords.add(k);
                                    selectedIds.add(k.id);
                                }
                                else
                                {
                                    // remove(k) drops this exact Keyword object; remove(k.id)
                                    // boxes the int and drops that id from the set.
                                    matchedGrp.keywords.remove(k);
                                    selectedIds.remove(k.id);
                                }
                                break;
                            }
                        }
                        if (matchedGrp == null)
                        {
                            if (k.selected)
                            {
                                KeywordGroup newGrp = new KeywordGroup();
                                newGrp.keywords.add(k);
                                newGrp.name = grp.name;
                                selectedGroups.add(newGrp);
                                selectedIds.add(k.id);
                            }
                        }
                        else
                        {
                            if (matchedGrp.keywords.size() == 0)
                                selectedGroups.remove(matchedGrp);
                        }
                        // The reset button is active only while at least one id is selected.
                        ThemeUtils.applyViewState(resetButton, selectedIds.size() == 0 ? false : true, false, false);

                        handler.removeCallbacks(filterRunnable);
                        handler.postDelayed(filterRunnable, 500L);
                    }
                });
            }
            return thisView;
        }
    }

/*****************************************************【成员】*****************************************************/

    private KeywordAdapter adapter;
    private ListView listView;
    /**
     * Decides whether the select-all action clears or selects everything; loadKeywords recomputes
     * it after the merge.
     */
    private boolean allSelected = false;
    private TextView postNumberView;
    private Button resetButton;
    private Button commitButton;

    /**
     * Created with the activity, on the UI thread, and used for the delayed count query and the
     * loading timeouts.
     */
    private Handler handler = new Handler();

    /**
     * Every group shown in the list, with its selected and unselected tags.
     */
    private ArrayList<KeywordGroup> allGroups = new ArrayList<>();
    /**
     * The chosen tags per group, holding the same Keyword objects as allGroups; the count query
     * and onCommit read it.
     */
    private ArrayList<KeywordGroup> selectedGroups = new ArrayList<>();
    /**
     * Ids of the chosen tags, sorted and without duplicates; onCommit compares it with
     * originalIds.
     */
    private TreeSet<Integer> selectedIds = new TreeSet<>();
    /**
     * Ids loaded from settings in onCreate and not changed afterwards.
     */
    private TreeSet<Integer> originalIds = new TreeSet<>();
}
