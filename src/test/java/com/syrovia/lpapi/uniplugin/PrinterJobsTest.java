/*
 * Exercises the printer-side calls through both modules: finding and opening printers, reading
 * their state and info, and checking support by name or model. It also covers cancelling and
 * closing, printing an image with its parameters, and the Bluetooth permission request. Some calls
 * are made directly with replies::add, without going through async(), so the test can see whether
 * a reply comes before or after the main looper runs. Printed output is counted in the folder that
 * ModuleTestBase sets as lpapi.output.
 */
package com.syrovia.lpapi.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.printer.IDzPrinter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Jobs 1-6 and 15: finding, connecting, status, support, closing and cancelling, printing an image, permissions. */
public class PrinterJobsTest extends ModuleTestBase {

    @Test
    public void findsPrintersByName() throws Exception {
        JSONArray found = async("getPrinters", "{name:'lp'}").getJSONArray("data");
        // 'lp' matches two of the three printers, LP58 and LP80, which suggests matching ignores
        // case.
        assertEquals(2, found.size());
        assertEquals("LP80-0202", found.getJSONObject(1).getString("name"));
        assertEquals("AA:00:00:00:02:02", found.getJSONObject(1).getString("macAddress"));
        // Empty options list every printer.
        assertEquals(3, sync("getPrinters", "{}").getJSONArray("data").size());
        assertEquals("LM12-0303", sync("getFirstPrinter", "{name:'LM'}").getJSONObject("data").getString("name"));
        // When no printer matches, the call still answers, with an empty data object.
        assertTrue(async("getFirstPrinter", "{name:'none'}").getJSONObject("data").isEmpty());
    }

    @Test
    public void opensPrinterWhenTheStateChanges() throws Exception {
        async.openPrinter(JSON.parseObject("{name:'LP80'}"), replies::add);
        // No reply arrives before the looper runs, because opening answers once the printer's
        // state changes.
        assertTrue(replies.isEmpty());
        idle();
        JSONObject opened = (JSONObject) replies.get(0);
        assertEquals(0, code(opened));
        assertEquals("LP80-0202", opened.getJSONObject("data").getString("name"));
        assertEquals("BLE", opened.getJSONObject("data").getString("addressType"));

        // already open: answered at once with the printer's info
        async.openPrinter(JSON.parseObject("{name:'lp80-0202'}"), replies::add);
        assertEquals("LP80", ((JSONObject) replies.get(1)).getJSONObject("data").getString("deviceType"));

        JSONObject other = sync("openPrinter", "{name:'LP58'}");
        assertEquals(0, code(other));
        // The sync form's data is read here as the SDK's PrinterInfo itself, through its
        // deviceName field.
        assertEquals("LP58-0101", ((IDzPrinter.PrinterInfo) other.get("data")).deviceName);
        // Empty options reply with the name of the printer opened just before.
        assertEquals("LP58-0101", sync("openPrinter", "{}").getJSONObject("data").getString("name"));
    }

    @Test
    public void reportsPrinterStatus() throws Exception {
        // Before anything is opened, the state is Disconnected, the info is empty and
        // isPrinterOpened replies with code 2.
        assertEquals("Disconnected", sync("getPrinterState", "{}").getJSONObject("data").getString("name"));
        assertTrue(async("getPrinterInfo", "{}").getJSONObject("data").isEmpty());
        assertEquals(2, code(async("isPrinterOpened", "{}")));

        sync("openPrinter", "{name:'LP58'}");
        assertEquals("LP58-0101", async("getPrinterName", "{}").getString("data"));
        JSONObject info = sync("getPrinterInfo", "{}").getJSONObject("data");
        // For a 203 dpi printer, the 48 is presumably the width in millimetres.
        assertEquals(203, info.getIntValue("deviceDPI"));
        assertEquals(48, info.getIntValue("deviceWidth"));
        assertEquals("AA:00:00:00:01:01", info.getString("macAddress"));
        JSONObject state = async("getPrinterState", "{}").getJSONObject("data");
        assertEquals("Connected", state.getString("name"));
        assertEquals(1, state.getIntValue("value"));
        assertTrue(sync("isPrinterOpened", "{}").getBoolean("data"));
    }

    @Test
    public void checksSupportByNameAndModel() throws Exception {
        // The name check ignores case and accepts any name that starts with a supported model.
        // When a model is given, it decides the result over an unknown name.
        assertTrue(async("isPrinterSupported", "{name:'lp58-9999'}").getBoolean("data"));
        assertTrue(sync("isPrinterSupported", "{model:'LM12'}").getBoolean("data"));
        assertTrue(sync("isPrinterSupported", "{name:'Other', model:'LP80'}").getBoolean("data"));
        assertFalse(sync("isPrinterSupported", "{name:'Other'}").getBoolean("data"));
        // Giving neither a name nor a model is refused with code 2.
        assertEquals(2, code(async("isPrinterSupported", "{}")));
    }

    @Test
    public void cancelsAPrintAndClosesThePrinter() throws Exception {
        sync("openPrinter", "{name:'LP58'}");
        // The print is started without running the looper, so cancel reaches it before it
        // completes.
        async.printImage(JSON.parseObject("{image:'" + blackAndGrey() + "'}"), replies::add);
        assertEquals(0, code(sync("cancel", "{}")));
        idle();
        assertEquals(2, code((JSONObject) replies.get(0)));
        // A cancelled print must reply with code 2 and leave no file in the printed folder.
        assertEquals(0, folder.getRoot().toPath().resolve("printed").toFile().list().length);

        assertEquals(0, code(async("closePrinter", "{}")));
        assertFalse(sync("isPrinterOpened", "{}").getBoolean("data"));
        // Cancelling with no printer open and nothing running still succeeds.
        assertEquals(0, code(async("cancel", "{}")));
    }

    @Test
    public void printsAnImageWithItsParams() throws Exception {
        sync("openPrinter", "{name:'LP58'}");
        JSONObject done = async("printImage", "{image:'" + blackAndGrey() + "', PRINT_COPIES:2, IMAGE_THRESHOLD:100}");
        assertEquals(0, code(done));
        JSONArray files = done.getJSONObject("data").getJSONArray("addiInfo");
        // PRINT_COPIES 2 yields two printed files.
        assertEquals(2, files.size());
        Bitmap paper = BitmapFactory.decodeFile(files.getString(1));
        // The paper keeps the image's 2 pixels of width. At 0.125 mm per pixel, the grey pixel at
        // x 1 falls above IMAGE_THRESHOLD 100 and prints white.
        assertEquals(2, paper.getWidth());
        assertTrue(black(paper, 0, 0));
        assertFalse(black(paper, .125, 0));
    }

    @Test
    public void asksForBluetoothPermissionsAndLogsTheAnswer() throws Exception {
        // A single module call is enough to trigger the permission request, which uses request
        // code 11111.
        async("isPrinterOpened", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11111, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));

        // Answers with the last permission denied (-1) and expects the module to log a line naming
        // BLUETOOTH_CONNECT that ends in -1, under the tag LPAPIModule.
        async.onRequestPermissionsResult(11111, request.requestedPermissions, new int[]{0, 0, 0, -1});
        assertTrue(ShadowLog.getLogsForTag("LPAPIModule").stream()
                .anyMatch(log -> log.msg.contains(Manifest.permission.BLUETOOTH_CONNECT) && log.msg.endsWith("-1")));
    }
}
