// The host that stands in for an Android device: it runs the app under Robolectric from its launcher
// activity against the forum server stand-in, then prints the screen it reaches and writes a PNG of it.
package forumstub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        ForumServer server = ForumServer.start(0);
        Settings.getInstance().put("debug_host", "127.0.0.1:" + server.port());
        Application app = RuntimeEnvironment.getApplication();
        // A device creates the bound service the app asks for; Robolectric leaves that to its host.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonService.class),
                Robolectric.setupService(CommonService.class).onBind(null));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        long end = System.currentTimeMillis() + 30000;
        while (activity == null || intent != null || !showsList(activity.getWindow().getDecorView())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no list shown within 30 s on " + activity);
            if (intent != null && intent.getComponent() != null) {
                System.out.println("-> " + intent.getComponent().getClassName());
                // Robolectric only records the activities the app starts, where a device would
                // launch them, so each recorded intent is built and set up here; the activity
                // before it is left as it was, not paused or stopped as on a device.
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            } else if (intent != null) {
                // The permission dialog: the person allows what the app asks for.
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                System.out.println("allowed " + Arrays.toString(asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            // Robolectric's main-looper clock stands still until advanced, unlike a device's, so
            // each pass moves it 100 ms to run posted and delayed messages; the sleep gives the
            // app's other threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View decor = activity.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String png = System.getProperty("screenshot", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== texts on screen:");
        printTexts(decor);
        System.out.println("== screenshot: " + png);
        server.stop();
    }

    /** A list on screen with rows of its own, besides its header and footer. */
    private static boolean showsList(View v) {
        if (v instanceof ListView && v.getGlobalVisibleRect(new Rect())) {
            ListView list = (ListView) v;
            return list.getAdapter() != null
                    && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsList(((ViewGroup) v).getChildAt(i)))
                    return true;
        return false;
    }

    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())
                && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
