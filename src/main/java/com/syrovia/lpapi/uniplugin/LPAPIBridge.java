/*
 * Bridges a script layer to the LPAPI label-printer library. Each public method reads its
 * parameters from a fastjson JSONObject, calls the one LPAPI instance and wraps the outcome with
 * getResult, giving code 0 for success or 2 for failure plus an optional data field. openPrinter,
 * printImage and commitJob are asynchronous: they store a UniJSCallback in a field, and the LPAPI
 * callback answers it once the connection state or print progress reaches a final value. All other
 * methods return at once. Most drawing methods apply optional orientation and alignment overrides
 * just around a single draw call, then put back the values they read beforehand. Images arrive as
 * base64 data URLs and leave as plain base64 JPEG strings.
 */
package com.syrovia.lpapi.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the shared LPAPI instance and the two pending script callbacks; every public method
 * returns a JSONObject built by getResult, so script always sees the same code/data shape.
 */
public class LPAPIBridge {

    /**
     * Log tag is the fully qualified class name.
     */
    private static final String TAG = LPAPIBridge.class.getName();

    /**
     * Request code sent with the Bluetooth permission request in the constructor; a
     * permission-result handler must compare against this value to recognise that request.
     */
    public static final int REQUEST_CODE_PERMISSION = 11111;

    private static final String PARAMS_ADDRESS_TYPE = "addressType";
    private static final String PARAMS_MAC_ADDRESS = "macAddress";
    private static final String PARAMS_NAME = "name";
    /**
     * Same key text as PARAMS_NAME, so the connection result from onStateChange and the address
     * lists both use "name".
     */
    private static final String PARAMS_SHOWN_NAME = "name";
    private static final String PARAMS_VALUE = "value";
    private static final String PARAMS_WIDTH = "width";
    private static final String PARAMS_HEIGHT = "height";
    private static final String PARAMS_ORIENTATION = "orientation";
    private static final String PARAMS_RADIUS = "radius";
    private static final String PARAMS_X = "x";
    private static final String PARAMS_Y = "y";
    private static final String PARAMS_X1 = "x1";
    private static final String PARAMS_Y1 = "y1";
    private static final String PARAMS_X2 = "x2";
    private static final String PARAMS_Y2 = "y2";
    private static final String PARAMS_DASH_LEN = "dashLen";
    private static final String PARAMS_ALIGNMENT = "alignment";
    private static final String PARAMS_COLOR = "color";
    private static final String PARAMS_TYPE = "type";
    private static final String PARAMS_TEXT = "text";
    private static final String PARAMS_FONT_STYLE = "fontStyle";
    private static final String PARAMS_LINE_SPACE = "lineSpace";
    private static final String PARAMS_AUTO_RETURN = "autoReturn";
    private static final String PARAMS_FONT_NAME = "fontName";
    private static final String PARAMS_ECC_LEVEL = "eccLevel";
    private static final String PARAMS_LINE_WIDTH = "lineWidth";
    private static final String PARAMS_FILL = "fill";
    private static final String PARAMS_CORNER_WIDTH = "cornerWidth";
    private static final String PARAMS_CORNER_HEIGHT = "cornerHeight";
    private static final String PARAMS_THRESHOLD = "threshold";
    private static final String PARAMS_IMAGE = "image";
    private static final String PARAMS_FONT_HEIGHT = "fontHeight";
    private static final String PARAMS_TEXT_HEIGHT = "textHeight";
    private static final String PARAMS_ALIGN_HOR = "horizontalAlignment";
    private static final String PARAMS_ALIGN_VER = "verticalAlignment";

    /**
     * Whole-string match for a data URL whose image subtype has three or four lowercase letters,
     * e.g. "data:image/png;base64,..." or "data:image/jpeg;base64,..."; "svg+xml" does not match,
     * and because the dot does not cross line terminators, base64 text containing line breaks
     * fails too.
     */
    private static final String REG_IMG_BASE64 = "^data:image/[a-z]{3,4};base64,.*";
    /**
     * Used by drawImage when threshold is missing or not positive.
     */
    private static final int DEFAULT_THRESHOLD = 192;
    /**
     * Used by drawCircle and fillCircle when radius is missing or not positive.
     */
    private static final double DEFAULT_RADIUS = 10.;
    /**
     * Used when lineWidth is missing in drawRectangle, or missing or not positive in the other
     * outline shapes and lines.
     */
    private static final double DEFAULT_LINE_WIDTH = .4;

