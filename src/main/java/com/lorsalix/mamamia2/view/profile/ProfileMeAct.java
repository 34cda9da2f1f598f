/*
 * Shows the signed-in user's profile as a list of rows and lets the user edit the avatar,
 * nickname, sex, birthday, the baby's sex and birthday, reset the password, or log out. On create,
 * a list of row descriptors is built, the cached profile is loaded, and a server fetch replaces it
 * when it succeeds. ProfileAdapter renders each row from the shared profile field, and each row's
 * click handler writes one field through ForumApi.modifyUserInfo before updating the local copy
 * and redrawing. Avatar changes run pick or capture, then crop, then upload, chained through
 * onActivityResult by request code. In-flight fetch ids are kept in a lock-guarded set so
 * onDestroy can cancel them.
 */
package com.lorsalix.mamamia2.view.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.view.setting.account.AccSignUpAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ProfileMeAct extends BaseActivity {

    final public int startPage  = 1;

    /**
     * Shared by the fetch callback, the upload thread and the adapter; it starts as the stored
     * profile and is replaced by the server copy on a successful fetch.
     */
    private ForumApi.UserInfo   profile;
    /**
     * Ids of profile requests still running, always read or changed under lock, so onDestroy can
     * cancel whatever has not reached onFinish.
     */
    private TreeSet<Long>       pendingIds  = new TreeSet<Long>();
    private ReentrantLock       lock        = new ReentrantLock();

    /**
     * Loader for the avatar thumbnail, taken from the application singleton.
     */
    private ImageLoader         imageLoader = AppMain.getInstance().getImageLoader();

    /**
     * Row descriptors in display order; the adapter indexes into this list for count, item, id and
     * view type.
     */
    private ArrayList<ProfileItem>  items   = new ArrayList<>();

    private RefreshListView         listView;
    private ProfileAdapter          adapter;
    private String[]                menuItems;

    /**
     * File the camera app writes into when a photo is taken; its Uri is passed as EXTRA_OUTPUT and
     * later handed to the crop step.
     */
    private String      tmpPicPath  = AppConfig.dataDir + "tmppic";
    private File        tmpPicFile  = new File(tmpPicPath);
    private Uri         tmpPicUri   = null;

    /**
     * Destination of the cropper's output; its existence after a crop is the signal that a cropped
     * image was produced.
     */
    private File        cropFile    = new File(AppConfig.dataDir + "piccuttmp");
    private Uri         cropUri     = null;

    /**
     * Request codes 101 to 103 let onActivityResult tell the three steps of the avatar flow apart.
     */
    private final int   requestPick     = 101;
    private final int   requestCapture  = 102;
    private final int   requestCrop     = 103;


    public ProfileMeAct()
    {
        super(ProfileMeAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_me_act);

        // Both Uris are built from the files up front so the capture, crop and upload steps all
        // refer to the same two files.
        cropUri = Uri.fromFile(cropFile);
        tmpPicUri = AppHelper.getFileUri(tmpPicFile, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getThemedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.Back");
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.personalinfo);

        // Starts from the locally saved profile so rows have values to show before the network
        // fetch finishes.
        profile  = AppHelper.loadUserProfile();
        // Order here is display order; the third argument controls whether the row's divider view
        // is shown, so the birthday rows just before the divider row and at the end have it
        // hidden.
        items.add(new ProfileItem(ItemType.IMAGE, R.string.header, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.nickname, true));
        items.add(new ProfileItem(ItemType.TEXT, R.string.account, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.password, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.sex, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.brithday, false));
        // Divider rows carry no title; -2 only fills the field and no switch in the adapter
        // matches it.
        items.add(new ProfileItem(ItemType.DIVIDER, -2, false));
        items.add(new ProfileItem(ItemType.NEXT, R.string.baby_sex, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.baby_brithday, false));

        adapter = new ProfileAdapter();
        listView = (RefreshListView) findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        listView.setLoadMoreEnable(false);
        // Fetch starts at once on create; pull-to-refresh is then switched off and only turned
        // back on by onFinish if the fetch did not load the user, letting the user retry by
        // pulling.
        refreshListener.onRefresh();
        listView.setRefreshEnable(false);

        Button button = (Button) findViewById(R.id.submit);
        ThemeUtils.applyButtonTheme(button);
        button.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.LogOut");
                // Logging out clears the session, opens sign-in, and closes this screen so the
                // back stack does not return to a profile with no session.
                AppHelper.clearSession();
                AppHelper.startSignInForResult(ProfileMeAct.this, 0);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request id still pending, taking a copy of the set under the lock so
        // callbacks that remove ids concurrently do not disturb the iteration.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(lock, pendingIds));
    }

    /**
     * Held in a field so onCreate can call onRefresh directly for the first load and the list can
     * call it on later pulls; load-more is switched off, so onLoadMore stays empty.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadProfile();
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Issues one user-detail request and tracks its id; the callback updates profile on success,
     * and onFinish releases the id and redraws the list whatever the outcome.
     */
    private void loadProfile()
    {
        try {
            // The callback is built before the request id exists, so onFinish reads the id from
            // this holder, which is filled right after the request is issued.
            final AtomicLong requestIdHolder = new AtomicLong();
            ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {

                // Set only by a successful response and read in onFinish to decide whether pulling
                // to refresh should be offered again.
                boolean userLoaded = false;

                @Override
                public boolean onResponse(ApiItem[] items, int itemIdx, ApiRecord response, ForumApi.Result result, boolean fromCache) {

                    // Any missing response or result, a failed response, or an unhandled result
                    // code falls back to the stored profile and shows a network error; returning
                    // false happens in both branches.
                    if (response == null || result == null || !ForumApi.isSuccess(response) || !ForumApi.isHandledCode(result.code)) {
                        profile = AppHelper.loadUserProfile();
                        AppHelper.showMessage(R.string.network_error);
                        return false;
                    }

                    // The server copy replaces the shared profile and is saved locally so the next
                    // screen open starts from it.
                    userLoaded = true;
                    profile = (ForumApi.UserInfo) result.data;

                    AppHelper.saveUserProfile(profile, false);
                    return false;
                }

                @Override
                public void onFinish(ApiItem[] items) {
                    super.onFinish(items);
                    // Removing the id here means onDestroy will not try to cancel a request that
                    // has already finished.
                    AppHelper.removeLockedId(requestIdHolder.get(), lock, pendingIds);
                    // After a failure userLoaded is false, so refresh is enabled and a pull
                    // triggers loadProfile again; after success it stays disabled.
                    listView.setRefreshEnable(!userLoaded);

                    // Redraw and end the refresh indicator through runUiTask, since the adapter
                    // must be notified on the UI thread.
                    runUiTask(new AppConfig.UiTask() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            listView.completeRefresh();
                        }
                    });
                }
            };

            // The id is added to pendingIds only after this call returns, under the same lock that
            // onFinish and onDestroy use.
            long requestId = ForumApi.getUserDetailInfoById(AppHelper.getUserId(), callback );
            requestIdHolder.set(requestId);
            AppHelper.addLockedId(requestId, lock, pendingIds);

        } catch (Exception e) {
            AppHelper.handleException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled pick or crop, skip every step and leave the profile
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case requestPick:
                    if (data != null) {
                        // Gallery pick returns the chosen image's Uri in the intent data, which
                        // goes straight to cropping at 512 pixels.
                        startCrop(data.getData(), 512);
                    }
                    break;
                case requestCapture:
                    // Capture returns no useful data because the camera wrote to tmpPicUri, so
                    // cropping starts from that known Uri.
                    startCrop(tmpPicUri, 512);
                    break;
                case requestCrop:
                    if (data != null) {
                        // startCrop deletes cropFile beforehand, so its absence here means the
                        // cropper wrote nothing for this attempt.
                        if (!cropFile.exists()) {
                            AppHelper.showMessage(R.string.picture_save_failed);
                            break;
                        }
                        // 上传
                        AppHelper.showLoadingDialog(this, R.string.data_uploading, false, null);
                        // Building the picture info and calling the server run off the UI thread;
                        // the loading dialog shown just before is dismissed in the finally block
                        // on every path, including the early return.
                        new NamedThread("uploadHeader") {
                            public void run() {
                                super.run();
                                try {
                                    AppHelper.PictureInfo pi = AppHelper.buildPictureInfo(cropUri.getPath());
                                    // A null picture info or one not marked cached aborts the
                                    // upload with a save-failed message and no server call.
                                    if (pi == null || !pi.cached) {
                                        AppHelper.showMessage(R.string.picture_save_failed);
                                        return;
                                    }

                                    ForumApi.PicInfo picInfo = ForumApi.toPicInfo(pi);
                                    // Only the picture argument is non-null, so this request
                                    // changes the avatar alone; an exception here skips the local
                                    // updates below and shows the upload-failed message.
                                    ForumApi.modifyUserInfo(profile.userId, null, picInfo, null, null, null, null, null);

                                    // Local state and the stored icon are updated only after the
                                    // server call returned without throwing, then the list is
                                    // redrawn on the UI thread to show the new avatar.
                                    profile.icon = picInfo;
                                    AppHelper.setUserIcon(profile.icon);

                                    runUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppHelper.showMessage(R.string.picture_upload_failed);
                                } finally {
                                    // Dismissal is posted to the UI thread because this code runs
                                    // on the upload thread.
                                    runUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            AppHelper.dismissLoadingDialog();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                    break;
            }
        }
        // The base class receives every result, including the ones handled above and the one from
        // the password reset screen.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launches a system crop activity on the given image with a square aspect and an outputSize by
     * outputSize result written to cropFile; the result comes back under requestCrop.
     */
    private void startCrop(Uri uri, int outputSize) {
        // Removing the previous crop output keeps a stale file from passing the existence check in
        // onActivityResult.
        if (cropFile.exists()) {
            cropFile.delete();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Grants the cropping app read access to the source Uri and write access so it can store
        // its output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect 1:1 together with equal outputX and outputY gives a square image, 512 by 512 for
        // both callers.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // The cropper writes to cropUri and "return-data" false asks it not to return the bitmap
        // in the intent, so the upload reads the image from cropFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // A chooser is shown so the user picks which installed app handles the crop action.
        startActivityForResult(Intent.createChooser(intent, "选择剪裁工具"), requestCrop);
    }

    private void showPhotoChooser() {
        // Menu labels are built once and reused; their order must match the indices 0 and 1
        // handled in the click switch below.
        if (menuItems == null) {
            menuItems = new String[]{
                    getString(R.string.choose_photo_from_local),
                    getString(R.string.take_photo)
            };
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_header)
                .setItems(menuItems, new AppHelper.ThrottledDialogClickListener() {
                    @Override
                    public void onThrottledClick(DialogInterface dialog, int which) {
                        // Index 0 opens the gallery picker and index 1 the camera; both results
                        // come back through onActivityResult.
                        switch (which) {
                            case 0:
                                // 选择本地图库，选择后会返回requestPick图片的Uri
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, requestPick);
                                break;
                            case 1:
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera app writes to a file inside dataDir, so the folder is
                                // created first if it does not exist.
                                File tmpFolder = new File(AppConfig.dataDir);
                                if (!tmpFolder.exists()) {
                                    tmpFolder.mkdirs();
                                }
                                // With EXTRA_OUTPUT set, the full photo is written to tmpPicFile,
                                // which is why the capture branch of onActivityResult reads
                                // tmpPicUri.
                                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, tmpPicUri);
                                startActivityForResult(intent, requestCapture);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new AppHelper.ThrottledDialogClickListener() {
                    @Override
                    public void onThrottledClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Renders each ProfileItem with the layout matching its ItemType and fills the value from the
     * shared profile; IMAGE, TEXT and NEXT rows are bound by their title resource.
     */
    private class ProfileAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row object's hash code serves as the item id; ProfileItem does not override
            // hashCode, so the object's default hash is used.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ProfileItem item = items.get(position);
            // The type comes from getItemViewType so the layout chosen here matches the type the
            // list uses when recycling views.
            ItemType itemType = ItemType.fromCode(getItemViewType(position));

            // A recycled convertView already has the layout for this view type, so inflating is
            // needed only when none is supplied.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (itemType) {
                    case DIVIDER:
                        convertView = inflater.inflate(R.layout.cmn_item_divider, parent, false);
                        break;
                    case LABEL:
                        convertView = inflater.inflate(R.layout.cmn_item_label, parent, false);
                        break;
                    case TEXT:
                        convertView = inflater.inflate(R.layout.cmn_item_text, parent, false);
                        break;
                    case NEXT:
                        convertView = inflater.inflate(R.layout.cmn_item_next, parent, false);
                        break;
                    case IMAGE:
                        convertView = inflater.inflate(R.layout.cmn_item_image, parent, false);
                        break;
                }
            }

            // Divider visibility is set on every bind because recycled views keep the visibility
            // from the row they last showed.
            View divider = convertView.findViewById(R.id.divider);
            if (divider != null)
                divider.setVisibility(item.showDivider ? View.VISIBLE : View.GONE);

            if (itemType == ItemType.IMAGE) {
                TextView nameView = (TextView) convertView.findViewById(R.id.item_name);
                ImageView descView = (ImageView) convertView.findViewById(R.id.item_desc);

                nameView.setText(item.titleRes);

                // Only the header row is handled among IMAGE rows; it shows the avatar and opens
                // the photo chooser when clicked.
                switch (item.titleRes) {
                    case R.string.header:
                        if (profile.icon != null) {
                            // Loads the icon thumbnail into descView, keyed by the user id,
                            // passing the default user drawable and the circle mask shape.
                            imageLoader.load(profile.userId, new View[]{descView},
                                    profile.icon.getThumb(),
                                    R.drawable.vec_default_user, null,
                                    R.drawable.shape_mask_circle);
                        } else {
                            // Without an icon the default user drawable is shown, wrapped and
                            // tinted with the theme's normal icon color.
                            descView.setImageResource(R.drawable.vec_default_user);
                            Drawable dw = android.support.v4.graphics.drawable.DrawableCompat.wrap(descView.getDrawable());
                            android.support.v4.graphics.drawable.DrawableCompat.setTint(dw, ThemeUtils.getThemeColor(context, R.attr.cr_icon_normal));
                            descView.setImageDrawable(dw);
                        }
                        // The listener is set on every bind so a recycled view always opens the
                        // chooser for the row it now shows.
                        convertView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ChoosePhto");
                                showPhotoChooser();
                            }
                        });
                        break;
                }

            } else if (itemType == ItemType.TEXT) {
                TextView nameView = (TextView) convertView.findViewById(R.id.item_name);
                TextView descView = (TextView) convertView.findViewById(R.id.item_desc);

                nameView.setText(item.titleRes);
                switch (item.titleRes) {
                    case R.string.account:
                        descView.setText(AppHelper.getAccount());
                        break;
                }

            } else if (itemType == ItemType.NEXT) {
                TextView nameView = (TextView) convertView.findViewById(R.id.item_name);
                TextView descView = (TextView) convertView.findViewById(R.id.item_desc);
                nameView.setText(item.titleRes);

                // Each case turns one profile field into display text; a null value shows as an
                // empty string.
                String desc = null;
                switch (item.titleRes) {
                    case R.string.nickname:
                        desc = profile.name == null ? "" : profile.name;
                        break;
                    case R.string.sex:
                        // Female is shown unless the stored value is exactly "male", so null or
                        // any other value displays as female.
                        desc = getString(R.string.female);
                        if(profile.sex != null && profile.sex.equals("male"))
                            desc = getString(R.string.male);
                        break;
                    case R.string.brithday:
                        // Birthday is stored as a digit string, parsed to a long and reformatted
                        // from yyyyMMddHHmmss to yyyy-MM-dd, so 19900315000000 shows as
                        // 1990-03-15; a non-numeric string makes Long.parseLong throw.
                        desc = profile.birthday == null ? "" : AppHelper.reformatTime(Long.parseLong(profile.birthday), "yyyyMMddHHmmss", "yyyy-MM-dd");
                        break;
                    case R.string.password:
                        desc = getString(R.string.modify);
                        break;
                    case R.string.baby_nickname:
                        desc = profile.babyName == null ? "" : profile.babyName;
                        break;
                    case R.string.baby_sex:
                        // Shows king unless the stored baby sex is exactly "female", which shows
                        // princess.
                        desc = getString(R.string.king);
                        if (profile.babySex != null && profile.babySex.equals("female"))
                            desc = getString(R.string.princess);
                        break;
                    case R.string.baby_brithday:
                        desc = profile.babyBirthday == null ? "" : AppHelper.reformatTime(Long.parseLong(profile.babyBirthday), "yyyyMMddHHmmss", "yyyy-MM-dd");
                        break;
                }
                descView.setText(desc);

                // Each edit flows the same way: show a dialog, compare the answer with the current
                // value, send only that field to the server, then update profile, the stored copy,
                // and the list; exceptions are printed and leave everything unchanged.
                convertView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        switch (item.titleRes) {
                            case R.string.nickname:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifyName");
                                AppHelper.TextCallback callback = new AppHelper.TextCallback() {
                                    @Override
                                    public void onTextResult(String text) {
                                        try {
                                            // Equal values, including both null, skip the request
                                            // so an unchanged name costs no server call.
                                            if (!AppHelper.equalsNullSafe(text, profile.name)) {
                                                ForumApi.modifyUserInfo(profile.userId, text, null, null, null, null, null, null);
                                                profile.name = text;
                                                AppHelper.setUsername(text);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                AppHelper.showEditTextDialog(ProfileMeAct.this, getString(R.string.edit_name), profile.name, 32, callback);
                            }
                                break;
                            case R.string.sex:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifySex");
                                AppHelper.TextCallback callback = new AppHelper.TextCallback() {
                                    @Override
                                    public void onTextResult(String text) {
                                        try {
                                            // The dialog returns the chosen label, so it is mapped
                                            // back to the stored value: the female label gives
                                            // "female" and anything else gives "male".
                                            String value = text.equals(getString(R.string.female)) ? "female" : "male";
                                            if (!AppHelper.equalsNullSafe(value, profile.sex)) {
                                                ForumApi.modifyUserInfo(profile.userId, null, null, value, null, null, null, null);
                                                profile.sex = value;
                                                AppHelper.setSex(value);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                // Preselects index 1, the male label, when the stored sex is
                                // "male", otherwise index 0; the array order must match this
                                // index.
                                AppHelper.showSingleChoiceDialog(ProfileMeAct.this, getString(R.string.choose_sex),
                                        (!TextUtils.isEmpty(profile.sex) && profile.sex.equals("male")) ? 1 : 0,
                                        new String[]{getString(R.string.female), getString(R.string.male)}, callback);
                            }
                                break;
                            case R.string.brithday:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifyBirthday");
                                AppHelper.TextCallback callback = new AppHelper.TextCallback() {
                                    @Override
                                    public void onTextResult(String text) {
                                        try {
                                            if (!AppHelper.equalsNullSafe(text, profile.birthday)) {
                                                ForumApi.modifyUserInfo(profile.userId, null, null, null, text, null, null, null);
                                                profile.birthday = text;
                                                AppHelper.setBirthday(text);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                // The date picker opens on the stored birthday, or on the current
                                // time if none is stored or it fails to parse with the
                                // yyyyMMddHHmmss pattern.
                                long dateMillis = System.currentTimeMillis();
                                if (profile.birthday != null) {
                                    try {
                                        dateMillis = AppHelper.parseTimestamp(profile.birthday, "yyyyMMddHHmmss");
                                    } catch (ParseException e) {
                                    }
                                }

                                AppHelper.showDatePickerDialog(ProfileMeAct.this,
                                        getString(R.string.choose_brithday), dateMillis, callback);
                            }
                                break;
                            case R.string.password:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifyPwd");
                                // A user without a session is sent to sign-in instead of the reset
                                // screen.
                                if (!AppHelper.isLoggedIn()) {
                                    AppHelper.startSignInForResult(ProfileMeAct.this, 0);
                                    return;
                                }
                                Intent intent = new Intent(ProfileMeAct.this, AccSignUpAct.class);
                                // The reset action is placed as a temporary value before starting
                                // AccSignUpAct.
                                AppHelper.putTempValue(AccSignUpAct.KEY_ACTION, "RESET");
                                startActivityForResult(intent, 0);
                            }
                                break;
                            case R.string.baby_nickname:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifyBabyName");
                                AppHelper.TextCallback callback = new AppHelper.TextCallback() {
                                    @Override
                                    public void onTextResult(String text) {
                                        try {
                                            if (!AppHelper.equalsNullSafe(text, profile.babyName)) {
                                                ForumApi.modifyUserInfo(profile.userId, null, null, null, null, text, null, null);
                                                profile.babyName = text;
                                                AppHelper.setBabyName(text);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                AppHelper.showEditTextDialog(ProfileMeAct.this, getString(R.string.edit_babyname), profile.babyName, 32, callback);
                            }
                                break;
                            case R.string.baby_sex:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifyBabySex");
                                AppHelper.TextCallback callback = new AppHelper.TextCallback() {
                                    @Override
                                    public void onTextResult(String text) {
                                        try {
                                            // The king label maps to "male" and any other label to
                                            // "female", the reverse order of the parent's sex
                                            // mapping.
                                            String value = text.equals(getString(R.string.king)) ? "male" : "female";
                                            if (!AppHelper.equalsNullSafe(value, profile.babySex)) {
                                                ForumApi.modifyUserInfo(profile.userId, null, null, null, null, null, null, value);
                                                profile.babySex = value;
                                                AppHelper.setBabySex(value);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                // Preselects index 1, princess, only when the stored baby sex is
                                // "female".
                                int checkItem = (!TextUtils.isEmpty(profile.babySex) && profile.babySex.equals("female")) ? 1 : 0;
                                AppHelper.showSingleChoiceDialog(ProfileMeAct.this, getString(R.string.choose_sex),
                                        checkItem,
                                        new String[]{getString(R.string.king), getString(R.string.princess)}, callback);
                            }
                                break;
                            case R.string.baby_brithday:
                            {
                                Analytics.getInstance().trackEvent("UI.Click.ProfileMeAct.ModifyBabyBirthday");
                                AppHelper.TextCallback callback = new AppHelper.TextCallback() {
                                    @Override
                                    public void onTextResult(String text) {
                                        try {
                                            if (!AppHelper.equalsNullSafe(text, profile.babyBirthday)) {
                                                ForumApi.modifyUserInfo(profile.userId, null, null, null, null, null, text, null);
                                                profile.babyBirthday = text;
                                                AppHelper.setBabyBirthday(text);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                long dateMillis = System.currentTimeMillis();
                                if (profile.babyBirthday != null) {
                                    try {
                                        dateMillis = AppHelper.parseTimestamp(profile.babyBirthday, "yyyyMMddHHmmss");
                                    } catch (ParseException e) {
                                    }
                                }

                                AppHelper.showDatePickerDialog(ProfileMeAct.this,
                                        getString(R.string.choose_brithday), dateMillis, callback);
                            }
                                break;
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * COUNT's code 6 is one more than the largest row code 5, so every row type from 1 to 5
         * falls in the range 0 to 5.
         */
        @Override
        public int getViewTypeCount() {
            return ItemType.COUNT.getCode();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.getCode();
        }
    }

    /**
     * Immutable description of one row: its type, the string resource for its title, and whether
     * its divider is visible.
     */
    private static class ProfileItem {
        public ProfileItem(ItemType type, int titleRes, boolean showDivider) {
            this.titleRes = titleRes;
            this.type = type;
            this.showDivider = showDivider;
        }

        int titleRes;
        ItemType type;
        boolean showDivider;
    }

    /**
     * Row kinds with integer codes used as ListView view types; COUNT is not a row kind and only
     * gives the number of view types.
     */
    enum ItemType {
        DIVIDER(1),
        LABEL(2),
        TEXT(3),
        NEXT(4),
        IMAGE(5),
        /**
         * COUNT must stay one above the largest row code or a row type would fall outside
         * getViewTypeCount.
         */
        COUNT(6);

        private int code = 1;

        ItemType(int code) {
            this.code = code;
        }

        /**
         * Inverse of getCode for codes 1 to 6.
         */
        public static ItemType fromCode(int code) {
            switch (code) {
                case 1:
                    return DIVIDER;
                case 2:
                    return LABEL;
                case 3:
                    return TEXT;
                case 4:
                    return NEXT;
                case 5:
                    return IMAGE;
                case 6:
                    return COUNT;
                // Unknown codes map to DIVIDER rather than throwing.
                default:
                    return DIVIDER;
            }
        }

        public int getCode() {
            return code;
        }
    }
}
