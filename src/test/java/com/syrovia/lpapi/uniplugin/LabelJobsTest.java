/*
 * Drives the label calls end to end and checks the resulting pages as bitmaps at 8 dots per
 * millimetre. Each test starts a job, draws through a mix of the sync and async modules, ends or
 * commits the job, and then reads a page through getJobPages or a printed file from commitJob. It
 * then probes the pixels by millimetre position. Codes are decoded back with ZXing readers to
 * prove they are readable, and the other items are checked for ink in chosen boxes.
 */
package com.syrovia.lpapi.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Reader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 7-14: composing, previewing and printing a label, drawing settings and every kind of item. */
public class LabelJobsTest extends ModuleTestBase {

    @Test
    public void composesAndPreviewsTurnedPages() throws Exception {
        // The job is 40 x 20 mm and turned 90 degrees. The rectangle covers the first 10 mm of its
        // length across the full height.
        assertEquals(0, code(async("startJob", "{width:40, height:20, orientation:90}")));
        sync("fillRectangle", "{x:0, y:0, width:10, height:20}");
        assertEquals(0, code(async("endPage", "{}")));
        // Ending one page and starting another gives the job two pages once it ends.
        assertEquals(0, code(sync("startPage", "{}")));
        assertEquals(0, code(async("endJob", "{}")));
        assertEquals(2, async("getJobPages", "{}").getJSONArray("data").size());
        Bitmap first = page(0);
        // Turning the label swaps its sides: 20 mm times 8 gives 160 pixels wide, and 40 mm times
        // 8 gives 320 pixels high.
        assertEquals(160, first.getWidth());
        assertEquals(320, first.getHeight());
        // After the turn, the rectangle lies across the top of the page, so y 2 mm is inked and y
        // 30 mm is blank.
        assertTrue(black(first, 10, 2));
        assertFalse(black(first, 10, 30));

        assertEquals(0, code(async("abortJob", "{}")));
        assertTrue(sync("getJobPages", "{}").getJSONArray("data").isEmpty());
    }

    @Test
    public void printsTheLabel() throws Exception {
        // With a printer open, commitJob sends the job. ModuleTestBase points lpapi.output at a
        // temporary folder, and the printed files are expected there.
        sync("openPrinter", "{name:'LP80'}");
        sync("startJob", "{width:30, height:10}");
        sync("fillRectangle", "{x:0, y:0, width:15, height:10}");
        JSONObject done = async("commitJob", "{PRINT_COPIES:1}");
        assertEquals(0, code(done));
        // PRINT_COPIES 1 yields exactly one file path in data.addiInfo.
        JSONArray files = done.getJSONObject("data").getJSONArray("addiInfo");
        assertEquals(1, files.size());
        Bitmap paper = BitmapFactory.decodeFile(files.getString(0));
        // The rectangle fills the left half of the 30 mm label, so x 5 is inked and x 25 is blank.
        assertTrue(black(paper, 5, 5));
        assertFalse(black(paper, 25, 5));
    }

    @Test
    public void keepsDrawingSettings() throws Exception {
        // Each row gives the suffix shared by the setter and getter, the option key and a value.
        // The first row sends setItemOrientation {orientation:90} and expects getItemOrientation
        // to return 90.
        String[][] settings = {{"ItemOrientation", "orientation", "90"}, {"ItemHorizontalAlignment", "alignment", "2"},
                {"ItemVerticalAlignment", "alignment", "1"}, {"ItemPenAlignment", "alignment", "1"}};
        for (String[] setting : settings) {
            assertEquals(0, code(async("set" + setting[0], "{" + setting[1] + ":" + setting[2] + "}")));
            assertEquals(Integer.parseInt(setting[2]), sync("get" + setting[0], "{}").getIntValue("data"));
        }
        // Clears orientation and alignments so the text below draws unturned in the top-left
        // corner. Pen alignment stays at 1.
        sync("setItemOrientation", "{orientation:0}");
        sync("setItemHorizontalAlignment", "{alignment:0}");
        sync("setItemVerticalAlignment", "{alignment:0}");

        sync("startJob", "{width:40, height:20}");
        // 65280 is 0x00FF00, pure green. The probe at pixel (300, 150), which is (37.5, 18.75) mm,
        // lies away from the text.
        assertEquals(0, code(async("setBackground", "{color:65280}")));
        // With FONT_WRAP false, twelve W glyphs at a height of 4 mm stay on one line inside the 20
        // mm box. So there is ink in the top 4 mm and none from 6 to 12 mm.
        assertEquals(0, code(sync("setDrawParam", "{name:'FONT_WRAP', value:false}")));
        sync("drawText", "{text:'WWWWWWWWWWWW', x:0, y:0, width:20, height:20, fontHeight:4}");
        sync("endJob", "{}");
        Bitmap label = page(0);
        int background = label.getPixel(300, 150);
        assertTrue(Color.green(background) > 200 && Color.red(background) < 60);
        assertTrue(ink(label, 0, 0, 20, 4));
        assertFalse(ink(label, 0, 6, 20, 12));
    }

