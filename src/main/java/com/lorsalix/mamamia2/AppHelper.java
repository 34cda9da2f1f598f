/*
 * Static helpers shared across the app: user profile and session fields persisted in Settings, an
 * in-memory board cache, a static map that hands objects to the next screen, time formatting,
 * picture resizing and file utilities, plus several dialogs and navigation shortcuts. Profile
 * getters and setters read and write named Settings keys, and clearSession resets the token and
 * profile fields. A screen is opened by first storing its payload with putTempValue under a key
 * the target activity defines, then starting it. showReplyDialog checks the token, builds a parse
 * tree and posts it through ForumApi. buildPictureInfo derives thumb, half-HD and HD copies
 * through compressToFile and copyFile.
 */
package com.lorsalix.mamamia2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.view.ActivityStack;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.view.WelcomeAct;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailForumAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;
import com.lorsalix.mamamia2.view.profile.ProfileFollowAct;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.view.setting.SettingFeedbackAct;
import com.lorsalix.mamamia2.view.setting.account.AccSignInAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper
{
	/**
	 * Objects handed from one screen to the next, keyed by constants the target activity defines.
	 * An entry stays until removeTempValue takes it out, and a later put under the same key
	 * replaces it. No lock guards this map.
	 */
	public static TreeMap<String, Object> tempValues = new TreeMap<>();

	public static boolean isEmpty(String str){
		return str == null || str.isEmpty();
	}

	/**
	 * Two nulls count as equal, one null against a non-null is unequal, and otherwise
	 * String.equals decides.
	 */
	public static boolean equalsNullSafe(String s1, String s2){

		boolean e = false;
		if(s1 == null && s2 == null){
			e = true;
		}
		else if(s1 == null && s2 != null) {
			e = false;
		}
		else if(s1 != null && s2 == null){
			e = false;
		}
		else
			e = s1.equals(s2);

		return e;

	}

	private static final String[] zeroPadding = new String[]{"", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000"};
	/**
	 * Orders non-null strings naturally and puts nulls after them, so b, null, a sorts to a, b,
	 * null; two nulls compare as 0.
	 */
	public static Comparator<String> nullSafeOrder = new Comparator<String>()
											{
												public int compare(String lhs, String rhs)
												{
													return compareNullSafe(lhs, rhs);
												}

												public int compareNullSafe(String a, String b)
												{
													if ((a == null) && (b != null))
													{
														return 1;
													}
													if ((a != null) && (b == null)) {
														return -1;
													}
													if ((a == null) && (b == null)) {
														return 0;
													}
													return a.compareTo(b);
												}
											};

	////////////////////////////////////////////////////////////////////////////////
	//
	// User Info
	//
	////////////////////////////////////////////////////////////////////////////////
	public static void saveUserProfile(ForumApi.UserInfo user, boolean attention)  {

		setUserId( user.userId           );
		setUsername( user.name );
		setUserIcon( user.icon );
		setBirthday(user.birthday);
		setSex(user.sex);
		setBabyName(user.babyName);
		setBabyBirthday(user.babyBirthday);
		setBabySex(user.babySex);

		// The counts are written only when attention is true, so other callers leave the stored
		// counts as they were.
		if(attention){
			setAttentionCount(user.postCount);
			setFollowerCount(user.fansCount);
		}
	}

	/**
	 * Rebuilds a UserInfo from the stored keys, or returns null when no token is stored. Fields
	 * never saved come back as the getters' defaults, such as -2 for the id and male for both sex
	 * fields.
	 */
	public static ForumApi.UserInfo loadUserProfile(){

		if (!isLoggedIn())
			return null;

		ForumApi.UserInfo ret = new ForumApi.UserInfo();

		ret.userId = getUserId();
		ret.name = getUsername();
		ret.icon = getUserIcon();
		ret.birthday = getBirthday();
		ret.sex = getSex();
		ret.babyName = getBabyName();
		ret.babyBirthday = getBabyBirthday();
		ret.babySex = getBabySex();
		// The attention count goes back into postCount and the follower count into fansCount,
		// mirroring how saveUserProfile stores them.
		ret.postCount = getAttentionCount();
		ret.fansCount = getFollowerCount();

		return ret;
	}

	public static void setUsername(String username){
		Settings.getInstance().put("username", username);
	}

	public static String getUsername(){
		return Settings.getInstance().get("username", null);
	}

	/**
	 * A null icon stores null under usericon; otherwise the HD and thumb names go into a JSON
	 * object under iconHD and iconThum, the same names getUserIcon reads.
	 */
	public static void setUserIcon(ForumApi.PicInfo icon){

		if(icon == null){
			Settings.getInstance().put("usericon", null);
		}else{
			JSONObject json = new JSONObject(true);
			json.put("iconHD", icon.getHd());
			json.put("iconThum", icon.getThumb());
			Settings.getInstance().put("usericon", json.toString());
		}
	}

	/**
	 * Never returns null: with nothing stored it returns an empty PicInfo, otherwise one filled
	 * from the stored JSON.
	 */
	public static ForumApi.PicInfo getUserIcon(){
		String json = Settings.getInstance().get("usericon", null);

		ForumApi.PicInfo icon = null;
		if(json == null){
			icon  = new ForumApi.PicInfo();
		}else{
			JSONObject jsonObject = JSONObject.parseObject(json);
			icon  = new ForumApi.PicInfo();
			icon.setThumb(jsonObject.getString("iconThum"));
			icon.setHd(jsonObject.getString("iconHD"));
		}

		return icon;

	}

	public static void setBabyName(String babyName){
		Settings.getInstance().put("babyname", babyName);
	}

	public static String getBabyName(){
		return Settings.getInstance().get("babyname", null);
	}

	/**
	 * The key is spelled brithday, as babyBrithday is below; stored values can be read back only
	 * under these exact spellings.
	 */
	public static void setBirthday(String birthday){
		Settings.getInstance().put("brithday", birthday);
	}

	public static String getBirthday(){
		return Settings.getInstance().get("brithday", null);
	}

	public static void setSex(String sex){
		Settings.getInstance().put("sex", sex);
	}

	public static String getSex(){
		return Settings.getInstance().get("sex","male");
	}

	public static void setBabyBirthday(String babyBirthday){
		Settings.getInstance().put("babyBrithday", babyBirthday);
	}

	public static String getBabyBirthday(){
		return Settings.getInstance().get("babyBrithday", null);
	}

	public static void setBabySex(String babySex){
		Settings.getInstance().put("babySex", babySex);
	}

	public static String getBabySex(){
		return Settings.getInstance().get("babySex","male");
	}

	public static void setAttentionCount(int count){
		Settings.getInstance().put("attentioncount", count);
	}

	public static void setFollowerCount(int count){
		Settings.getInstance().put("followercount", count);
	}

	public static int getAttentionCount(){
		return Settings.getInstance().get("attentioncount", 0);
	}

	public static int getFollowerCount(){
		return Settings.getInstance().get("followercount", 0);
	}

	public static void setToken(String token){
		Settings.getInstance().put("token", token);
	}

	public static String getToken(){
		return Settings.getInstance().get("token", null);
	}

	public static void setUserId(int userId){
		Settings.getInstance().put("userid", userId);
	}

	public static int getUserId(){

		// -2 marks that no user is signed in; clearSession writes the same value back.
		final int NO_USER = -2;

		return Settings.getInstance().get("userid", NO_USER);
	}

	public static void setAccount(String account){
		Settings.getInstance().put("account", account);
	}

	public static String getAccount(){
		return Settings.getInstance().get("account", "");
	}

	/**
	 * Each board type writes to its own key; a type not listed in the switch stores nothing.
	 */
	public static void setSortOrder(AppConfig.BoardType boardType, String order){

		switch (boardType){
			case HEADLINE:
				Settings.getInstance().put("headline_sort", order);
				break;
			case NEWS:
				Settings.getInstance().put("infomation_sort", order);
				break;
			case WIKI:
				Settings.getInstance().put("encyclopedia_sort", order);
				break;
			case FORUM:
				Settings.getInstance().put("forum_sort", order);
				break;
			case ASKS:
				Settings.getInstance().put("qa_sort", order);
				break;
		}
	}

	/**
	 * Reads the stored comma-separated list for the board, falling back to a one-number default,
	 * so a fresh install gives int[]{12} for HEADLINE. A type not in the switch leaves jsonStr
	 * null, and the result is null.
	 */
	public static int[] getSortOrder(AppConfig.BoardType boardType){

		String jsonStr = null;
		switch (boardType){
			case HEADLINE:
				jsonStr = Settings.getInstance().get("headline_sort", "12");
				break;
			case NEWS:
				jsonStr = Settings.getInstance().get("infomation_sort", "13");
				break;
			case WIKI:
				jsonStr = Settings.getInstance().get("encyclopedia_sort", "14");
				break;
			case FORUM:
				jsonStr = Settings.getInstance().get("forum_sort", "16");
				break;
			case ASKS:
				jsonStr = Settings.getInstance().get("qa_sort", "16");
				break;
		}

		return parseIntList(jsonStr);
	}

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Cached Item
    //
    ////////////////////////////////////////////////////////////////////////////////
    private static TreeMap<Integer, ForumApi.BoardInfo> itemsById = new TreeMap<>();
    /**
     * Second index over the same BoardInfo objects as itemsById, keyed by uuid; cacheItems fills
     * both maps together.
     */
    private static TreeMap<String, ForumApi.BoardInfo> itemsByKey = new TreeMap<>();
    /**
     * Reentrant, so cacheItems can recurse into children while it already holds the lock.
     */
    private static ReentrantLock cacheLock = new ReentrantLock();
    public  static boolean hasCachedItems()
    {
        return (null != itemsById && 0 != itemsById.size());
    }
    /**
     * Adds each board and, recursively, its children to both maps; an id or uuid seen again
     * replaces the earlier entry.
     */
    public static void cacheItems(ArrayList<ForumApi.BoardInfo> boards)
    {
        try
        {
            cacheLock.lock();
            for (ForumApi.BoardInfo e : boards)
            {
                itemsById.put(e.id, e);
                itemsByKey.put(e.uuid, e);
                cacheItems(e.children);
            }
        }
        finally
        {
            cacheLock.unlock();
        }
    }

    public static ForumApi.BoardInfo findItemByKey(String cacheString){
        try{
            cacheLock.lock();

            return itemsByKey.get(cacheString);
        }finally {
            cacheLock.unlock();
        }
    }

    public static ForumApi.BoardInfo findItemById(int Id){

        try{
            cacheLock.lock();


            return itemsById.get(Id);

        }finally {
            cacheLock.unlock();
        }
    }


	/**
	 * Splits on commas and parses each piece, so 12,16 becomes {12, 16}. Null or empty input
	 * returns null, and a piece that is not a plain integer, including one with spaces, throws
	 * NumberFormatException.
	 */
	public static int[] parseIntList(String jsonStr){

		if(TextUtils.isEmpty(jsonStr)){
			return null;
		}

		String[] infos = jsonStr.split(",");
		int[] ids = new int[infos.length];

		for(int i = 0; i < ids.length; i++){
			ids[i] = Integer.valueOf(infos[i]);
		}

		return ids;

	}




	/**
	 * Drops clicks that arrive within intervalMs of the last accepted one; the first click passes
	 * because lastClickTime starts at 0.
	 */
	public abstract static class ThrottledDialogClickListener implements DialogInterface.OnClickListener{

		long intervalMs = 1000;
		long lastClickTime = 0;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Strict >: with the 1000 ms default, a click exactly 1000 ms after the last accepted
			// one is dropped and one at 1001 ms passes. Rejected clicks do not move lastClickTime.
			if(System.currentTimeMillis() - lastClickTime  > intervalMs) {
				lastClickTime = System.currentTimeMillis();
				onThrottledClick(dialog, which);
			}
		}

		public abstract void onThrottledClick(DialogInterface dialog, int which);

	}

	/**
	 * The same throttle for views; the dialog buttons in this class use it, so a quick double tap
	 * runs the handler once.
	 */
	public abstract static class ThrottledViewClickListener implements View.OnClickListener{

		long intervalMs = 1000;
		long lastClickTime = 0;

        public ThrottledViewClickListener() {

        }

        public ThrottledViewClickListener(long intervalMs) {
            this.intervalMs = intervalMs;
        }

		@Override
		public void onClick(View v) {
			if(System.currentTimeMillis() - lastClickTime  > intervalMs) {
				lastClickTime = System.currentTimeMillis();
				onThrottledClick(v);
			}
		}



		public abstract void onThrottledClick(View v);


	}

    public static void clearCachesAndRefresh(){
        ActivityStack.clear();
        com.a.a.b.c(AppMain.getContext());

    }

    public static String currentTimestamp(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

	public static String formatTime(long timeStamp, String timeFormat){
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.ENGLISH);
		// A timestamp of -2 stands for the current time; any other value is read as epoch
		// milliseconds.
		Date date = timeStamp == -2 ? new Date() : new Date(timeStamp);
		return sdf.format(date);
	}

    /**
     * Parses in the device's default time zone and locale; a string that does not match throws
     * ParseException.
     */
    public static long parseTimestamp(String value, String timeFormat) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        return sdf.parse(value).getTime();
    }

	/**
	 * Parses the decimal digits of value with timeFormat in the GMT+8 time zone.
	 * @throws ParseException
     */
    public static long parseTimeGmt8(long value, String timeFormat) throws ParseException {

		SimpleDateFormat sdfGmt8 = new SimpleDateFormat(timeFormat);
		// With the zone fixed, the same digits give the same epoch milliseconds whatever the
		// device setting.
		sdfGmt8.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // The long becomes its decimal digits, so the pattern must match them as written, such as
        // a 14-digit value read with yyyyMMddHHmmss. A long cannot keep leading zeros.
        return sdfGmt8.parse(String.valueOf(value)).getTime();
    }

    /**
     * Parses value as GMT+8 digits, then formats that instant with targetFormat in the device's
     * zone; any failure gives an empty string.
     */
    public static String reformatTime(long value, String sourceParseFormat, String targetFormat){

        try {

            return formatTime(parseTimeGmt8(value, sourceParseFormat), targetFormat);
        }
		catch (Exception ignore){}

        return "";
    }

    public static String relativeTimeFromPattern(long value, String sourceParseFormat){

        long timeStamp = 0;

        try {
            // On a parse failure timeStamp stays 0, so the difference spans the whole time since
            // the epoch and the previous-year format is applied to the epoch start.
            timeStamp = parseTimeGmt8(value, sourceParseFormat);
        } catch (ParseException ignore) {}

        return formatRelativeTime(timeStamp);
    }

    /**
     * Picks a phrase by how long ago timestamp was and fills in the count. A difference of
     * 7,200,000 ms is above 3,540,000 but not above 81,420,000, so it takes the hour branch with
     * floor(7,200,000 / 3,540,000) = 2. A future timestamp gives a negative difference and lands
     * on just now. Any exception, such as an unusable format string, returns an empty string.
     */
    public static String formatRelativeTime(long timestamp)
    {
        String ret = "";
        try{
            double dif = System.currentTimeMillis() - timestamp;
            // One unit is 59L * 60 * 1000 = 3,540,000 ms. The day step is that times 23 =
            // 81,420,000 ms, the "this year" step is times 6 more = 488,520,000 ms, and the
            // "previous year" step is 365 days = 31,536,000,000 ms. Every test uses strict >, so
            // a difference exactly on a step falls into the finer branch below it.
            if (dif > 365L * 24 * 3600 * 1000)
            {
                String dateFormat = ThemeUtils.getString(AppMain.getContext(), R.string.cmn_time_prevYear);
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                ret = format.format(new Date(timestamp));
            }
            else if (dif > 59L * 60 * 1000 * 23 * 6)
            {
                String dateFormat =ThemeUtils.getString(AppMain.getContext(), R.string.cmn_time_thisYear);
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                ret = format.format(new Date(timestamp));

            }
            else if(dif > 59L * 60 * 1000 * 23)
            {
                // Days use the same 81,420,000 ms step, so 170,000,000 ms gives floor(2.09) = 2.
                int time = (int)Math.floor(dif / (59L * 60 * 1000 * 23));
                ret = ThemeUtils.getString(AppMain.getContext(), R.string.cmn_time_beforeDay);
                ret = String.format(ret, time);

            }
            else if(dif > 59L * 60 * 1000)
            {
                int time = (int)Math.floor(dif / (59L * 60 * 1000));
                ret = ThemeUtils.getString(AppMain.getContext(), R.string.cmn_time_beforeHour);
                ret = String.format(ret, time);
            }
            else if(dif > 1000 * 60)
            {

                int time = (int)Math.floor(dif / (1000 * 60));
                ret = ThemeUtils.getString(AppMain.getContext(), R.string.cmn_time_beforeMin);
                ret = String.format(ret, time);
            }
            else
            {
                ret = ThemeUtils.getString(AppMain.getContext(), R.string.cmn_time_justNow);
            }

        }catch (Exception ignore){}

        return ret;
    }



    /**
     * Resolves the default handler of the home intent. Returns null when there is no activityInfo,
     * unknown when the resolved package is the platform package android, and otherwise that
     * package's name.
     */
    public static String getLauncherPackage(Context context){
        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);

        if(info.activityInfo == null) return null;

        return info.activityInfo.packageName.equals("android") ? "unknown" : info.activityInfo.packageName;

    }

	/**
	 * Returns an empty string when the name is missing or the package lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	public static void handleException(Exception e){
	}

	public static boolean showMessage(String msg){
		return CommonService.showMessage(msg);
	}

	public static boolean showMessage(int resId){
		return CommonService.showMessage(resId);
	}

    /**
     * A null or empty key throws NullPointerException; a null value is stored as given.
     */
    public static void putTempValue(String key, Object value)
    {
        if (TextUtils.isEmpty(key))
        {
            throw new NullPointerException("key is empty");
        }
        tempValues.put(key, value);
    }

    /**
     * Returns the stored object, or null when the key was never put or is already removed.
     */
    public static Object removeTempValue(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            throw new NullPointerException("key is empty");
        }
        return tempValues.remove(key);
    }

	/**
	 * Key and value are joined with no separator, so a with bc gives the same item as ab with c.
	 */
	public static ApiItem buildCacheKey(String key, String value){
		return new ApiItem(key + value);
	}

	/**
	 * Walks the tree depth first. Each image's current src is taken as a picture name and replaced
	 * by the remote URL of its HD or half-HD name. A second pass over the same nodes would treat
	 * the built URL as a name.
	 */
	public static void applyImageUrlMode(ArrayList<HtmlParser.Node> nodes, boolean hd){

		if (nodes == null) return;
		for(HtmlParser.Node n : nodes){

			if(n instanceof HtmlParser.ImageNode){

				HtmlParser.ImageNode img = (HtmlParser.ImageNode) n;

				ForumApi.PicInfo info = new ForumApi.PicInfo();
				info.name = img.src;
				if(hd)img.src =  buildRemotePictureUrl(info.getHd());
				else img.src = buildRemotePictureUrl(info.getHalfHd());
			}

			if(n instanceof HtmlParser.ContainerNode){
				HtmlParser.ContainerNode cn = (HtmlParser.ContainerNode) n;
				applyImageUrlMode(cn.children, hd);
			}
		}
	}

	/**
	 * Parses with length -1, points images at HD URLs, drops h1 and h2 headings, then serializes
	 * the nodes back to HTML.
	 */
	public static String formatContent(String html, int length){
		return renderContentWithoutHeadings(parseRichText(html, -1), length);
	}

	/**
	 * Parses the HTML, rewrites each image to its HD URL and builds a preview of the given length.
	 * Any exception yields a fresh ParseResult whose text is exception, so a result object comes
	 * back in every case.
	 */
	public static HtmlParser.ParseResult parseRichText(String html, int length){

		HtmlParser.ParseResult pr;
		try{
			ArrayList<HtmlParser.Node> nodes = HtmlParser.parseHtml(html, false);
			applyImageUrlMode(nodes, true);
			pr = HtmlParser.buildPreview(nodes, length);
		}catch (Exception e){
			handleException(e);
			pr = new HtmlParser.ParseResult();
			pr.text = "exception";
		}
		return pr;
	}

	public static String renderContent(HtmlParser.ParseResult pr){
		return HtmlParser.toHtml(pr.nodes);
	}

	/**
	 * Removes h1 and h2 headings from pr.nodes in place, so the caller's ParseResult changes too,
	 * before rendering.
	 */
	public static String renderContentWithoutHeadings(HtmlParser.ParseResult pr, int length){
		removeBlocksByTag(pr.nodes, new String[]{"h1", "h2"});
		return HtmlParser.toHtml(pr.nodes);
	}

	//找含有某个标签的块，并删掉
	//标签以字符串的形式存放
	public static void removeBlocksByTag(ArrayList<HtmlParser.Node> nodes, String[] tags){

		if(nodes == null || nodes.size() == 0)
			return;

		// Walks backwards so that removing index i does not shift nodes not yet visited.
		for(int i = nodes.size() - 1; i >= 0; i--){

			HtmlParser.Node n = nodes.get(i);

			if(n instanceof HtmlParser.HeadingNode){
				for(String tag : tags){
					if(((HtmlParser.HeadingNode) n).tagName.equals(tag)){
						// A heading goes when its tagName equals any of the tags; the comparison
						// is case-sensitive, so H1 would stay.
						nodes.remove(i);
						break;
					}
				}
			}
			else if(n instanceof HtmlParser.ContainerNode){
				removeBlocksByTag(((HtmlParser.ContainerNode) n).children, tags);
			}
		}
	}

	/**
	 * Sets the list's layout height to the sum of its rows plus dividers, so every row shows
	 * without the list scrolling itself.
	 */
	public static  void measureListViewHeight(ListView listView)
	{
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		if(listAdapter == null)
		{
			return;
		}

		int totalHeight = 0;

		for (int i = 0, len = listAdapter.getCount(); i < len; i++)
		{
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height rather than one bounded by the list.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// Three rows of 100 px with 2 px dividers give 300 + 2 * 2 = 304.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符占用的高度

		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	public static void setTempStoreDirectory(SQLiteDatabase db){
		db.execSQL(String.format("PRAGMA temp_store_directory ='%s'",  AppConfig.cacheDir));
	}

	/**
	 * The caller's lock must guard every other access to the same set, as removeLockedId and
	 * snapshotLockedIds do here.
	 */
	public static void addLockedId(long id, Lock lock, TreeSet<Long> set){
		try{
			lock.lock();
			set.add(id);
		}finally {
			lock.unlock();
		}
	}

	public static void removeLockedId(long id, Lock lock, TreeSet<Long> set){

		try{
			lock.lock();
			set.remove(id);

		}finally {
			lock.unlock();
		}
	}

	/**
	 * Copies the set while holding the lock, so the caller can iterate the array without it;
	 * TreeSet order makes the ids ascending.
	 */
	public static long[] snapshotLockedIds(Lock lock, TreeSet<Long> set){

		try
		{
			lock.lock();

			long[] ids = new long[set.size()];

			Iterator<Long> iter = set.iterator();
			int i = 0;
			while (iter.hasNext())
				ids[i++] = iter.next();

			return ids;

		}finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the text after the last slash, or the whole string when there is none; a trailing
	 * slash gives an empty string.
	 */
	public static String lastPathSegment(String path){

		int p = path.lastIndexOf("/");
		return p == -1 ? path :  path.substring(p + 1);
	}

	/**
	 * Result of buildPictureInfo: source path, generated copies in icon, a bit set of which copies
	 * exist, and whether any copy was made.
	 */
	public static class PictureInfo {

		public String path;
		public ForumApi.PicInfo icon;
		/**
		 * Bit 0x01 marks the thumb, 0x02 the half-HD copy and 0x04 the HD copy.
		 */
		public int flags = 0;
		public boolean cached = false;
	}

	/**
	 * Builds up to three copies in AppConfig.picDir, named from the source's MD5. Each step runs
	 * only after the previous one succeeded, and a failed step returns what was built so far. The
	 * thumb is always attempted, half-HD only when the thumb's length differs from the source's,
	 * and HD only when half-HD also differs and is under 400 KiB.
	 */
	public static PictureInfo buildPictureInfo(String path){

		PictureInfo pInfo = new PictureInfo();

		pInfo.path = path;
		pInfo.flags = 0;
		pInfo.icon = new ForumApi.PicInfo();

		File f = new File(path);
		// A missing file returns a PictureInfo with flags 0 and cached false.
		if(!f.exists())
			return pInfo;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		// Bounds decoding reads only the header; -1 means BitmapFactory could not read the file as
		// an image.
		if(opts.outHeight == -1 || opts.outWidth == -1)
			return pInfo;

		long srcLen = f.length();

		// generate file name prefix
		String file = AppHelper.md5OfFile(path);

		// Thumb
		if(srcLen > 100 * 1024)
		{
			// The sample size is the longer side divided by 256, at least 1: 1024 x 768 gives 4,
			// and 300 x 200 gives 1.
			int radio = Math.max(opts.outHeight, opts.outWidth);
			radio = radio > 256 ? (radio/256) : 1;
			String target = AppConfig.picDir + file + "_thum.png";
			if(!compressToFile(path, 100 * 1024, radio, target))
				return pInfo;

			pInfo.flags |= 0x01;
			pInfo.icon.setThumb(target);

		}
		else
		{
			String target = AppConfig.picDir + file + "_thum.png";
			if(!copyFile(path, target))
				return pInfo;

			pInfo.flags |= 0x01;
			pInfo.icon.setThumb(target);
		}

		// Halfhd
		{
			File thumb = new File(pInfo.icon.getThumb());
			// A copied thumb has the source's length, so pictures of 100 KiB or less stop here
			// with the thumb only.
			if(thumb.length() != srcLen)
			{
				String target = AppConfig.picDir + file + "_halfhd.png";
				if(srcLen > 400 * 1024)
				{
					if(!compressToFile(path, 400 * 1024, 1, target))
						return pInfo;
				}
				else
				{
					if(!copyFile(path, target))
						return pInfo;

				}

				pInfo.flags |= 0x02;
				pInfo.icon.setHalfHd(target);

				// HD
				File halfhd = new File(pInfo.icon.getHalfHd());
				// A half-HD copy with the source's length, or one of 400 KiB or more, ends the
				// chain without an HD copy.
				if(halfhd.length() != srcLen && halfhd.length() < 400 * 1024)
				{

					String hdTarget = AppConfig.picDir + file + "_hd.png";
					if(srcLen > 800 * 1024)
					{
						if(!compressToFile(path, 800 * 1024, 1, hdTarget))
							return pInfo;
					}
					else
					{
						if(!copyFile(path, hdTarget))
							return pInfo;

					}

					pInfo.flags |= 0x04;
					pInfo.icon.setHd(hdTarget);
				}
			}
		}



		// With all three copies flags is 7, so the name is the MD5 hex followed by _7; a thumb
		// alone gives _1.
		if(pInfo.flags != 0)
		{
			pInfo.icon.name = file + "_" + pInfo.flags;
			pInfo.cached = true;
		}


		return pInfo;

	}

	/**
	 * Decodes the source with the given sample size and re-encodes it as JPEG, lowering the
	 * quality until the output is under desLen, stops shrinking, or grows past the source length,
	 * then writes the chosen bytes to desPath. Decoding failure or any exception returns false,
	 * and the bitmap is recycled in every case.
	 */
	public static boolean compressToFile(String srcPath, int desLen, int inSampleSize, String desPath) {


		Bitmap bmp = null;
		try{

			FileInputStream fis = new FileInputStream(srcPath);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;

			bmp = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
			fis.close();
			File orignizeFile = new File(srcPath);
			long srcLen = orignizeFile.length();

			if(null == bmp) return false;

			// lower the JPEG quality in steps of 5 until the result is small enough or stops shrinking
			boolean larger = false;
			int quality = 95;
			long min = srcLen;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Qualities 95, 90 and so on down to 15 are tried, at most 17 passes. With a
			// 1,000,000-byte source and desLen 409,600: quality 95 gives 600,000, neither under
			// the target nor within 1% of 1,000,000, so it drops to 90; 90 gives 380,000, under
			// the target, and those bytes are written.
			while (quality > 10)
			{
				baos.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				long minSize = baos.toByteArray().length;

				if (minSize > srcLen) {
					larger = true;
					break;
				}
				if (minSize < desLen) {
					break;
				}
				// Within 1% of the previous size counts as no further gain. If the loop instead
				// runs down to 10, baos still holds the quality-15 output, and that is written.
				if (Math.abs(minSize - min) < min * 0.01) {
					break;
				}
				min = minSize;
				quality = quality - 5;
			}

			//write file
			if (larger) {

				baos.reset();

				// When the first pass already exceeds the source, the source file is copied
				// unchanged. Otherwise the bitmap is encoded again at the quality whose output
				// first exceeded the source, and that is written.
				if (quality == 95) {
					boolean ret = AppHelper.copyFile(srcPath, desPath);
					if (!ret) return  false;
					baos.close();
					return true;
				}

				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			}

			FileOutputStream fos = new FileOutputStream(new File(desPath));
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();

			baos.reset();
			baos.close();

			Log.e("Mamamia2", desPath + "file length = " + new File(desPath).length());

			return true;

		}catch (  Exception e){

			e.printStackTrace();
			return false;

		}finally {

			if(null != bmp)
			{
				bmp.recycle();
			}
		}
	}

	/**
	 * Returns the lowercase 32-character hex MD5 of the file, or null when the path is not an
	 * existing regular file or reading fails.
	 */
	public static String md5OfFile(String filePath) {

		String md5 = null;

		File f = new File(filePath);
		if(!f.exists() || !f.isFile())
			return md5;

		byte[] block = new byte[100 * 1024];
		MessageDigest md = null;
		FileInputStream fis = null;
		try {

			md =  MessageDigest.getInstance("MD5");
			fis = new FileInputStream(f);

			int fetch = 0;
			// Each call reads at most 1024 bytes into the larger buffer; the digest still covers
			// the whole file.
			while( (fetch = fis.read(block, 0, 1024)) != -1) {

				md.update(block, 0, fetch);
			}

			fis.close();
			md5 = bytesToHex(md.digest());

		} catch (Exception e) {

			e.printStackTrace();
		}

		return md5;

	}

    /**
     * Copies through a 1 MiB buffer and returns true only when the bytes written equal the source
     * length; a missing source or an exception returns false. The destination is created or
     * truncated first, and both streams are closed in finally.
     */
    public static boolean copyFile(String srcFile, String desFile) {

        File src = new File(srcFile);
        if(!src.exists())
            return false;

        long fileLenth = 0L;
		byte[] buffer = new byte[1024 * 1024];

		FileOutputStream out = null;
		FileInputStream in = null;

		try {

			in = new FileInputStream(srcFile);
			out = new FileOutputStream(desFile);

			int fetched = 0;

			while((fetched = in.read(buffer)) > 0) {
				fileLenth += fetched;
				out.write(buffer, 0, fetched);
			}

			return fileLenth == src.length();

		} catch (Exception e) {
			handleException(e);
		} finally {
			if(out != null) try {
				out.close();

			} catch (IOException e1) {
				handleException(e1);
			}
			if(in != null) try {
				in.close();

			} catch (IOException e1) {
				handleException(e1);
			}
		}

		return false;
    }

	/**
	 * Login state rests on the stored token alone; the user id and profile are not checked.
	 */
	public static boolean isLoggedIn()
	{
		return getToken() != null;
	}

	/**
	 * Sets the token, profile fields and icon to null, the user id to -2 and both counts to 0. The
	 * account key is left as it is.
	 */
	public static void clearSession()
	{
		setToken(null);
		setUserId(-2);
		setUsername(null);
		setBirthday(null);
		setSex(null);
		setBabyName(null);
		setBabyBirthday(null);
		setBabySex(null);

		setUserIcon(null);

		setAttentionCount(0);
		setFollowerCount(0);
	}

	public static void showReplyDialog(boolean rich, final BaseActivity context, final DraftStore.AskDraft askDraft, final ReplyCallback callback){

		// A user who is not logged in is sent to sign-in, and neither the editor nor the popup
		// opens.
		if (!AppHelper.isLoggedIn()) {
			AppHelper.startSignInForResult(context, 101);
			return;
		}

		// Rich mode hands the draft to EditorRichTextAct through the temp map under request code
		// 100; plain mode shows a bottom popup and sends the reply itself.
		if(rich){
			AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, askDraft);
			context.startActivityForResult(new Intent(context, EditorRichTextAct.class), 100);
		}else {

            // A half-transparent black view over the window root dims the screen while the popup
            // is open; onDismiss removes it.
            final View cover = new View(context);
            cover.setBackgroundColor(Color.argb(100, 0, 0, 0));
            final ViewGroup root = (ViewGroup) context.findViewById(android.R.id.content).getRootView();
            root.addView(cover);

            // 加载评论框..
            View popupWindow_view = context.getLayoutInflater().inflate(R.layout.cmn_reply_simple, null);
            // Full width and content height; the true argument makes the popup focusable so its
            // text field can take keyboard input.
            final PopupWindow popupWindow = new PopupWindow(popupWindow_view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    root.removeView(cover);
                    if (null != callback)
                        callback.onDismiss();
                }
            });

            // 设置评论框可获取焦点
            final EditText editText;
            editText = (EditText) popupWindow_view.findViewById(R.id.et1);
            editText.setFocusableInTouchMode(true);

            // 设置获取键盘输入请求
            editText.requestFocus();

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String str = editText.getText().toString();   //取editText输入的string

                    // Each setText fires this watcher again, so over-long text is cut one
                    // character per nested call until it fits maxContentLength, with the message
                    // shown on each cut.
                    if(str.length() > askDraft.maxContentLength) {//判断字符串长度

                        str = str.substring(0, str.length() - 1); //截掉最后一位
                        editText.setText(str);                    //重写赋值editText

                        final Editable edt = editText.getText();  //获得editText值
                        Selection.setSelection(edt, edt.length());
                        AppHelper.showMessage(String.format(context.getString(R.string.detail_reply_msg_contentLengthIsInvalid), askDraft.maxContentLength));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            ImageView ok = (ImageView) popupWindow_view.findViewById(R.id.iv1);
            // Empty text shows a message and returns early with the popup still open.
            ok.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().track("UI.Click." + AppHelper.getSimpleClassName(context) + ".ReplyDialogOK");

                    boolean success = false;

                    try{

                        String content = editText.getText().toString();
                        if(TextUtils.isEmpty(content)){
                            showMessage(R.string.editor_msg_richNeedContent);
                            return;
                        }

                        // The text is wrapped as a div holding an h8 heading holding one text
                        // node, and sendReply posts that tree.
                        HtmlParser.HeadingNode heading = new HtmlParser.HeadingNode();
                        heading.tagName = "h8";

                        HtmlParser.TextNode node = new HtmlParser.TextNode();
                        node.setText(content);

                        heading.children = new ArrayList<HtmlParser.Node>();
                        heading.children.add(node);

                        HtmlParser.ParseResult pr = new HtmlParser.ParseResult();
                        pr.nodes = new ArrayList<HtmlParser.Node>();


                        HtmlParser.DivNode dn = new HtmlParser.DivNode();
                        dn.children = new ArrayList<HtmlParser.Node>();
                        dn.children.add(heading);

                        pr.nodes.add(dn);

                        // An exception here leaves success false, so the failure message shows and
                        // the popup stays open.
                        success = ForumApi.sendReply(askDraft.id, askDraft.subId, askDraft.mode, pr, null);

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // On success the callback gets an empty result and an empty path list; dismiss
                    // then fires onDismiss, which also removes the dim cover.
                    if(success){
                        if (null != callback)
                            callback.onReplied(new HtmlParser.ParseResult(), new ArrayList<String>());
                        popupWindow.dismiss();


                        AppHelper.showMessage(R.string.editor_msg_richReplySuccess);
                    }else
                        AppHelper.showMessage(R.string.editor_msg_richReplyFailure);

                }
            });

        }

	}

	/**
	 * Starts sign-in unless the sign-in screen is already on top or 2000 ms have not yet passed
	 * since the last prompt; the stored session is cleared before the screen opens.
	 */
	public static void startSignInForResult(final Activity context, int requestCode){

		if(!(ActivityStack.peek() instanceof AccSignInAct)  && System.currentTimeMillis() - lastSignInPromptMs > 2000){
			AppHelper.clearSession();
			context.startActivityForResult(new Intent(context, AccSignInAct.class), requestCode);
			lastSignInPromptMs = System.currentTimeMillis();
		}

	}

	/**
	 * Result goes back to the fragment. It shares lastSignInPromptMs with startSignInForResult, so
	 * a prompt from either one holds off both for 2000 ms.
	 */
	public static void startSignInFromFragment(Fragment fragment, int requestCode){


		if(!(ActivityStack.peek() instanceof AccSignInAct) && System.currentTimeMillis() - lastSignInPromptMs > 2000){
			AppHelper.clearSession();
			fragment.startActivityForResult(new Intent(fragment.getContext(), AccSignInAct.class), requestCode);
			lastSignInPromptMs = System.currentTimeMillis();
		}
	}

	public static long lastSignInPromptMs = 0;


	/**
	 * Stores the source type, feedback type and data in the temp map under SettingFeedbackAct's
	 * keys before starting it.
	 */
	public static void openFeedback(Activity context, int requestCode, SettingFeedbackAct.SourceType srcType, SettingFeedbackAct.FeedbackType feedbackType, Object data){

		Intent intent = new Intent(context, SettingFeedbackAct.class);
		AppHelper.putTempValue(SettingFeedbackAct.SRC_TYPE_KEY, srcType);
		AppHelper.putTempValue(SettingFeedbackAct.REPORT_TYPE_KEY, feedbackType);
		AppHelper.putTempValue(SettingFeedbackAct.DATA_KEY, data);

		context.startActivityForResult(intent, requestCode);

	}

	/**
	 * Null or empty input returns null. Each byte is masked to 0..255 and written as two lowercase
	 * hex digits, so 0x0A gives 0a and -1 gives ff.
	 */
	public static String bytesToHex(byte[] md) {

		String f = "";
		StringBuilder sb = new StringBuilder(f);
		String str = null;
		if ( null == md || md.length <= 0 ){
			return str;
		}
		for (int i = 0; i < md.length; i++) {
			int hex = (md[i] & 0xFF);
			String hexString = Integer.toHexString(hex);
			if (hexString.length() < 2) {
				sb.append(0);
			}
			sb.append(hexString);
		}
		str = sb.toString();
		return str;
	}

	/**
	 * Passes the post, the user and the INVITE follow type to ProfileFollowAct through the temp
	 * map.
	 */
	public static void openAskInvite(ForumApi.UserInfo user, Activity context, int requestCode, ForumApi.PostInfo postInfo){

		Intent intent = new Intent(context, ProfileFollowAct.class);
		AppHelper.putTempValue(ProfileFollowAct.EXTRA_POST_INFO, postInfo);
		AppHelper.putTempValue(ProfileFollowAct.EXTRA_USER_INFO, user);
		AppHelper.putTempValue(ProfileFollowAct.EXTRA_SRC_TYPE, ProfileFollowAct.FollowType.INVITE);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Swaps the stored theme id between the light and night styles, then clears the activity stack
	 * and restarts from WelcomeAct so screens are created again with it. A stored id that is
	 * neither style is written back unchanged.
	 */
	public static void toggleTheme(Activity context){

		int themeId = Settings.getInstance().get("themeId", R.style.AppTheme_Light);
		if(themeId == R.style.AppTheme_Night)
			themeId = R.style.AppTheme_Light;
		else if(themeId == R.style.AppTheme_Light)
			themeId = R.style.AppTheme_Night;

		Settings.getInstance().put("themeId", themeId);

		ActivityStack.clear();
		context.startActivity(new Intent(context, WelcomeAct.class));
	}

	public static void clearCacheAction(){
		FileUtils.clearDirectory(AppConfig.cacheDir);
		showMessage("清理缓存");
	}

    public interface TextCallback{
        void onTextResult(String text);
    }

    /**
     * Shows an edit dialog prefilled with text and the cursor at the end. OK passes the field's
     * text to the callback and closes the dialog; a maxBytes of 0 or less turns the check off.
     */
    public static void showEditTextDialog(final Context context, String dlgTitle, String text, final int maxBytes, final TextCallback callback){

        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_edit_text, null);
        dialog.setContentView(view);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(dlgTitle);

        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        final Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button)   view.findViewById(R.id.btn_ok);

        editText.setText(text == null ? "" : text);
        editText.setSelection(editText.length());

        btnOk.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {

                Analytics.getInstance().track("UI.Click." + getSimpleClassName(context) + ".EditTextOK");

                String input = editText.getText().toString();

				// a positive maxBytes enables a limit of maxBytes UTF-8 bytes
				if(maxBytes > 0)
				{
					try
					{
						// When the limit is on, empty input is also rejected. In UTF-8, with a
						// limit of 32, eleven three-byte characters give 33 bytes and fail, while
						// ten give 30 and pass.
						if(TextUtils.isEmpty(input) || (input.getBytes("utf-8").length > maxBytes))
						{
							showMessage(R.string.input_too_long);
							return;
						}
					}catch (UnsupportedEncodingException e){ e.printStackTrace(); }
				}
                callback.onTextResult(editText.getText().toString());

                dialog.cancel();


            }
        });

        btnCancel.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click." + getSimpleClassName(context) + ".EditTextCancel");
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Fills a radio group with one button per item and reports the chosen item's text, not its
     * position, to the callback.
     */
    public static void showSingleChoiceDialog(final Context context, String dlgTitle, int checkIndex, String[] items, final TextCallback callback){

        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_edit_radio, null);
        dialog.setContentView(view);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(dlgTitle);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        {
            int index = 0;
            for (String item : items) {
                RadioButton rb = new RadioButton(context);
                // Ids equal positions 0, 1, 2 and so on, which lets check(checkIndex) select by
                // position; -1 leaves nothing checked.
                rb.setId(index++);
                rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtils.dpToPx(context, 44.0F)));
                rb.setText(item);
                rb.setTextColor(ThemeUtils.getThemeColor(context, R.attr.cr_text_normal));
                radioGroup.addView(rb);
            }
        }

        radioGroup.check(checkIndex);

        final Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button)   view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {

                Analytics.getInstance().track("UI.Click." + getSimpleClassName(context) + ".ChooseSingleOK");

                // If no button is checked, OK does nothing and the dialog stays open.
                for (int i=0; i < radioGroup.getChildCount(); i++) {

                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);

                    if (radioButton.isChecked()) {

                        callback.onTextResult(radioButton.getText().toString());

                        dialog.cancel();

                        break;
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click." + getSimpleClassName(context) + ".ChooseSingleCancel");
                dialog.cancel();
            }
        });


        dialog.show();
    }

    /**
     * Opens a date picker at orignizeMs in the default time zone and reports the chosen day as
     * text.
     */
    public static void showDatePickerDialog(final Context context, String dlgTitle, long orignizeMs, final TextCallback callback){

        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_edit_date, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.title)).setText(dlgTitle);

        Date date=new Date(orignizeMs);
        DateFormat format = DateFormat.getDateInstance();
        // formatting loads the date into the formatter's calendar
        format.format(date);

        final DatePicker picker = (DatePicker) view.findViewById(R.id.date_picker);


        Calendar calendar = format.getCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, as DatePicker expects, so month passes through unchanged.
        picker.init(year, month, day, null);


        final Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button)   view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {

                try{

                    Analytics.getInstance().track("UI.Click." + getSimpleClassName(context) + ".DatePickerOK");

                    Calendar cal = Calendar.getInstance();
                    cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    // Zeros are not pattern letters, so the output is eight date digits then a
                    // literal 000000, a 14-digit string that reads back with yyyyMMddHHmmss. The
                    // calendar keeps the current time of day, but it does not appear in the text.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd000000");
                    String time = sdf.format(cal.getTime());

                    callback.onTextResult(time);

                    dialog.cancel();

                }catch (Exception e){
                    handleException(e);
                }
            }
        });

        btnCancel.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click." + getSimpleClassName(context) + ".DatePickerCancel");
                dialog.cancel();
            }
        });


        dialog.show();
    }

    /**
     * Both hooks do nothing unless overridden.
     */
    public static abstract class ReplyCallback{

        public void onReplied(HtmlParser.ParseResult html, ArrayList<String> mediaPaths){}

        public void onDismiss(){}
    }

	public static void shareHint(Context context){

		showMessage("分享");
	}

	public static void openDetailForResult(ForumApi.PostInfo info, Fragment fragment, int requestCode){

		Intent intent = buildDetailIntent(info, fragment.getContext());
		fragment.startActivityForResult(intent, requestCode);

	}

	/**
	 * Chooses the detail screen from post.type and stores the post under that screen's temp key.
	 * 65537 and 131073 both open DetailNewsAct, told apart by the type extra; any other value
	 * leaves the intent null.
	 */
	private static Intent buildDetailIntent(ForumApi.PostInfo item, final Context context){

		Intent intent = null;
		switch (item.post.type)
		{
			case 65537:
				intent = new Intent(context, DetailNewsAct.class);
				intent.putExtra("type", "news");
				AppHelper.putTempValue(DetailNewsAct.EXTRA_POST_DATA, item);

				break;
			case 131073:
				intent = new Intent(context, DetailNewsAct.class);
				intent.putExtra("type", "wiki");
				AppHelper.putTempValue(DetailNewsAct.EXTRA_POST_DATA, item);
				break;

			case 262145:
				intent = new Intent(context, DetailForumAct.class);
				AppHelper.putTempValue(DetailForumAct.POST_DATA_EXTRA, item);
				break;

			case 524289:
				intent = new Intent(context, DetailAsksAct.class);
				AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, item);
				break;
		}

		return intent;

	}

	/**
	 * One loading dialog is tracked at a time; showing a new one cancels a visible earlier one,
	 * which fires that dialog's cancel listener.
	 */
	private static Dialog loadingDialog;
	public static void showLoadingDialog(final Context context, int resStr, boolean cancelable, DialogInterface.OnCancelListener cl){

		if (null != loadingDialog && loadingDialog.isShowing())
			loadingDialog.cancel();

		loadingDialog = null;

		loadingDialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

		View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_loading, null);
		loadingDialog.setContentView(view);
		loadingDialog.setTitle(resStr);
		loadingDialog.setCancelable(cancelable);
		loadingDialog.setOnCancelListener(cl);
		loadingDialog.show();

	}

	/**
	 * dismiss, unlike cancel, does not fire the cancel listener.
	 */
	public static void dismissLoadingDialog(){

		if (null != loadingDialog && loadingDialog.isShowing())
			loadingDialog.dismiss();

		loadingDialog = null;
	}

    public static String buildLocalPicturePath(String name)
    {
        return "MamaMia2/Release/Picture/" + name;
    }

    public static String buildRemotePictureUrl(String name)
    {
        return "http://pictures.example/MamaMia2/Release/Picture/" + name;
    }

    /**
     * Reuses a stored draft for the board and marks it cached, keeping its saved fields. Otherwise
     * it builds one with name length 40, content length 5000, 9 pictures and 10 tags.
     */
    public static DraftStore.AsksDraft  createPictureRequest(int boardId, boolean imageMode, int postType, int subId)
    {
        DraftStore.AsksDraft req = DraftStore.getAsksDraft(boardId);
        if (null != req)
        {
            req.cached = true;
        }
        else
        {
            req = new DraftStore.AsksDraft();
            req.type = 1;
            req.action = 1;
            req.maxNameLength = 40;
            req.maxContentLength = 5000;
            req.maxPictures = 9;
            req.maxTags = 10;

            req.boardId = boardId;
            req.subId = subId;
            req.postType = postType;
            req.multiSelect = imageMode;
        }
        return req;
    }

    /**
     * Finds the draft by post id with subId -1; a new one allows content length 300, 3 pictures
     * and 10 tags in mode 1.
     */
    public static DraftStore.AskDraft createTextRequest(int postId, String title, String postJson)
    {
        DraftStore.AskDraft ask = DraftStore.getAskDraft(postId, -1);
        if (null != ask)
        {
            ask.cached = true;
        }
        else
        {
            ask = new DraftStore.AskDraft();
            ask.type = 2;
            ask.action = 1;
            ask.maxContentLength = 300;
            ask.maxPictures = 3;
            ask.maxTags = 10;

            ask.id = postId;
            ask.subId = -1;
            ask.mode = 1;
            ask.allowAnonymous = false;
        }

        // Title and post JSON are written even onto a reused draft.
        ask.title = title;
        ask.tag = postJson;
        return ask;
    }

    /**
     * A new draft here gets mode 2, content length 5000 and 9 pictures, and allowAnonymous is not
     * set.
     */
    public static DraftStore.AskDraft createLongTextRequest(int postId, String title, String postJson)
    {
        DraftStore.AskDraft ask = DraftStore.getAskDraft(postId, -1);
        if (null != ask)
        {
            ask.cached = true;
        }
        else
        {
            ask = new DraftStore.AskDraft();
            ask.type = 2;
            ask.action = 1;
            ask.maxContentLength = 5000;
            ask.maxPictures = 9;
            ask.maxTags = 10;

            ask.id = postId;
            ask.subId = -1;
            ask.mode = 2;
        }

        ask.title = title;
        ask.tag = postJson;
        return ask;
    }

    /**
     * Drafts are keyed by both postId and subId; a new one allows content length 300 and no
     * pictures or tags.
     */
    public static DraftStore.AskDraft createTextRequestForType(int postId, int subId, String title, String postJson)
    {
        DraftStore.AskDraft ask = DraftStore.getAskDraft(postId, subId);
        if (null != ask)
        {
            ask.cached = true;
        }
        else
        {
            ask = new DraftStore.AskDraft();
            ask.type = 2;
            ask.action = 1;
            ask.maxContentLength = 300;
            ask.maxPictures = 0;
            ask.maxTags = 0;

            ask.id = postId;
            ask.subId = subId;
            ask.mode = 1;
            ask.allowAnonymous = false;
        }

        ask.title = title;
        ask.tag = postJson;
        return ask;
    }

	/**
	 * The whole string must match one of two 11-digit forms: 1, a listed second and third digit
	 * and eight more digits; or 170, one listed digit and seven more. A null phone throws
	 * NullPointerException.
	 */
	public static boolean isValidPhoneNumber(String phone) {

		// 判断手机号码是否正确

		boolean isValid = false;

		String expression = "(1(3[0-9]|5[0-3,5-9]|7[6-8]|8[0-9])\\d{8})|(170[0-1,5,7-9]\\d{7})";

		Pattern pattern = Pattern.compile(expression);

		Matcher matcher = pattern.matcher(phone);

		if (matcher.matches()) {

			isValid = true;

		}

		return isValid;

	}

	/**
	 * Rejects blank input, lengths outside 8 to 24 characters, and any string whose
	 * default-charset byte count differs from its length, which under UTF-8 means any non-ASCII
	 * character. A null password throws.
	 */
	public static boolean isValidPassword(String password){

		if(TextUtils.isEmpty(password.trim()))
			return false;

		if(password.length() < 8 || password.length() > 24)
			return false;

		byte[] pwArray = password.getBytes();
		if(pwArray.length != password.length()) //失败时，包含非ASCII码的字符
			return false;

		return true;
	}

	/**
	 * Reads the whole file into a buffer sized to its length and decodes it as UTF-8; rw mode
	 * creates a missing path as an empty file.
	 */
	public static String readTextFile(String filePath) throws IOException {

		RandomAccessFile raf = new RandomAccessFile(filePath, "rw");

		byte[] buf = new byte[(int) raf.length()];
		raf.read(buf);
		raf.close();
		return new String(buf, "utf-8");
	}

	/**
	 * Writes the UTF-8 bytes of str; appending first seeks to the current end.
	 */
	public static void writeTextFile(String filePath, String str, boolean append) throws IOException {

		RandomAccessFile raf = new RandomAccessFile(filePath, "rw");

		byte[] buf = str.getBytes("utf-8");
		// Without append, the file is emptied first and writing starts at offset 0.
		if(append)raf.seek(raf.length());
		else raf.setLength(0);
		raf.write(buf);
		raf.close();
	}

    /**
     * Returns the raw data of the resolved attribute, which is the color value for a color
     * attribute; an unresolved attribute leaves data at 0.
     */
    public static int resolveThemeColor(Context context, int attrId){

        TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(attrId, value, true);

        return value.data;
    }

	/**
	 * Creates a missing file empty, then returns a file URI below API 24 and a FileProvider
	 * content URI with the app's provider authority from 24 on. Returns null when createNewFile
	 * reports false.
	 */
	public static Uri getFileUri(File file, Context context) {

		boolean fileReady = true;
		if(!file.exists()) {
			try {
				if(!file.createNewFile())
					fileReady = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!fileReady) return null;

		return Build.VERSION.SDK_INT < 24 ? Uri.fromFile(file) : FileProvider.getUriForFile(context, "com.lorsalix.mamamia2.provider", file);

	}

	public static String getSimpleClassName(Object className){

		// A null argument gives an empty name, so analytics keys come out as UI.Click..EditTextOK.
		if(className == null)
			return "";

		// The substring starts after the last dot. "a.b.Foo" gives "Foo", so analytics
		// keys read like "UI.Click.Foo.EditTextOK". A nested class keeps its "$" part.
		String simpleName = className.getClass().getName();
		if(simpleName.contains("."))
			simpleName = simpleName.substring(simpleName.lastIndexOf(".") + 1);

		return simpleName;
	}

}
