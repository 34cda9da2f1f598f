/*
 * Robolectric tests for the profile screens: other users' profiles, follow and follower lists, the
 * account's own page, its post and reply lists, and the image loader's handling of files on the
 * device. The open helpers put the user and the list type into AppHelper temp values before start,
 * as the rows that normally open these screens do. Each test signs in, drives the views, and
 * confirms the effect by querying ForumApi directly through await. server.holdNext, release and
 * stop delay answers or make requests fail, so tests can check that busy or failed rows get their
 * buttons back and that recycled rows show their own user's state.
 */
package com.lorsalix.mamamia2.view.profile;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.MainAct;
import com.lorsalix.mamamia2.view.AppCase;
import com.lorsalix.mamamia2.view.editor.EditorRichDraftAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppCase {

    /**
     * Fetches a user's details through await and casts the answer's data to UserInfo. Tests use it
     * both to hand a user to a screen and to read back what the server stored.
     */
    private static ForumApi.UserInfo user(final int userId) throws Exception {
        return (ForumApi.UserInfo) await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.getUserDetailInfoById(userId, cb);
            }
        }).data;
    }

    private static ProfileOtherAct openProfile(ForumApi.UserInfo user) throws Exception {
        // As a card's avatar does.
        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, user);
        return start(ProfileOtherAct.class, null);
    }

    /**
     * Both the user and the list type go in as temp values before start.
     */
    private static ProfileFollowAct openFollowList(ForumApi.UserInfo user, ProfileFollowAct.FollowType type) {
        // As the profile tab's follow counts do.
        AppHelper.putTempValue(ProfileFollowAct.EXTRA_USER_INFO, user);
        AppHelper.putTempValue(ProfileFollowAct.EXTRA_SRC_TYPE, type);
        return start(ProfileFollowAct.class, null);
    }

    /**
     * The list's owner is the signed-in profile that AppHelper has stored.
     */
    private static ProfilePostAct openMyPosts(ProfilePostAct.SourceType type) {
        // As the profile tab's post rows do.
        AppHelper.putTempValue(ProfilePostAct.userInfoKey, AppHelper.loadUserProfile());
        AppHelper.putTempValue(ProfilePostAct.srcTypeKey, type);
        return start(ProfilePostAct.class, null);
    }

    @Test
    public void followButtonOnAnotherProfileFollowsOnTheServer() throws Exception {
        signIn("alice", "alice123");
        ForumApi.UserInfo carol = user(3);
        final ProfileOtherAct profile = openProfile(carol);
        waitFor(shows(profile, "乐乐妈"));
        final Button follow = (Button) profile.findViewById(R.id.btn_attention);
        // Before the tap the button reads attention; after the server answers it must read
        // cancel-attention.
        assertEquals(profile.getString(R.string.attention), follow.getText().toString());
        follow.performClick();
        waitFor(shows(profile, profile.getString(R.string.cancel_attention)));

        // A fresh screen reads the state and the counts from the server.
        final ProfileOtherAct again = openProfile(carol);
        waitFor(shows(again, again.getString(R.string.cancel_attention)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A fresh screen must show one follower for the followed user, which shows that
                // the follow reached the server and did not only change the button.
                return "1".equals(((TextView) again.findViewById(R.id.item_follower)).getText().toString());
            }
        });
    }

    @Test
    public void profileAndPostsScreensComeBackAfterARotation() throws Exception {
        signIn("alice", "alice123");
        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, user(3));
        // setup takes the activity through create, start and resume. recreate then tears it down
        // and rebuilds it as a rotation would, and the rebuilt screen must still load the user.
        ActivityController<ProfileOtherAct> profile = Robolectric.buildActivity(ProfileOtherAct.class).setup();
        profile.recreate();
        waitFor(shows(profile.get(), "乐乐妈"));
        AppHelper.putTempValue(ProfilePostAct.userInfoKey, user(2));
        AppHelper.putTempValue(ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.PUBLISH);
        ActivityController<ProfilePostAct> posts = Robolectric.buildActivity(ProfilePostAct.class).setup();
        posts.recreate();
        ((ViewPager) posts.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(shows(posts.get(), "孕晚期失眠怎么办？"));
        waitFor(shows(posts.get(), "宝宝三个月夜醒频繁怎么办"));
        assertEquals(posts.get().getString(R.string.she_publish), ((TextView) posts.get().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void followListListsTheFollowedUsers() throws Exception {
        signIn("alice", "alice123");
        ProfileFollowAct list = openFollowList(AppHelper.loadUserProfile(), ProfileFollowAct.FollowType.ATTENTION);
        waitFor(shows(list, "豆豆爸爸"));
        assertTrue(find(list, "儿科王医生") != null);
        // The list holds only followed users; the user with id 3 is not followed in the starting
        // data.
        assertFalse(find(list, "乐乐妈") != null);
        assertEquals(list.getString(R.string.my_attention_user), ((TextView) list.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void myProfileShowsTheAccountAndRenamingReachesTheServer() throws Exception {
        signIn("alice", "alice123");
        // The profile tab's header row.
        final ProfileMeAct me = start(ProfileMeAct.class, null);
        waitFor(shows(me, "小雨妈妈"));
        assertTrue(find(me, "alice") != null);
        // Tapping the name row opens a dialog with a text field, and OK sends the new name.
        tapRow(decor(me), "小雨妈妈");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("雨妈");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(shows(me, "雨妈"));
        // The new name must reach both the server and the profile AppHelper stores.
        assertEquals("雨妈", user(1).name);
        assertEquals("雨妈", AppHelper.loadUserProfile().name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as the host does
    public void avatarPickedAndCroppedReachesTheServer() throws Exception {
        signIn("alice", "alice123");
        ProfileMeAct me = start(ProfileMeAct.class, null);
        waitFor(shows(me, "小雨妈妈"));
        // The header row opens a list of choices; item 0 starts a picture pick, whose result is
        // faked with a media Uri.
        tapRow(decor(me), me.getString(R.string.header));
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Intent pick = shadowOf(me).getNextStartedActivity();
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // After the pick the screen starts a wrapped crop request; the inner intent sits in
        // EXTRA_INTENT and names the output file.
        Intent crop = shadowOf(me).getNextStartedActivity();
        // the crop tool writes its square into the screen's output file
        Uri out = ((Intent) crop.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (InputStream in = getClass().getResourceAsStream("/forumstub/pictures/pic_diamond.png")) {
            // Files.copy without options throws when the target exists, so the screen's output
            // file must not exist yet.
            Files.copy(in, Paths.get(out.getPath()));
        }
        shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The expected avatar name is the MD5 of the cropped file followed by "_1". The server's
        // icon name is checked repeatedly until it matches, since the upload runs asynchronously.
        final String name = AppHelper.md5OfFile(out.getPath()) + "_1";
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return name.equals(user(1).icon.name);
            }
        });
    }

    /** Loads a file on the device into the view as the avatar rows do; returns what the callback got. */
    private static boolean loadLocal(Object token, ImageView view, String path) throws Exception {
        // The callback may run on another thread, so its result goes through an array and a latch.
        // The write comes before countDown, so it is visible once await returns.
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        AppMain.getInstance().getImageLoader().load(token, new View[]{view}, path, -2, new BaseImageLoader.LoadCallback() {
            public void onResult(boolean success, Object object) {
                ok[0] = success;
                done.countDown();
            }
        });
        // Waits at most ten seconds, so a missing callback fails with "no result" instead of
        // hanging the test.
        assertTrue("no result", done.await(10, TimeUnit.SECONDS));
        return ok[0];
    }

    /**
     * Copies a test picture into AppConfig.picDir under a "local_" name, replacing any copy an
     * earlier test left, and returns its path.
     */
    private static String storedPicture(String name) throws Exception {
        File file = new File(AppConfig.picDir, "local_" + name);
        file.getParentFile().mkdirs();
        try (InputStream in = ProfileJobsTest.class.getResourceAsStream("/forumstub/pictures/" + name)) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    /**
     * Compares the file's canonical path with each open descriptor of this process, so a stream
     * left open after loading is found. It relies on /proc/self/fd, which exists on Linux.
     */
    private static boolean isOpen(String path) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles())
            if (new File(path).getCanonicalPath().equals(fd.getCanonicalPath()))
                return true;
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as the host does
    public void pictureOnTheDeviceReportsClosesItsFileAndSparesAReusedRow() throws Exception {
        // A bare Activity hosts the ImageView so the view is attached to a window.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(host);
        host.setContentView(view);
        // Each token stands for a list row. rowB is used twice to act as a row that is bound
        // again.
        Object rowB = new Object();
        String a = storedPicture("pic_diamond.png"), b = storedPicture("pic_square.png");
        assertTrue(loadLocal(rowB, view, b));
        // Once the callback reports success, the loader must have closed the file.
        assertFalse(isOpen(b));
        idle();
        Bitmap shownB = ((BitmapDrawable) view.getDrawable()).getBitmap();

        // another token's picture is decoded and waits to be shown when the row is bound to rowB again
        assertTrue(loadLocal(new Object(), view, a));
        // b is loaded again for rowB without a callback. The view must end with the very same
        // bitmap object, so the picture loaded for the other token did not replace it.
        AppMain.getInstance().getImageLoader().load(rowB, new View[]{view}, b, -2);
        idle();
        assertSame(shownB, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // A text file in the picture folder cannot be decoded, so the callback must report
        // failure.
        File text = new File(AppConfig.picDir, "local_note.txt");
        Files.write(text.toPath(), "not a picture".getBytes("utf-8"));
        assertFalse(loadLocal(new Object(), view, text.getPath()));
    }

    @Test
    public void postsRowOfAnotherProfileListsTheirPosts() throws Exception {
        signIn("alice", "alice123");
        ProfileOtherAct profile = openProfile(user(2));
        // The she-publish row on another user's profile opens that user's posts, and the title
        // shows the matching label.
        tapRow(decor(profile), profile.getString(R.string.she_publish));
        ProfilePostAct posts = next(profile, ProfilePostAct.class);
        waitFor(shows(posts, "宝宝三个月夜醒频繁怎么办"));
        assertEquals(posts.getString(R.string.she_publish), ((TextView) posts.findViewById(R.id.title)).getText().toString());
        assertFalse(find(posts, "备孕半年终于好孕了，分享经验") != null);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void profileTabShowsTheSignedInUserAndOpensTheDraftBox() throws Exception {
        signIn("alice", "alice123");
        MainAct main = start(MainAct.class, null);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_profile);
        waitFor(shows(main, "小雨妈妈"));
        // The follow count 2 and follower count 3 come from the starting data for the signed-in
        // account.
        assertEquals("2", ((TextView) main.findViewById(R.id.item_attention)).getText().toString());
        assertEquals("3", ((TextView) main.findViewById(R.id.item_follower)).getText().toString());
        tapRow(decor(main), main.getString(R.string.draft_box));
        next(main, EditorRichDraftAct.class);
    }

    @Test
    public void followRulesOwnListUnfollowsOwnProfileHasNoButtonSignedOutAsksToSignIn() throws Exception {
        signIn("alice", "alice123");
        final ProfileFollowAct list = openFollowList(AppHelper.loadUserProfile(), ProfileFollowAct.FollowType.ATTENTION);
        waitFor(shows(list, "豆豆爸爸"));
        final TextView bobButton = (TextView) ((View) find(list, "豆豆爸爸").getParent()).findViewById(R.id.item_btn);
        assertEquals(list.getString(R.string.cancel_attention), bobButton.getText().toString());
        // On the account's own following list the button unfollows. It reads attention again once
        // the server answers and the button is shown.
        bobButton.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bobButton.isShown() && list.getString(R.string.attention).equals(bobButton.getText().toString());
            }
        });
        // The server confirms that the user with id 2 is no longer followed.
        assertEquals(Boolean.FALSE, await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.getUserAttentionState(2, cb);
            }
        }).data);

        ProfileOtherAct own = openProfile(AppHelper.loadUserProfile());
        // The account's own profile does not show a follow button.
        assertFalse(own.findViewById(R.id.btn_attention).isShown());

        // Once signed out, tapping follow on another profile opens the sign-in screen.
        AppHelper.clearSession();
        ProfileOtherAct other = openProfile(user(3));
        other.findViewById(R.id.btn_attention).performClick();
        next(other, com.lorsalix.mamamia2.view.setting.account.AccSignInAct.class);
    }

    @Test
    public void failedPageOfTheFollowListIsNotTakenForTheLastOne() throws Exception {
        signIn("alice", "alice123");
        // Thirty new accounts are signed up and followed, so the following list is long enough to
        // need more pages.
        for (int i = 0; i < 30; i++) {
            final String account = "mum" + i;
            final ForumApi.SignInfo mum = (ForumApi.SignInfo) await(new Request() {
                public long send(ForumApi.RequestCallback cb) {
                    return ForumApi.signUp(account, "mum12345", cb);
                }
            }).data;
            await(new Request() {
                public long send(ForumApi.RequestCallback cb) {
                    return ForumApi.attentionUser(mum.userId, cb);
                }
            });
        }
        ProfileFollowAct list = openFollowList(AppHelper.loadUserProfile(), ProfileFollowAct.FollowType.ATTENTION);
        waitFor(shows(list, "mum29"));
        // With the server stopped, the next page request fails. The list must not then show the
        // no-more-data footer, which would mean the failure was taken for the end of the list.
        server.stop();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        for (int i = 0; i < 20; i++) {
            rows.scrollListBy(1000);
            idle();
            Thread.sleep(20);
        }
        assertFalse(find(list, list.getString(R.string.cmn_data_msg_notMore)) != null);
    }

    @Test
    public void followButtonStaysBusyWhenItsRowIsReboundAndComesBackAfterAFailure() throws Exception {
        signIn("alice", "alice123");
        final ProfileFollowAct list = openFollowList(AppHelper.loadUserProfile(), ProfileFollowAct.FollowType.ATTENTION);
        waitFor(shows(list, "豆豆爸爸"));
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        View bob = (View) find(list, "豆豆爸爸").getParent();
        final TextView bobButton = (TextView) bob.findViewById(R.id.item_btn);
        // The unfollow request is held so that the row can be bound again while the request is in
        // flight.
        server.holdNext("unattentionUser");
        bobButton.performClick();
        // the row is bound again before the answer comes
        rows.getAdapter().getView(rows.getPositionForView(bob), bob, rows);
        assertFalse(bobButton.isEnabled() || bobButton.isShown());
        server.release();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bobButton.isShown() && list.getString(R.string.attention).equals(bobButton.getText().toString());
            }
        });

        // With the server stopped the next request fails; after the network-error toast the button
        // comes back enabled with its earlier label.
        server.stop();
        final TextView daveButton = (TextView) ((View) find(list, "儿科王医生").getParent()).findViewById(R.id.item_btn);
        daveButton.performClick();
        waitFor(toasted(list.getString(R.string.network_error)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return daveButton.isShown() && daveButton.isEnabled();
            }
        });
        assertEquals(list.getString(R.string.cancel_attention), daveButton.getText().toString());
    }

    @Test
    public void failedDeletesGiveTheRowsTheirDeleteButtonBack() throws Exception {
        signIn("alice", "alice123");
        ProfilePostAct replies = openMyPosts(ProfilePostAct.SourceType.REPLY);
        ProfilePostAct questions = openMyPosts(ProfilePostAct.SourceType.ATTENTION);
        waitFor(shows(replies, "谢谢医生！"));
        waitFor(shows(questions, "孕晚期失眠怎么办？"));
        // Both lists load before the server stops, so only the delete requests fail.
        server.stop();
        final TextView[] buttons = {deleteButton(find(replies, "谢谢医生！"), R.id.reply_hide),
                deleteButton(find(questions, "孕晚期失眠怎么办？"), R.id.post_hide)};
        for (final TextView button : buttons) {
            button.performClick();
            waitFor(toasted(button.getContext().getString(R.string.network_error)));
            // Clearing the recorded toasts makes the second pass wait for its own toast.
            ShadowToast.reset();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return button.isEnabled() && button.getContext().getString(R.string.delete).equals(button.getText().toString());
                }
            });
        }
    }

    /**
     * Climbs from the text to the list's direct child, the whole row, so the button is looked up
     * across the entire row.
     */
    private static TextView deleteButton(View row, int id) {
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        return (TextView) row.findViewById(id);
    }

    @Test
    public void followersListMarksTheUsersIFollowBack() throws Exception {
        signIn("alice", "alice123");
        ProfileFollowAct list = openFollowList(AppHelper.loadUserProfile(), ProfileFollowAct.FollowType.FOLLOWER);
        waitFor(shows(list, "乐乐妈"));
        final View bob = (View) find(list, "豆豆爸爸").getParent();
        View carol = (View) find(list, "乐乐妈").getParent();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A follower the account follows back shows the mutual-follow label; one it does
                // not follow back shows attention.
                return find(bob, bob.getContext().getString(R.string.already_each_attention)) != null;
            }
        });
        assertEquals(list.getString(R.string.attention), ((TextView) carol.findViewById(R.id.item_btn)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h100dp") // room for less than one row: rows scrolled off are reused
    public void recycledFollowRowShowsItsOwnUsersState() throws Exception {
        signIn("alice", "alice123");
        // Unfollowing user 2 first leaves exactly one follower who is followed back, as the note
        // below lists.
        await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.unattentionUser(2, cb);
            }
        });
        // followers newest first: 儿科王医生 (followed back), 乐乐妈, 豆豆爸爸
        ProfileFollowAct list = openFollowList(AppHelper.loadUserProfile(), ProfileFollowAct.FollowType.FOLLOWER);
        waitFor(shows(list, list.getString(R.string.already_each_attention)));
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // Scrolls in small steps until the last follower's row is bound. With room for less than
        // one row, that row reuses a view scrolled off earlier.
        while (find(rows, "豆豆爸爸") == null) {
            rows.scrollListBy(20);
            idle();
        }
        View bob = (View) find(rows, "豆豆爸爸").getParent();
        // The reused view must show attention for this user, not a label left from the row it
        // showed before.
        assertEquals(list.getString(R.string.attention), ((TextView) bob.findViewById(R.id.item_btn)).getText().toString());
    }

    @Test
    public void myRepliesListShowsRepliesAndAnswersInTheirTabs() throws Exception {
        signIn("alice", "alice123");
        // The profile tab's "my replies" row.
        ProfilePostAct replies = openMyPosts(ProfilePostAct.SourceType.REPLY);
        final ViewPager pager = (ViewPager) replies.findViewById(R.id.viewPager);
        waitFor(shows(replies, "谢谢医生！"));
        // Page 0 holds replies only, so the answer text must be absent there.
        assertFalse(find(pager.getChildAt(0), "睡前泡脚、听轻音乐会有帮助。") != null);
        // no loading cover is left over the rows
        assertFalse(find(replies, replies.getString(R.string.detail_widget_dataLoading)) != null);
        // Page 1 loads the answers once it is selected.
        pager.setCurrentItem(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(pager.getChildAt(1), "睡前泡脚、听轻音乐会有帮助。") != null;
            }
        });
        assertFalse(find(pager.getChildAt(1), "谢谢医生！") != null);

        // the row's delete button removes the reply on the server
        View row = find(pager.getChildAt(0), "谢谢医生！");
        // Climbs to the list's direct child so that the delete button anywhere in the row can be
        // found.
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        row.findViewById(R.id.reply_hide).performClick();
        // Reads the account's replies repeatedly until the one with id 7, the reply deleted here,
        // is gone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (ForumApi.Reply reply : (ArrayList<ForumApi.Reply>) await(new Request() {
                    public long send(ForumApi.RequestCallback cb) {
                        return ForumApi.getUserReplys(1, 1, new int[]{1}, 0, 10, cb);
                    }
                }).data)
                    if (reply.id == 7)
                        return false;
                return true;
            }
        });
    }
}