    @Test
    public void drawsAlignedText() throws Exception {
        sync("startJob", "{width:40, height:20}");
        // Alignment 2 on both axes in the full 40 x 20 box puts LABEL at the bottom right, which
        // is checked as ink within x 25-40 and y 14-20 mm.
        assertEquals(0, code(async("drawText", "{text:'LABEL', x:0, y:0, width:40, height:20, fontHeight:5, horizontalAlignment:2, verticalAlignment:2}")));
        // Here FONT_WRAP is not set to false, and eight W glyphs at 4 mm are expected to wrap
        // within the 20 x 10 box. The second line gives ink between 5 and 10 mm.
        assertEquals(0, code(sync("drawText", "{text:'WWWWWWWW', x:0, y:0, width:20, height:10, fontHeight:4}")));
        sync("endJob", "{}");
        Bitmap label = page(0);
        assertTrue(ink(label, 25, 14, 40, 20));
        // The bottom-left and top-right regions must stay blank, so neither text item is drawn out
        // of its place.
        assertFalse(ink(label, 0, 12, 20, 20));
        assertFalse(ink(label, 22, 0, 40, 12));
        assertTrue(ink(label, 0, 5, 20, 10));
    }

    @Test
    public void drawsReadableCodes() throws Exception {
        sync("startJob", "{width:60, height:60}");
        // The text includes non-ASCII characters, so decoding it back checks that the encoding
        // survives.
        assertEquals(0, code(async("draw2DQRCode", "{text:'标签-42', x:2, y:2, width:24, eccLevel:3}")));
        assertEquals(0, code(sync("draw1DBarcode", "{text:'LP-12345', x:2, y:30, width:56, height:12, textHeight:3}")));
        assertEquals(0, code(async("draw2DPdf417", "{text:'PDF417 label', x:30, y:2, width:28, height:16}")));
        sync("endJob", "{}");
        Bitmap label = page(0);
        assertEquals("标签-42", read(label, 0, 0, 30, 30, new QRCodeReader()));
        assertEquals("LP-12345", read(label, 0, 28, 60, 39, new Code128Reader()));
        assertTrue(ink(label, 20, 39.5, 40, 42));
        assertEquals("PDF417 label", read(label, 28, 0, 60, 20, new PDF417Reader()));
    }

    @Test
    public void drawsShapes() throws Exception {
        // Each shape gets its own 10 mm slot along an 80 mm strip, in this array's order.
        String[] shapes = {"drawRectangle:{width:8, height:8, lineWidth:1}", "fillRectangle:{width:8, height:8}",
                "drawRoundRectangle:{width:8, height:8, cornerWidth:1, cornerHeight:1, lineWidth:1}",
                "fillRoundRectangle:{width:8, height:8, cornerWidth:1, cornerHeight:1}", "drawEllipse:{width:8, height:8, lineWidth:1}",
                "fillEllipse:{width:8, height:8}", "drawCircle:{radius:4, lineWidth:1}", "fillCircle:{radius:4}"};
        sync("startJob", "{width:80, height:10}");
        for (int i = 0; i < shapes.length; i++) {
            String[] shape = shapes[i].split(":", 2);
            // Circles are placed by their centre and the other shapes by their top-left corner. So
            // each shape spans about 1 to 9 mm of its slot; for example, drawCircle at i 6 is
            // centred at 65 with radius 4, spanning 61 to 69.
            double x = shape[0].endsWith("Circle") ? 5 + 10 * i : 1 + 10 * i;
            double y = shape[0].endsWith("Circle") ? 5 : 1;
            // substring(1) drops the opening brace of the shape's own options so the position can
            // be put in front of them.
            assertEquals(0, code(async(shape[0], "{x:" + x + ", y:" + y + ", " + shape[1].substring(1))));
        }
        sync("endJob", "{}");
        Bitmap label = page(0);
        for (int i = 0; i < shapes.length; i++) {
            // The left edge of every shape is inked, but only the filled shapes ink their centre.
            assertTrue(shapes[i], black(label, 1.2 + 10 * i, 5));
            assertEquals(shapes[i], shapes[i].startsWith("fill"), black(label, 5 + 10 * i, 5));
        }
    }

