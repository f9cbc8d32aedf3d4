package com.syrovia.lpapi.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Attaches both modules to a Robolectric Activity, as the uni-app host does, with a new bridge for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Activity activity;
    protected LPAPIModule async = new LPAPIModule();
    protected LPAPISyncModule sync = new LPAPISyncModule();
    protected final List<Object> replies = new ArrayList<>();

    @Before
    public void attach() throws Exception {
        // Clearing the bridge's static instance starts each test with no printer, job or settings
        // left from the one before.
        Field instance = LPAPIBridge.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Printed files go to a fresh temporary folder for each test.
        System.setProperty("lpapi.output", folder.newFolder("printed").getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both modules share one Activity, as in the host.
        async.mUniSDKInstance = new UniModule.Instance(activity);
        sync.mUniSDKInstance = new UniModule.Instance(activity);
    }

    /** Calls an LPAPIModule method, runs the main looper and gives the last answer, or null. */
    protected JSONObject async(String method, String options) throws Exception {
        // Only this call's answers are kept. If it answers more than once, the last answer is
        // returned.
        replies.clear();
        LPAPIModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(async, JSON.parseObject(options), (UniJSCallback) replies::add);
        // Answers posted to the main looper arrive during idle. A call still unanswered afterwards
        // gives null.
        idle();
        return replies.isEmpty() ? null : (JSONObject) replies.get(replies.size() - 1);
    }

    protected JSONObject sync(String method, String options) throws Exception {
        return (JSONObject) LPAPISyncModule.class.getMethod(method, JSONObject.class).invoke(sync, JSON.parseObject(options));
    }

    protected static int code(JSONObject reply) {
        return reply.getIntValue("code");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page of the job, decoded from getJobPages. */
    protected Bitmap page(int index) throws Exception {
        byte[] jpeg = Base64.decode(sync("getJobPages", "{}").getJSONArray("data").getString(index), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Whether the pixel at (x, y) mm, at 8 dots per mm, is dark. */
    protected static boolean black(Bitmap bitmap, double x, double y) {
        int p = bitmap.getPixel((int) (x * 8), (int) (y * 8));
        // The weights are in thousandths, and below 128 of 255 counts as dark. Grey 150 gives
        // 150000, so it is not dark.
        return Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000;
    }

    /** Whether any pixel in the box (mm) is dark. */
    protected static boolean ink(Bitmap bitmap, double left, double top, double right, double bottom) {
        // A step of 0.125 mm is one dot, so every dot in the box is tested. The right and bottom
        // edges are left out.
        for (double x = left; x < right; x += .125) {
            for (double y = top; y < bottom; y += .125) {
                if (black(bitmap, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A 2 x 1 image, black on the left and grey (150) on the right. */
    protected static Bitmap blackAndGreyImage() {
        return Bitmap.createBitmap(new int[]{Color.BLACK, Color.rgb(150, 150, 150)}, 2, 1, Bitmap.Config.ARGB_8888);
    }

    /** blackAndGreyImage as a data URL. */
    protected static String blackAndGrey() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blackAndGreyImage().compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 on one line inside the data URL.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
