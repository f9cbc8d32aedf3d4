/*
 * Checks the bridge's rules through both modules. Refused input replies with code 2 in both the
 * sync and the async form. Per-call orientation and alignment leave the stored settings unchanged.
 * Corner sizes and pen alignment change what a rectangle puts on the page. printImage, commitJob
 * and openPrinter refuse what they cannot do, and a dash pattern is parsed from either of its
 * forms. Each test starts with a new bridge and reads pages through ModuleTestBase at 8 dots per
 * millimetre.
 */
package com.syrovia.lpapi.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

/** The bridge's rules that the jobs rest on, through the modules. */
public class LPAPIBridgeTest extends ModuleTestBase {

    @Test
    public void refusesEmptyTextMissingValuesAndUndrawableInput() throws Exception {
        String[] refused = {"drawText:{text:''}", "draw1DBarcode:{}", "draw2DQRCode:{text:''}", "draw2DPdf417:{}", "drawImage:{}",
                "setItemOrientation:{}", "setItemHorizontalAlignment:{}", "setItemVerticalAlignment:{}", "setItemPenAlignment:{}",
                "setDrawParam:{value:1}", "startPage:{}", "fillRectangle:{width:5, height:5}", "startJob:{width:0, height:10}",
                "draw1DBarcode:{text:'ABC', type:3}", "draw1DBarcode:{text:'123', type:99}",
                "drawImage:{image:'data:image/png;base64,AAAA'}", "drawImage:{image:'/no/such.png'}"};
        for (String call : refused) {
            // The limit of 2 keeps any colons inside the options. For example,
            // "drawImage:{image:'data:image/png;base64,AAAA'}" splits into the method name and the
            // whole options text.
            String[] parts = call.split(":", 2);
            // Aborting first drops any job left by the previous entry. Draw calls then get a fresh
            // 20 x 10 mm job, so the refusal comes from the bad input rather than from there being
            // no job.
            sync("abortJob", "{}");
            if (parts[0].startsWith("draw")) {
                sync("startJob", "{width:20, height:10}");
            }
            // Both forms must refuse the same options.
            assertEquals(call, 2, code(sync(parts[0], parts[1])));
            assertEquals(call, 2, code(async(parts[0], parts[1])));
        }
    }

    @Test
    public void putsBackPerCallOrientationAndAlignments() throws Exception {
        sync("setItemOrientation", "{orientation:90}");
        sync("setItemHorizontalAlignment", "{alignment:1}");
        sync("startJob", "{width:40, height:20}");
        String[] calls = {"drawText:{text:'A'", "draw1DBarcode:{text:'1'", "draw2DQRCode:{text:'Q'", "draw2DPdf417:{text:'P'"};
        for (String call : calls) {
            String[] parts = call.split(":", 2);
            assertEquals(call, 0, code(sync(parts[0], parts[1] + ", width:10, height:10, orientation:180, horizontalAlignment:2, verticalAlignment:2}")));
            // After every call, the stored orientation 90 and horizontal alignment 1 must come
            // back, and the vertical alignment must still be 0, since it was never set.
            assertEquals(call, 90, sync("getItemOrientation", "{}").getIntValue("data"));
            assertEquals(call, 1, sync("getItemHorizontalAlignment", "{}").getIntValue("data"));
            assertEquals(call, 0, sync("getItemVerticalAlignment", "{}").getIntValue("data"));
        }
        for (String shape : new String[]{"drawRectangle", "fillRectangle", "drawEllipse", "fillEllipse", "drawLine", "drawDashLine", "drawImage"}) {
            // Every shape gets one shared options string and reads the keys it needs. The per-call
            // orientation of 270 must not replace the stored 90.
            sync(shape, "{image:'" + blackAndGrey() + "', width:5, height:5, x2:5, orientation:270}");
            assertEquals(shape, 90, sync("getItemOrientation", "{}").getIntValue("data"));
        }
    }