    /**
     * Pending answer for openPrinter, cleared once onStateChange reports a final state; a second
     * openPrinter before the first is answered overwrites it, so only the latest caller hears the
     * outcome.
     */
    private UniJSCallback mOpenPrinterCallback;
    /**
     * This callback is the only path by which asynchronous connection and print outcomes reach
     * script; it reads both callback fields and returns early when the relevant one is null.
     */
    private final LPAPI mApi = LPAPI.Factory.createInstance( new LPAPI.Callback() {
        @Override
        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            if (mOpenPrinterCallback == null)
                return;
            JSONObject data = new JSONObject();
            // Both connected variants count as success; the data carries the shown name, address
            // type and MAC address of the address reported with the state.
            if (state == IDzPrinter.PrinterState.Connected || state == IDzPrinter.PrinterState.Connected2) {
                data.put(PARAMS_SHOWN_NAME, address.shownName);
                data.put(PARAMS_ADDRESS_TYPE, address.addressType);
                data.put(PARAMS_MAC_ADDRESS, address.macAddress);
                mOpenPrinterCallback.invoke(getResult(data, true));
            }
            else if (state == IDzPrinter.PrinterState.Disconnected) {
                mOpenPrinterCallback.invoke(getResult(null, false));
            }
            else {
                // An intermediate state, such as connecting, keeps the callback for the final one.
                return;
            }

            // Cleared once the request is answered so a later reconnect or disconnect cannot
            // invoke a callback whose request is already finished.
            mOpenPrinterCallback = null;
        }

        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress address, Object formatJob, IDzPrinter.PrintProgress progress, Object data) {
            if (mPrintCallback == null)
                return;
            // Only the two final outcomes are answered; other progress values leave the callback
            // waiting. On success the extra data is wrapped as {"addiInfo": data}; when that data
            // is null getJsonData returns null and the result holds only code 0.
            if (progress == IDzPrinter.PrintProgress.Success) {
                mPrintCallback.invoke(getResult(getJsonData("addiInfo", data), true));
            }
            else if (progress == IDzPrinter.PrintProgress.Failed) {
                mPrintCallback.invoke(getResult(null, false));
            }
        }

