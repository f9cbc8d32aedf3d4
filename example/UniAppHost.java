/*
 * The start: does the uni-app host's part for this plug-in under Robolectric, and no more. It reads
 * the modules from package.json, creates a module on an Activity when a call first names it, runs
 * the calls of the JSON file in system property "calls" and prints each answer or return value.
 *
 *     mvn -B test -Dtest=UniAppHost -Dcalls=example/label.json
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /** What a call answered or returned, with page images and other long texts shortened. */
    private static String shown(Object reply) {
        // The pattern needs at least 80 characters between quotes and keeps the first 40. A
        // 100-character base64 page shows as its first 40 characters and "...". Strings of up to
        // 79 characters stay whole.
        return JSON.toJSONString(reply).replaceAll("\"([^\"]{40})[^\"]{40,}\"", "\"$1...\"");
    }

    /**
     * Modules are kept by name, so later calls to one module reach the same instance and its
     * state.
     */
    private final Map<String, UniModule> mModules = new HashMap<>();
    private ShadowActivity.PermissionsRequest mAnswered;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Map<String, String> classes = new HashMap<>();
        JSONObject android = JSON.parseObject(read("package.json")).getJSONObject("_dp_nativeplugin").getJSONObject("android");
        for (Object plugin : android.getJSONArray("plugins")) {
            if ("module".equals(((JSONObject) plugin).getString("type"))) {
                classes.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        for (Object item : JSON.parseArray(read(System.getProperty("calls")))) {
            JSONObject call = (JSONObject) item;
            String moduleName = call.getString("module");
            UniModule module = mModules.get(moduleName);
            if (module == null) {
                // A module is made on first use through its public no-argument constructor. A name
                // that package.json does not list as a "module" plug-in gives a null class name,
                // and Class.forName throws.
                module = (UniModule) Class.forName(classes.get(moduleName)).getConstructor().newInstance();
                module.mUniSDKInstance = new UniModule.Instance(activity);
                mModules.put(moduleName, module);
            }
            String label = moduleName + "." + call.getString("method");
            Method method = jsMethod(module, call.getString("method"));
            // Two parameters mean the IAsyncModule form, which answers through the callback.
            // Otherwise the return value is the answer.
            if (method.getParameterCount() == 2) {
                UniJSCallback callback = data -> System.out.println(label + " answered " + shown(data));
                method.invoke(module, call.getJSONObject("options"), callback);
            }
            else {
                System.out.println(label + " returned " + shown(method.invoke(module, call.getJSONObject("options"))));
            }
            // Permissions are answered before the main looper is idled. Results posted by the call
            // or by the grant then run before the next call.
            allowPermissions(activity);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Method jsMethod(UniModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No @UniJSMethod " + name + " in " + module.getClass().getName());
    }

    /** Answers the Activity's permission request as a user allowing it, and hands the result to the modules. */
    private void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric keeps the last request across calls. Comparing it with mAnswered keeps one
        // request from being answered again on every later call.
        if (request == null || request == mAnswered) {
            return;
        }
        mAnswered = request;
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED
        for (UniModule module : mModules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