    @Test
    public void cornerSizeTurnsRectangleRoundAndPenAlignmentKeepsStrokeInside() throws Exception {
        sync("startJob", "{width:40, height:20}");
        sync("drawRectangle", "{x:1, y:1, width:8, height:8, lineWidth:1}");
        sync("drawRectangle", "{x:11, y:1, width:8, height:8, lineWidth:1, cornerWidth:3}");
        sync("fillRectangle", "{x:21, y:1, width:8, height:8, cornerHeight:3}");
        sync("setItemPenAlignment", "{alignment:1}");
        sync("drawRectangle", "{x:31, y:1, width:8, height:8, lineWidth:1}");
        sync("endJob", "{}");
        Bitmap label = page(0);
        // A corner of the plain rectangle is inked at (1, 1). With cornerWidth 3, the corner at
        // (11.2, 1.2) is blank, while the middle of the left edge at (11, 5) is inked.
        assertTrue(black(label, 1, 1));
        assertFalse(black(label, 11.2, 1.2));
        assertTrue(black(label, 11, 5));
        // A cornerHeight alone also rounds a filled rectangle: its corner is blank and its centre
        // is inked.
        assertFalse(black(label, 21.2, 1.2));
        assertTrue(black(label, 25, 5));
        // With pen alignment 1, the 1 mm stroke of the rectangle that starts at x 31 lies inside
        // its edge. So 30.7 mm is blank and 31.7 mm is inked.
        assertFalse(black(label, 30.7, 5));
        assertTrue(black(label, 31.7, 5));
    }

    @Test
    public void printImageRefusesWhatItCannotPrint() throws Exception {
        // Covers a path to a missing file, data too short to decode and, for the async form, a
        // valid image with no printer open. All three must reply with code 2.
        assertEquals(2, code(sync("printImage", "{image:'/sdcard/label.png'}")));
        assertEquals(2, code(sync("printImage", "{image:'data:image/png;base64,AAAA'}")));
        assertEquals(2, code(async("printImage", "{image:'/sdcard/label.png'}")));
        assertEquals(2, code(async("printImage", "{image:'data:image/png;base64,AAAA'}")));
        // no printer open: the SDK refuses and the callback answers at once
        assertEquals(2, code(async("printImage", "{image:'" + blackAndGrey() + "'}")));
    }

    @Test
    public void commitJobWithoutAJobAnswersFailureThroughTheCallback() throws Exception {
        // A printer is open here, so the failure comes from having no job to send. A job that was
        // started and then aborted also leaves nothing to commit.
        sync("openPrinter", "{name:'LP58'}");
        assertEquals(2, code(async("commitJob", "{}")));
        sync("startJob", "{width:20, height:10}");
        sync("abortJob", "{}");
        assertEquals(2, code(sync("commitJob", "{}")));
    }

    @Test
    public void openPrinterAnswersFailureForAnUnknownOrOfflinePrinter() throws Exception {
        // The reply is read without running the looper, so this failure must answer before the
        // call returns. LM12 is listed by getPrinters in PrinterJobsTest, yet it still cannot be
        // opened.
        async.openPrinter(JSON.parseObject("{name:'Unknown'}"), replies::add);
        assertEquals(2, code((com.alibaba.fastjson.JSONObject) replies.get(0)));
        assertEquals(2, code(async("openPrinter", "{name:'LM12'}")));
        assertEquals(2, code(sync("openPrinter", "{name:'LM12'}")));
        assertFalse(sync("isPrinterOpened", "{}").getBoolean("data"));
    }

    @Test
    public void dashLenTakesAnArrayOrACommaSeparatedString() {
        double[] pattern = {2.0, 1.0};
        // The delta of 0 means the parsed values must match exactly.
        assertArrayEquals(pattern, LPAPIBridge.getDashLen(JSON.parseObject("{dashLen:[2, 1]}")), 0);
        assertArrayEquals(pattern, LPAPIBridge.getDashLen(JSON.parseObject("{dashLen:'2,1'}")), 0);
        // A piece that is not a number empties the whole pattern, and so does a missing key.
        assertEquals(0, LPAPIBridge.getDashLen(JSON.parseObject("{dashLen:'2,x'}")).length);
        assertEquals(0, LPAPIBridge.getDashLen(JSON.parseObject("{}")).length);
    }
}