        // Detailed progress and discovery events are received but not passed on to script.
        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {

        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo printerInfo) {

        }
    });

    /**
     * Above Android 11 (API level 30) the Bluetooth scan and connect permissions are runtime
     * permissions, so they are requested here; a null activity or an older platform skips the
     * request entirely.
     */
    public LPAPIBridge(Activity activity) {
        if (activity != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            PermissionControler.requestPermissions(activity, new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            }, REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Single shared bridge, created lazily by getInstance.
     */
    private static LPAPIBridge sInstance;


    /**
     * The activity matters only on the first call, which constructs the bridge and requests
     * permissions; later calls return the existing instance and ignore the argument.
     */
    public static LPAPIBridge getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new LPAPIBridge(activity);
        }
        return sInstance;
    }

    /**
     * Builds {"code": code, "data": data} and leaves out the data key when data is null, e.g.
     * getResult(null, 2) gives {"code": 2}.
     */
    public static JSONObject getResult(Object data, int code) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    /**
     * Maps true to code 0 and false to code 2; every public method in this class reaches getResult
     * through this mapping.
     */
    public static JSONObject getResult(Object data, boolean flag) {
        return getResult(data, flag ? 0 : 2);
    }

    public static JSONObject getResult(boolean flag) {
        // Overload resolution picks getResult(Object, boolean) with the flag boxed as data, so
        // true gives {"code":0,"data":true} and false gives {"code":2,"data":false}.
        return getResult(flag, flag);
    }

    /**
     * Returns null for anything that is not a matching data URL, for base64 that fails to decode,
     * and for bytes BitmapFactory cannot turn into an image.
     */
    public static Bitmap getBitmap(String data) {
        if (!isBase64Image(data)) return null;
        Bitmap bitmap = null;
        try {
            // The payload is the text between the first and second comma. An empty payload such as
            // "data:image/png;base64," splits into one element, so split[1] throws and the catch
            // returns null.
            String[] split = data.split(",");
            byte[] decode = Base64.decode(split[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        }
        catch (Exception e) { return null; }

        return bitmap;
    }

    public static boolean isBase64Image(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        else
            return url.matches(REG_IMG_BASE64);
    }

    /**
     * Encodes as JPEG at quality 100 and then as base64 with Base64.DEFAULT, which inserts line
     * breaks; the text has no "data:image/...;base64," prefix, so it will not pass isBase64Image
     * as is. A null bitmap gives null.
     */
    public static String getBase64(Bitmap bit) {
        if (null == bit) {
            return null;
        }
        String base64 = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (null != bos) {
                    bos.close();
                }
            }
            catch (IOException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, Arrays.toString(e.getStackTrace()));
            }
        }
        return base64;
    }

    /**
     * Accepts dashLen either as a JSON array, e.g. [2, 1], or as a comma-separated string, e.g.
     * "2,1"; both give {2.0, 1.0}. A single number, e.g. 2, gives {2.0}.
     */
    public static double[] getDashLen(JSONObject params) {
        List<Double> rs = new ArrayList<>();
        // Only a List value is read as an array; for any other value getString gives its text, so
        // a number 2 becomes "2" and goes through the split branch.
        JSONArray array = params.get(PARAMS_DASH_LEN) instanceof List ? params.getJSONArray(PARAMS_DASH_LEN) : null;
        String dashLenStr = params.getString(PARAMS_DASH_LEN);
        try {
            // An empty array falls through to the string branch, where its text "[]" fails to
            // parse and the method returns an empty array.
            if (null != array && array.size() > 0) {
                for (int i = 0; i < array.size(); i++) {
                    rs.add(array.getDoubleValue(i));
                }
            }
            else if (null != dashLenStr && !TextUtils.isEmpty(dashLenStr)) {
                for (String s: dashLenStr.split(",")) {
                    // Parsing is all or nothing: "2,x" adds 2.0 and then throws on "x", and the
                    // catch discards the partial list, so drawLine draws solid and drawDashLine
                    // uses its default pattern.
                    rs.add(Double.valueOf(s));
                }
            }
            if (rs.size() > 0) {
                double[] dashLen = new double[rs.size()];
                for (int i = 0; i < rs.size(); i ++) {
                    dashLen[i] = rs.get(i);
                }
                return dashLen;
            }
        }
        catch (Exception e) {
            Log.i(TAG, "[[["+e.getMessage()+"]]]");
            Log.i(TAG, Arrays.toString(e.getStackTrace()));
        }
        // Empty rather than null, so callers only test the length.
        return new double[0];
    }

    /**
     * Puts data under key, creating result when it is null; an empty key becomes "data". When data
     * is null nothing is added and result comes back as given, which may be null.
     */
    public JSONObject getJsonData(String key, Object data, JSONObject result) {
        if (data != null) {
            if (TextUtils.isEmpty(key)) {
                key = "data";
            }
            if (null == result) {
                result = new JSONObject();
            }
            result.put(key, data);
        }
        return result;
    }

    public JSONObject getJsonData(String key, Object data) {
        return getJsonData(key, data, null);
    }

    /**
     * A null params object sends a null name; the answer is always code 0 with an array of {name,
     * macAddress, addressType}, empty when the library returns null or no addresses.
     */
    public JSONObject getAllPrinterAddresses(JSONObject params) {
        String name = params == null ? null : params.getString(PARAMS_NAME);

        List<IDzPrinter.PrinterAddress> addresses = mApi.getAllPrinterAddresses(name);
        JSONArray array = new JSONArray();
        if (addresses != null) {
            for (IDzPrinter.PrinterAddress address : addresses) {
                JSONObject data = new JSONObject();
                data.put(PARAMS_NAME, address.shownName);
                data.put(PARAMS_MAC_ADDRESS, address.macAddress);
                data.put(PARAMS_ADDRESS_TYPE, address.addressType);
                array.add(data);
            }
        }
        return getResult(array, true);
    }

    public void openPrinter(JSONObject params, UniJSCallback callback) {
        String name = params == null ? null : params.getString(PARAMS_NAME);
        // An open printer is reused when no name is asked for or the name matches the open one
        // ignoring case, and the callback is then answered at once with getPrinterInfo.
        if (mApi.isPrinterOpened()) {
            String openedName = mApi.getPrinterName();
            if (name == null || TextUtils.isEmpty(name) || name.equalsIgnoreCase(openedName)) {
                callback.invoke(getPrinterInfo());
                return;
            }
        }

        // Stored before the call because the outcome arrives later through onStateChange.
        mOpenPrinterCallback = callback;
        // When the call is refused, no state change will follow, so the callback is cleared and
        // answered here with failure.
        if (!mApi.openPrinter(name)) {
            mOpenPrinterCallback = null;
            callback.invoke(getResult(false));
        }
    }

    /**
     * Blocking counterpart of openPrinter with the same reuse rule; after a fresh open the data is
     * the library's PrinterInfo object itself, not the mapped keys that getPrinterInfo builds.
     */
    public JSONObject openPrinterSync(JSONObject params) {
        String name = params == null ? null : params.getString(PARAMS_NAME);
        if (mApi.isPrinterOpened()) {
            String openedName = mApi.getPrinterName();
            if (name == null || TextUtils.isEmpty(name) || name.equalsIgnoreCase(openedName)) {
                return getPrinterInfo();
            }
        }

        if (mApi.openPrinterSync(name)) {
            return getResult(mApi.getPrinterInfo(), true);
        }
        return getResult(false);
    }

    public JSONObject getPrinterName() {
        String name = mApi.getPrinterName();
        // When the library returns no name the result is just {"code":0}.
        return getResult(name, true);
    }

    /**
     * Copies PrinterInfo fields under script-facing keys (deviceAddress becomes macAddress,
     * deviceAddrType becomes addressType); with no info the data is an empty object and the code
     * is still 0.
     */
    public JSONObject getPrinterInfo() {
        JSONObject data = new JSONObject();
        IDzPrinter.PrinterInfo printerInfo = mApi.getPrinterInfo();
        if (printerInfo != null) {
            data.put("name", printerInfo.deviceName);
            data.put("macAddress", printerInfo.deviceAddress);
            data.put("deviceWidth", printerInfo.deviceWidth);
            data.put("deviceType", printerInfo.deviceType);
            data.put("deviceDPI", printerInfo.deviceDPI);
            data.put("addressType", printerInfo.deviceAddrType);
        }
        return getResult(data, true);
    }

    /**
     * Reports {"name": constant name, "value": ordinal}; the ordinal follows the declaration order
     * of the library's enum, so script that compares numbers depends on that order.
     */
    public JSONObject getPrinterState() {
        IDzPrinter.PrinterState state = mApi.getPrinterState();
        JSONObject result = getJsonData("name", state.name());
        result = getJsonData("value", state.ordinal(), result);
        return getResult(result, true);
    }

    /**
     * Unlike getAllPrinterAddresses, a null params object sends an empty name rather than null.
     * Only the first address is returned; with none the data is an empty object, so code 0 does
     * not mean a printer was found.
     */
    public JSONObject getFirstPrinter(JSONObject params) {
        String name = params == null ? "" : params.getString(PARAMS_NAME);
        List<IDzPrinter.PrinterAddress> addresses = mApi.getAllPrinterAddresses(name);
        JSONObject result = new JSONObject();
        if (addresses != null && addresses.size() > 0) {
            IDzPrinter.PrinterAddress address = addresses.get(0);
            result.put(PARAMS_NAME, address.shownName);
            result.put(PARAMS_MAC_ADDRESS, address.macAddress);
            result.put(PARAMS_ADDRESS_TYPE, address.addressType);
        }
        return getResult(result, true);
    }

    public JSONObject isPrinterOpened() {
        return getResult(mApi.isPrinterOpened());
    }

    /**
     * Picks the check by which keys are non-empty: both use the two-argument check, otherwise
     * whichever one is present is checked alone, and with neither the answer is false without
     * calling the library.
     */
    public JSONObject isPrinterSupported(JSONObject params) {
        String name = params == null ? "" : params.getString(PARAMS_NAME);
        String model = params == null ? "" : params.getString("model");
        boolean supported = false;
        if (!TextUtils.isEmpty(model) && !TextUtils.isEmpty(name)) {
            supported = IDzPrinter.Factory.isPrinterSupported(name, model);
        }
        else if (!TextUtils.isEmpty(name)) {
            supported = IDzPrinter.Factory.isPrinterSupported(name);
        }
        else if (!TextUtils.isEmpty(model)){
            supported = IDzPrinter.Factory.isPrinterSupported(model);
        }
        return getResult(supported);
    }

    /**
     * The library call's outcome is not inspected; script always gets code 0, as with closePrinter
     * below.
     */
    public JSONObject cancel() {
        mApi.cancel();
        return getResult(true);
    }
    public JSONObject closePrinter() {
        mApi.closePrinter();
        return getResult(true);
    }

    /**
     * Returns an immediate result and also reports the final outcome through onPrintProgress; the
     * callback gets the failure here directly when the image is not a data URL, does not decode,
     * or the library refuses the job.
     */
    public JSONObject printImage(JSONObject params, UniJSCallback callback) {
        String image = params.getString(PARAMS_IMAGE);
        // getBitmap repeats the data-URL check; a plain path or URL is not accepted here, unlike
        // drawImage.
        Bitmap bitmap = isBase64Image(image) ? getBitmap(image) : null;
        if (bitmap != null) {
            // Stored only once an image has decoded, because otherwise the callback is answered
            // directly below.
            mPrintCallback = callback;
        }
        boolean success = bitmap != null && mApi.printBitmap(bitmap, getPrintParams(params));
        JSONObject data = getResult(success);
        if (!success && callback != null) {
            callback.invoke(data);
        }
        return data;
    }

    /**
     * Pending answer for printImage and commitJob, read by onPrintProgress.
     */
    private UniJSCallback mPrintCallback = null;
    /**
     * Keys are read from the script parameters and copied unchanged into the Bundle, e.g.
     * {"PRINT_COPIES": 2} becomes PRINT_COPIES=2.
     */
    private static final String P_DIRECTION = "PRINT_DIRECTION";
    private static final String P_GAP_TYPE = "GAP_TYPE";
    private static final String P_DENSITY = "PRINT_DENSITY";
    private static final String P_SPEED = "PRINT_SPEED";
    private static final String P_COPIES = "PRINT_COPIES";
    private static final String P_THRESHOLD = "IMAGE_THRESHOLD";

    /**
     * Copies only the keys that are present; a null params object yields an empty Bundle, so no
     * print options are set.
     */
    private Bundle getPrintParams(JSONObject params) {
        Bundle bundleParam = new Bundle();
        if (params == null) return bundleParam;
        Integer density = params.getInteger(P_DENSITY);
        Integer speed = params.getInteger(P_SPEED);
        Integer gapType = params.getInteger(P_GAP_TYPE);
        Integer copies = params.getInteger(P_COPIES);
        Integer direction = params.getInteger(P_DIRECTION);
        Integer threshold = params.getInteger(P_THRESHOLD);
        if (density != null) {
            bundleParam.putInt(P_DENSITY, density);
        }
        if (speed != null) {
            bundleParam.putInt(P_SPEED, speed);
        }
        if (copies != null) {
            bundleParam.putInt(P_COPIES, copies);
        }
        if (gapType != null) {
            bundleParam.putInt(P_GAP_TYPE, gapType);
        }
        if (direction != null) {
            bundleParam.putInt(P_DIRECTION, direction);
        }
        if (threshold != null) {
            bundleParam.putInt(P_THRESHOLD, threshold);
        }

        return bundleParam;
    }

    /**
     * Missing width, height or orientation become 0 through the Value getters; the library's
     * boolean becomes code 0 or 2.
     */
    public JSONObject startJob(JSONObject params) {
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        int orientation = params.getIntValue(PARAMS_ORIENTATION);
        return getResult(mApi.startJob(width, height, orientation));
    }

    public JSONObject abortJob() {
        mApi.abortJob();
        return getResult(true);
    }

    // return result by onPrintProgress
    public JSONObject commitJob(JSONObject params, UniJSCallback callback) {
        // Stored before committing because the outcome arrives through onPrintProgress; on refusal
        // it is cleared and answered here, and the code 0 returned otherwise only means the job
        // was accepted.
        mPrintCallback = callback;
        if (!mApi.commitJobWithParam(getPrintParams(params))) {
            mPrintCallback = null;
            JSONObject data = getResult(false);
            if (callback != null)
                callback.invoke(data);
            return data;
        }
        return getResult(true);
    }

    public JSONObject startPage() {
        return getResult(mApi.startPage());
    }

    public JSONObject endPage() {
        mApi.endPage();
        return getResult(true);
    }

    public JSONObject endJob() {
        mApi.endJob();
        return getResult(true);
    }

    /**
     * Each page becomes a base64 JPEG string through getBase64, without a data-URL prefix; a null
     * page becomes a null entry.
     */
    public JSONObject getJobPages() {
        JSONArray array = new JSONArray();
        List<Bitmap> bitmaps = mApi.getJobPages();
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                array.add(getBase64(bitmap));
            }
        }
        return getResult(array, true);
    }

    /**
     * Draw-parameter names set by the draw methods themselves: FONT_NAME and FONT_WRAP by
     * drawText, ERROR_CORRECTION by draw2DQRCode.
     */
    private static final String LP_FONTNAME = "FONT_NAME";
    private static final String LP_ECC_LEVEL = "ERROR_CORRECTION";
    private static final String LP_FONT_WRAP = "FONT_WRAP";


    /**
     * Passes a value of any type through untouched; only an empty name is refused, with code 2.
     */
    public JSONObject setDrawParam(JSONObject params) {
        String name = params.getString(PARAMS_NAME); // eg. FONT_NAME, FONT_WRAP
        Object value = params.get(PARAMS_VALUE);
        if (TextUtils.isEmpty(name)) {
            return getResult(false);
        }
        mApi.setDrawParam(name, value);
        return getResult(true);
    }

    /**
     * The library's current value becomes the data, e.g. {"code":0,"data":<int>}; the other
     * getters below work the same way.
     */
    public JSONObject getItemOrientation() {
        return getResult(mApi.getItemOrientation(), true);
    }

    /**
     * A missing orientation is refused with code 2 and the library setting is left unchanged; the
     * alignment setters follow the same rule.
     */
    public JSONObject setItemOrientation(JSONObject params) {
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        if (null == orientation) {
            return getResult(false);
        }
        mApi.setItemOrientation(orientation);
        return getResult(true);
    }

    public JSONObject getItemHorizontalAlignment() {
        return getResult(mApi.getItemHorizontalAlignment(), true);
    }

    public JSONObject setItemHorizontalAlignment(JSONObject params) {
        Integer align = params.getInteger(PARAMS_ALIGNMENT);
        if (null == align) {
            return getResult(false);
        }
        mApi.setItemHorizontalAlignment(align);
        return getResult(true);
    }

    public JSONObject getItemVerticalAlignment() {
        return getResult(mApi.getItemVerticalAlignment(), true);
    }

    /**
     * Reads the same "alignment" key as the horizontal and pen setters, not the verticalAlignment
     * key that the draw methods read.
     */
    public JSONObject setItemVerticalAlignment(JSONObject params) {

        Integer align = params.getInteger(PARAMS_ALIGNMENT);
        if (null == align) {
            return getResult(false);
        }
        mApi.setItemVerticalAlignment(align);
        return getResult(true);
    }

    public JSONObject getItemPenAlignment() {
        return getResult(mApi.getItemPenAlignment(), true);
    }

    public JSONObject setItemPenAlignment(JSONObject params) {
        Integer align = params.getInteger(PARAMS_ALIGNMENT);
        if (null == align) {
            return getResult(false);
        }
        mApi.setItemPenAlignment(align);
        return getResult(true);
    }

    // Always succeeds; a missing or non-positive color is ignored.
    public JSONObject setBackground(JSONObject params) {
        Integer color = params.getInteger(PARAMS_COLOR);
        if (null != color && color > 0) {
            mApi.setBackground(color);
        }
        return getResult(true);
    }

    /**
     * Applies per-call overrides: the current orientation and alignments are read first, only
     * those present in params are set, and after drawing only those are put back. An empty text
     * returns code 2 before any setting changes.
     */
    public JSONObject drawText(JSONObject params) {
        boolean ret = false;
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double fontHeight = params.getDoubleValue(PARAMS_FONT_HEIGHT);
        int fontStyle = params.getIntValue(PARAMS_FONT_STYLE);
        double lineSpace = params.getDoubleValue(PARAMS_LINE_SPACE);
        Boolean autoReturn = params.getBoolean(PARAMS_AUTO_RETURN);
        String fontName = params.getString(PARAMS_FONT_NAME);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer horizontalAlignment = params.getInteger(PARAMS_ALIGN_HOR);
        Integer verticalAlignment = params.getInteger(PARAMS_ALIGN_VER);
        int currentItemOrientation = mApi.getItemOrientation();
        int currentHorizontalAlignment = mApi.getItemHorizontalAlignment();
        int currentVerticalAlignment = mApi.getItemVerticalAlignment();
        // The font name is not put back afterwards, so it stays set for later text.
        if (!TextUtils.isEmpty(fontName)) {
            mApi.setDrawParam(LP_FONTNAME, fontName);
        }
        if (null != autoReturn) {
            mApi.setDrawParam(LP_FONT_WRAP, autoReturn);
        }
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(horizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(verticalAlignment);
        }

        // Missing numeric keys reach the library as 0; lineSpace is narrowed to float for this
        // call.
        ret = mApi.drawTextRegular(text, x, y, width, height, fontHeight, fontStyle, (float) lineSpace);

        // Wrapping is set back to true, not to the earlier value, whenever autoReturn was given;
        // e.g. autoReturn false draws one unwrapped item and leaves wrapping on.
        if (null != autoReturn) {
            mApi.setDrawParam(LP_FONT_WRAP, true);
        }
        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(currentHorizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(currentVerticalAlignment);
        }

        return getResult(ret);
    }

    /**
     * Same override-and-restore pattern as drawText; a missing type becomes 0 and is passed on as
     * the barcode type.
     */
    public JSONObject draw1DBarcode(JSONObject params) {
        boolean ret = false;
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }
        int type = params.getIntValue(PARAMS_TYPE);
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double textHeight = params.getDoubleValue(PARAMS_TEXT_HEIGHT);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer horizontalAlignment = params.getInteger(PARAMS_ALIGN_HOR);
        Integer verticalAlignment = params.getInteger(PARAMS_ALIGN_VER);
        int currentItemOrientation = mApi.getItemOrientation();
        int currentHorizontalAlignment = mApi.getItemHorizontalAlignment();
        int currentVerticalAlignment = mApi.getItemVerticalAlignment();
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(horizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(verticalAlignment);
        }

        ret = mApi.draw1DBarcode(text, type, x, y, width, height, textHeight);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(currentHorizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(currentVerticalAlignment);
        }
        return getResult(ret);
    }

    /**
     * Only x, y and width reach the library, so a height in params has no effect on the code's
     * size.
     */
    public JSONObject draw2DQRCode(JSONObject params) {
        boolean ret = false;
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        Integer eccLevel = params.getInteger(PARAMS_ECC_LEVEL);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer horizontalAlignment = params.getInteger(PARAMS_ALIGN_HOR);
        Integer verticalAlignment = params.getInteger(PARAMS_ALIGN_VER);
        int currentItemOrientation = mApi.getItemOrientation();
        int currentHorizontalAlignment = mApi.getItemHorizontalAlignment();
        int currentVerticalAlignment = mApi.getItemVerticalAlignment();
        // The error-correction level is set before drawing and left set afterwards, so a later QR
        // code without eccLevel reuses it.
        if (null != eccLevel) {
            mApi.setDrawParam(LP_ECC_LEVEL, eccLevel);
        }
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(horizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(verticalAlignment);
        }

        ret = mApi.draw2DQRCode(text, x, y, width);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(currentHorizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(currentVerticalAlignment);
        }

        return getResult(ret);
    }

    /**
     * Same override-and-restore pattern as draw1DBarcode, with no extra draw parameters.
     */
    public JSONObject draw2DPdf417(JSONObject params) {
        boolean ret = false;
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer horizontalAlignment = params.getInteger(PARAMS_ALIGN_HOR);
        Integer verticalAlignment = params.getInteger(PARAMS_ALIGN_VER);
        int currentItemOrientation = mApi.getItemOrientation();
        int currentHorizontalAlignment = mApi.getItemHorizontalAlignment();
        int currentVerticalAlignment = mApi.getItemVerticalAlignment();
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(horizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(verticalAlignment);
        }

        ret = mApi.draw2DPdf417(text, x, y, width, height);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        if (null != horizontalAlignment) {
            mApi.setItemHorizontalAlignment(currentHorizontalAlignment);
        }
        if (null != verticalAlignment) {
            mApi.setItemVerticalAlignment(currentVerticalAlignment);
        }

        return getResult(ret);
    }

    /**
     * Either corner key hands the whole call to drawRoundRectangle, which reads the same params,
     * including fill and lineWidth; the corner size that was not given then counts as 0. Only the
     * orientation override is handled, not the alignments.
     */
    public JSONObject drawRectangle(JSONObject params) {
        Double cornerWidth = params.getDouble(PARAMS_CORNER_WIDTH);
        Double cornerHeight = params.getDouble(PARAMS_CORNER_HEIGHT);
        if (null != cornerWidth || null != cornerHeight) {
            return drawRoundRectangle(params);
        }

        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        Double lineWidth = params.getDouble(PARAMS_LINE_WIDTH);
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        // Only a missing lineWidth gets 0.4; an explicit 0 or negative value is passed on, whereas
        // drawRoundRectangle replaces those too.
        if (null == lineWidth) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        boolean ret = false;
        int currentItemOrientation = mApi.getItemOrientation();

        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        Boolean fill = params.getBoolean(PARAMS_FILL);
        if (null != fill && fill) {
            ret = mApi.fillRectangle(x, y, width, height);
        }
        else {
            ret = mApi.drawRectangle(x, y, width, height, lineWidth);
        }

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    /**
     * Either corner key hands the call to fillRoundRectangle, with the same orientation-only
     * override.
     */
    public JSONObject fillRectangle(JSONObject params) {
        Double cornerWidth = params.getDouble(PARAMS_CORNER_WIDTH);
        Double cornerHeight = params.getDouble(PARAMS_CORNER_HEIGHT);
        if (null != cornerWidth || null != cornerHeight) {
            return fillRoundRectangle(params);
        }

        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        boolean ret = false;
        int currentItemOrientation = mApi.getItemOrientation();

        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        ret = mApi.fillRectangle(x, y, width, height);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    /**
     * Missing corner sizes become 0, e.g. cornerWidth 2 alone gives 2 by 0 corners; with fill true
     * the lineWidth is ignored.
     */
    public JSONObject drawRoundRectangle(JSONObject params) {
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double cornerWidth = params.getDoubleValue(PARAMS_CORNER_WIDTH);
        double cornerHeight = params.getDoubleValue(PARAMS_CORNER_HEIGHT);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        if (lineWidth <= 0.) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        boolean ret = false;
        int currentItemOrientation = mApi.getItemOrientation();

        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        Boolean fill = params.getBoolean(PARAMS_FILL);
        if (null != fill && fill) {
            ret = mApi.fillRoundRectangle(x, y, width, height, cornerWidth, cornerHeight);
        }
        else {
            ret = mApi.drawRoundRectangle(x, y, width, height, cornerWidth, cornerHeight, lineWidth);
        }

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    public JSONObject fillRoundRectangle(JSONObject params) {
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double cornerWidth = params.getDoubleValue(PARAMS_CORNER_WIDTH);
        double cornerHeight = params.getDoubleValue(PARAMS_CORNER_HEIGHT);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        boolean ret = false;
        int currentItemOrientation = mApi.getItemOrientation();

        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        ret = mApi.fillRoundRectangle(x, y, width, height, cornerWidth, cornerHeight);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    /**
     * With fill true the ellipse is filled and lineWidth is ignored; only the orientation override
     * is applied and restored.
     */
    public JSONObject drawEllipse(JSONObject params) {
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        Boolean fill = params.getBoolean(PARAMS_FILL);
        if (lineWidth <= 0.) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        boolean ret = false;
        int currentItemOrientation = mApi.getItemOrientation();
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }
        if (null != fill && fill) {
            ret = mApi.fillEllipse(x, y, width, height);
        }
        else {
            ret = mApi.drawEllipse(x, y, width, height, lineWidth);
        }

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    public JSONObject fillEllipse(JSONObject params) {
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        boolean ret = false;
        int currentItemOrientation = mApi.getItemOrientation();

        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        ret = mApi.fillEllipse(x, y, width, height);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    /**
     * No orientation override, unlike the other shapes. A radius of 0 or less becomes 10 and a
     * lineWidth of 0 or less becomes 0.4, so {x:5, y:5} draws a circle of radius 10 and width 0.4
     * around (5, 5).
     */
    public JSONObject drawCircle(JSONObject params) {
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double radius = params.getDoubleValue(PARAMS_RADIUS);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        Boolean fill = params.getBoolean(PARAMS_FILL);
        if (lineWidth <= 0.) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }
        if (radius <= 0.) {
            radius = DEFAULT_RADIUS;
        }

        boolean ret = null != fill && fill ? mApi.fillCircle(x, y, radius) : mApi.drawCircle(x, y, radius, lineWidth);
        return getResult(ret);
    }

    /**
     * Same radius default as drawCircle, with no line width and no orientation override.
     */
    public JSONObject fillCircle(JSONObject params) {
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double radius = params.getDoubleValue(PARAMS_RADIUS);

        if (radius <= 0.) {
            radius = DEFAULT_RADIUS;
        }

        boolean ret = mApi.fillCircle(x, y, radius);
        return getResult(ret);
    }

    public JSONObject drawLine(JSONObject params) {
        double x1 = params.getDoubleValue(PARAMS_X1);
        double y1 = params.getDoubleValue(PARAMS_Y1);
        double x2 = params.getDoubleValue(PARAMS_X2);
        double y2 = params.getDoubleValue(PARAMS_Y2);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        // A non-empty dashLen switches the call to drawDashLine; e.g. dashLen "2,1" passes {2.0,
        // 1.0} with count 2.
        double[] dashLen = getDashLen(params);

        x2 = x2 <= 0 ? x1 : x2; // if x2 <= 0, it is a vertical line, then x2 same as x1
        y2 = y2 <= 0 ? y1 : y2; // if y2 <= 0, it is a horizontal line, then y2 same as y1

        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int currentItemOrientation = mApi.getItemOrientation();
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }
        boolean ret = dashLen.length > 0 ? mApi.drawDashLine(x1, y1, x2, y2, lineWidth, dashLen, dashLen.length) : mApi.drawLine(x1, y1, x2, y2, lineWidth);
        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }
        return getResult(ret);
    }

    /**
     * Only a missing x2 or y2 falls back to x1 or y1, so an explicit 0 stays a coordinate, unlike
     * drawLine, which also replaces values of 0 or less.
     */
    public JSONObject drawDashLine(JSONObject params) {
        double x1 = params.getDoubleValue(PARAMS_X1);
        double y1 = params.getDoubleValue(PARAMS_Y1);
        Double x2 = params.getDouble(PARAMS_X2);
        Double y2 = params.getDouble(PARAMS_Y2);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);

        if (x2 == null)
            x2 = x1;

        if (y2 == null)
            y2 = y1;

        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        boolean ret = false;

        double[] dashLen = getDashLen(params);
        // With no usable dashLen the pattern {1.0, 1.0} is used, so this method never draws a
        // solid line.
        if (dashLen.length <= 0)
            dashLen = new double[] {1.0, 1.0};

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int currentItemOrientation = mApi.getItemOrientation();
        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        ret = mApi.drawDashLine(x1, y1, x2, y2, lineWidth, dashLen, dashLen.length);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }

        return getResult(ret);
    }

    public JSONObject drawImage(JSONObject params) {
        boolean ret = false;
        String image = params.getString(PARAMS_IMAGE);
        if (TextUtils.isEmpty(image)) {
            return getResult(false);
        }
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        // A missing or non-positive threshold becomes 192.
        int threshold = params.getIntValue(PARAMS_THRESHOLD);

        if (threshold <= 0) {
            threshold = DEFAULT_THRESHOLD;
        }

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);

        int currentItemOrientation = mApi.getItemOrientation();

        if (null != orientation) {
            mApi.setItemOrientation(orientation);
        }

        // A data URL is decoded here and drawn as a Bitmap, and if decoding fails, getBitmap's
        // null is what reaches the library; any other non-empty string goes to
        // drawImageWithThreshold unchanged.
        ret = isBase64Image(image) ? mApi.drawBitmapWithThreshold(getBitmap(image), x, y, width, height, threshold)
                                   : mApi.drawImageWithThreshold(image, x, y, width, height, threshold);

        if (null != orientation) {
            mApi.setItemOrientation(currentItemOrientation);
        }

        return getResult(ret);
    }

}