    @Test
    public void drawsSolidAndDashedLines() throws Exception {
        sync("startJob", "{width:40, height:20}");
        // The four lines are: a solid line; a "2,2" string dash; a [1,3] array through
        // drawDashLine; and a single number 2, which the assertions expect to behave like "2,2".
        assertEquals(0, code(async("drawLine", "{x1:0, y1:2, x2:40, lineWidth:1}")));
        assertEquals(0, code(sync("drawLine", "{x1:0, y1:8, x2:40, lineWidth:1, dashLen:'2,2'}")));
        assertEquals(0, code(async("drawDashLine", "{x1:0, y1:14, x2:40, y2:14, lineWidth:1, dashLen:[1,3]}")));
        assertEquals(0, code(async("drawLine", "{x1:0, y1:18, x2:40, lineWidth:1, dashLen:2}")));
        sync("endJob", "{}");
        Bitmap label = page(0);
        // The 4 mm step is one period of both the 2-on-2-off and the 1-on-3-off patterns. From x
        // 0.5, the probes at x+0.5 and x+2.5 fall in a 2 mm dash and in its gap, and x and x+2
        // fall in a 1 mm dash and in its gap.
        for (double x = 0.5; x < 40; x += 4) {
            assertTrue(black(label, x, 2) && black(label, x + 2, 2));
            assertTrue(black(label, x + 0.5, 8) && !black(label, x + 2.5, 8));
            assertTrue(black(label, x, 14) && !black(label, x + 2, 14));
            assertTrue(black(label, x + 0.5, 18) && !black(label, x + 2.5, 18));
        }
    }

    @Test
    public void drawsImagesAtTheirThreshold() throws Exception {
        // The same black-and-grey image is written to a PNG file so that the path form of
        // drawImage is tested as well.
        File png = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            blackAndGreyImage().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sync("startJob", "{width:40, height:20}");
        // With threshold 100, the black half (x 0 to 10) inks and the grey half, at 150, stays
        // blank.
        assertEquals(0, code(async("drawImage", "{image:'" + blackAndGrey() + "', x:0, y:0, width:20, height:10, threshold:100}")));
        // Given no threshold, the assertions expect both halves of the image drawn from the file
        // to come out dark.
        assertEquals(0, code(sync("drawImage", "{image:'" + png.getPath() + "', x:20, y:10, width:20, height:10}")));
        sync("endJob", "{}");
        Bitmap label = page(0);
        assertTrue(black(label, 3, 5));
        assertFalse(black(label, 17, 5));
        assertTrue(black(label, 23, 15));
        assertTrue(black(label, 37, 15));
    }

    /** Decodes the code in the box (mm) of the page. */
    private static String read(Bitmap page, int left, int top, int right, int bottom, Reader reader) throws Exception {
        // Millimetres become pixels at 8 per mm; for example, the QR box from 0 to 30 mm becomes a
        // 240 x 240 pixel crop.
        Bitmap box = Bitmap.createBitmap(page, left * 8, top * 8, (right - left) * 8, (bottom - top) * 8);
        int[] pixels = new int[box.getWidth() * box.getHeight()];
        box.getPixels(pixels, 0, box.getWidth(), 0, 0, box.getWidth(), box.getHeight());
        // If the reader finds no code in the crop, it throws, which fails the test.
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(box.getWidth(), box.getHeight(), pixels)))).getText();
    }
}
