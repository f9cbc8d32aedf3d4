/*
 * Stand-in for the printer maker's SDK (not served by any registry here), written from the
 * plug-in's calls only. The printer is a plain device stand-in: its printers come from the settings
 * file (see IDzPrinter.Factory.printers) and its "paper" is PNG files in the folder of system
 * property lpapi.output (default target/printed). Events reach the Callback posted on the main
 * looper, as a device would answer. The label drawing is real: android.graphics and ZXing, sizes in
 * millimetres at 8 dots per mm.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.syrovia.printer.IDzPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class LPAPI {

    public interface Callback {
        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onPrintProgress(IDzPrinter.PrinterAddress address, Object formatJob, IDzPrinter.PrintProgress progress, Object data);

        void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo printerInfo);
    }

    public static class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private static final float DOTS_PER_MM = 8f;
    private static final double DEFAULT_FONT_HEIGHT = 3.;
    private static final int DEFAULT_THRESHOLD = 192;
    /** The stand-in's own barcode type numbers. */
    private static final BarcodeFormat[] BARCODE_TYPES = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR,
    };

    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private JSONObject mPrinter;
    private PrintTask mPendingPrint;

    private final Map<String, Object> mDrawParams = new HashMap<>();
    private int mItemOrientation;
    private int mItemHorizontalAlignment;
    private int mItemVerticalAlignment;
    private int mItemPenAlignment;

    private boolean mJobOpen;
    private List<Bitmap> mPages;
    private int mJobWidth;
    private int mJobHeight;
    private int mJobOrientation;
    private int mBackground;
    private Canvas mCanvas;
    private Bitmap mPage;
    private boolean mPageDrawn;

    private LPAPI(Callback callback) {
        mCallback = callback;
    }

    /****************************** the printer ***************************/

    public List<IDzPrinter.PrinterAddress> getAllPrinterAddresses(String name) {
        List<IDzPrinter.PrinterAddress> addresses = new ArrayList<>();
        for (JSONObject printer : find(name)) {
            addresses.add(address(printer));
        }
        return addresses;
    }

    public boolean openPrinter(String name) {
        List<JSONObject> printers = find(name);
        if (printers.isEmpty()) {
            return false;
        }
        mHandler.post(() -> connect(printers.get(0)));
        return true;
    }

    public boolean openPrinterSync(String name) {
        List<JSONObject> printers = find(name);
        return !printers.isEmpty() && connect(printers.get(0));
    }

    public boolean isPrinterOpened() {
        return mPrinter != null;
    }

    public String getPrinterName() {
        return mPrinter == null ? null : mPrinter.getString("name");
    }

    public IDzPrinter.PrinterInfo getPrinterInfo() {
        if (mPrinter == null) {
            return null;
        }
        IDzPrinter.PrinterInfo info = new IDzPrinter.PrinterInfo();
        info.deviceName = mPrinter.getString("name");
        info.deviceAddress = mPrinter.getString("macAddress");
        info.deviceAddrType = mPrinter.getString("addressType");
        info.deviceType = mPrinter.getString("model");
        info.deviceWidth = mPrinter.getIntValue("width");
        info.deviceDPI = mPrinter.getIntValue("dpi");
        return info;
    }

    public IDzPrinter.PrinterState getPrinterState() {
        return mPrinter == null ? IDzPrinter.PrinterState.Disconnected : IDzPrinter.PrinterState.Connected;
    }

    public void closePrinter() {
        mPrinter = null;
    }

    private static List<JSONObject> find(String name) {
        List<JSONObject> printers = new ArrayList<>();
        for (JSONObject printer : IDzPrinter.Factory.printers()) {
            String shownName = printer.getString("name");
            if (name == null || name.isEmpty() || shownName.regionMatches(true, 0, name, 0, name.length())) {
                printers.add(printer);
            }
        }
        return printers;
    }

    private static IDzPrinter.PrinterAddress address(JSONObject printer) {
        return new IDzPrinter.PrinterAddress(printer.getString("name"), printer.getString("macAddress"), printer.getString("addressType"));
    }

    /** Reports Connecting first; an offline printer does not answer: the next state change reports Disconnected. */
    private boolean connect(JSONObject printer) {
        boolean online = printer.getBooleanValue("online");
        if (online) {
            mPrinter = printer;
        }
        mHandler.post(() -> mCallback.onStateChange(address(printer), IDzPrinter.PrinterState.Connecting));
        IDzPrinter.PrinterState state = online ? IDzPrinter.PrinterState.Connected : IDzPrinter.PrinterState.Disconnected;
        mHandler.post(() -> mCallback.onStateChange(address(printer), state));
        return online;
    }

    /****************************** printing ***************************/

    public boolean printBitmap(Bitmap bitmap, Bundle params) {
        if (mPrinter == null || bitmap == null) {
            return false;
        }
        print(Collections.singletonList(bitmap), params);
        return true;
    }

    public boolean commitJobWithParam(Bundle params) {
        if (mPrinter == null) {
            return false;
        }
        if (mJobOpen) {
            endJob();
        }
        if (mPages == null || mPages.isEmpty()) {
            return false;
        }
        print(mPages, params);
        return true;
    }

    /** Drops a print not yet written and reports it Failed. */
    public void cancel() {
        PrintTask task = mPendingPrint;
        if (task != null) {
            mPendingPrint = null;
            mHandler.removeCallbacks(task);
            mHandler.post(() -> mCallback.onPrintProgress(task.address, task.pages, IDzPrinter.PrintProgress.Failed, null));
        }
    }

    private void print(List<Bitmap> pages, Bundle params) {
        mPendingPrint = new PrintTask(address(mPrinter), new ArrayList<>(pages),
                params.getInt("PRINT_COPIES", 1), params.getInt("IMAGE_THRESHOLD", DEFAULT_THRESHOLD));
        mHandler.post(mPendingPrint);
    }

    private class PrintTask implements Runnable {
        final IDzPrinter.PrinterAddress address;
        final List<Bitmap> pages;
        final int copies;
        final int threshold;

        PrintTask(IDzPrinter.PrinterAddress address, List<Bitmap> pages, int copies, int threshold) {
            this.address = address;
            this.pages = pages;
            this.copies = copies;
            this.threshold = threshold;
        }

        @Override
        public void run() {
            if (mPendingPrint == this) {
                mPendingPrint = null;
            }
            File folder = new File(System.getProperty("lpapi.output", "target/printed"));
            folder.mkdirs();
            String prefix = "label-" + System.currentTimeMillis() + "-" + Integer.toHexString(hashCode());
            List<String> paths = new ArrayList<>();
            try {
                for (int page = 0; page < pages.size(); page++) {
                    Bitmap paper = blackAndWhite(pages.get(page), pages.get(page).getWidth(), pages.get(page).getHeight(), threshold);
                    for (int copy = 1; copy <= copies; copy++) {
                        File file = new File(folder, prefix + "-p" + (page + 1) + "-c" + copy + ".png");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            paper.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
            catch (IOException e) {
                mCallback.onPrintProgress(address, pages, IDzPrinter.PrintProgress.Failed, null);
                return;
            }
            mCallback.onPrintProgress(address, pages, IDzPrinter.PrintProgress.Success, paths);
        }
    }

    /** Scales the image to width x height dots, black where its luminance over white is below the threshold. */
    private static Bitmap blackAndWhite(Bitmap image, int width, int height, int threshold) {
        Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(width, 1), Math.max(height, 1), true);
        int[] pixels = new int[scaled.getWidth() * scaled.getHeight()];
        scaled.getPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = Color.alpha(p);
            int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;
            pixels[i] = luminance < threshold ? Color.BLACK : Color.WHITE;
        }
        Bitmap result = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
        return result;
    }

    /****************************** the job ***************************/

    public boolean startJob(double width, double height, int orientation) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        abortJob();
        mJobOpen = true;
        mPages = new ArrayList<>();
        mJobWidth = Math.round(dots(width));
        mJobHeight = Math.round(dots(height));
        mJobOrientation = orientation;
        mBackground = Color.WHITE;
        return startPage();
    }

    /** A page still untouched since startJob or startPage stays the open page. */
    public boolean startPage() {
        if (!mJobOpen) {
            return false;
        }
        if (mCanvas != null && !mPageDrawn) {
            return true;
        }
        endPage();
        mPage = Bitmap.createBitmap(mJobWidth, mJobHeight, Bitmap.Config.ARGB_8888);
        mPage.eraseColor(mBackground);
        mCanvas = new Canvas(mPage);
        mPageDrawn = false;
        return true;
    }

    public void endPage() {
        if (mPage == null) {
            return;
        }
        Matrix turn = new Matrix();
        turn.setRotate(mJobOrientation);
        mPages.add(Bitmap.createBitmap(mPage, 0, 0, mPage.getWidth(), mPage.getHeight(), turn, false));
        mPage = null;
        mCanvas = null;
    }

    public void endJob() {
        endPage();
        mJobOpen = false;
    }

    public void abortJob() {
        mJobOpen = false;
        mPages = null;
        mPage = null;
        mCanvas = null;
    }

    public List<Bitmap> getJobPages() {
        return mPages;
    }

    /****************************** drawing settings ***************************/

    /** FONT_NAME, FONT_WRAP and ERROR_CORRECTION take effect; other names are kept without effect. */
    public void setDrawParam(String name, Object value) {
        mDrawParams.put(name, value);
    }

    public int getItemOrientation() {
        return mItemOrientation;
    }

    public void setItemOrientation(int orientation) {
        mItemOrientation = orientation;
    }

    public int getItemHorizontalAlignment() {
        return mItemHorizontalAlignment;
    }

    public void setItemHorizontalAlignment(int alignment) {
        mItemHorizontalAlignment = alignment;
    }

    public int getItemVerticalAlignment() {
        return mItemVerticalAlignment;
    }

    public void setItemVerticalAlignment(int alignment) {
        mItemVerticalAlignment = alignment;
    }

    public int getItemPenAlignment() {
        return mItemPenAlignment;
    }

    public void setItemPenAlignment(int alignment) {
        mItemPenAlignment = alignment;
    }

    /** Fills the open page and the job's later pages with the opaque colour. */
    public void setBackground(int rgb) {
        mBackground = Color.BLACK | rgb;
        if (mCanvas != null) {
            mCanvas.drawColor(mBackground);
        }
    }

    /****************************** drawing ***************************/

    public boolean drawTextRegular(String text, double x, double y, double width, double height, double fontHeight, int fontStyle, float lineSpace) {
        Paint paint = pen(Paint.Style.FILL, 0);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Objects.toString(mDrawParams.get("FONT_NAME"), null), fontStyle & (Typeface.BOLD | Typeface.ITALIC)));
        paint.setUnderlineText((fontStyle & 4) != 0);
        paint.setStrikeThruText((fontStyle & 8) != 0);
        paint.setTextSize(dots(fontHeight > 0 ? fontHeight : DEFAULT_FONT_HEIGHT));
        float boxWidth = dots(width);
        List<String> lines = new ArrayList<>();
        if ("false".equals(String.valueOf(mDrawParams.get("FONT_WRAP"))) || boxWidth <= 0) {
            lines.add(text);
        }
        else {
            for (String line : text.split("\n", -1)) {
                int fit;
                while (line.length() > 1 && (fit = paint.breakText(line, true, boxWidth, null)) < line.length()) {
                    fit = Math.max(fit, 1);
                    lines.add(line.substring(0, fit));
                    line = line.substring(fit);
                }
                lines.add(line);
            }
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + dots(lineSpace);
        float textHeight = lines.size() * lineHeight - dots(lineSpace);
        float top = dots(y) + Math.max(dots(height) - textHeight, 0) * mItemVerticalAlignment / 2f;
        return item(x, y, width, height, canvas -> {
            for (int i = 0; i < lines.size(); i++) {
                float left = dots(x) + (boxWidth - paint.measureText(lines.get(i))) * mItemHorizontalAlignment / 2f;
                canvas.drawText(lines.get(i), boxWidth > 0 ? left : dots(x), top + i * lineHeight - metrics.ascent, paint);
            }
        });
    }

    /** textHeight > 0 writes the text under the bars. */
    public boolean draw1DBarcode(String text, int type, double x, double y, double width, double height, double textHeight) {
        if (type < 0 || type >= BARCODE_TYPES.length) {
            return false;
        }
        BitMatrix bars = encode(text, BARCODE_TYPES[type], null);
        if (bars == null) {
            return false;
        }
        return item(x, y, width, height, canvas -> {
            drawMatrix(canvas, bars, x, y, width, height - Math.max(textHeight, 0));
            if (textHeight > 0) {
                Paint paint = pen(Paint.Style.FILL, 0);
                paint.setAntiAlias(true);
                paint.setTextSize(dots(textHeight));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, dots(x + width / 2), dots(y + height) - paint.descent(), paint);
            }
        });
    }

    /** ERROR_CORRECTION 0-3 gives L, M, Q, H. */
    public boolean draw2DQRCode(String text, double x, double y, double width) {
        Object level = mDrawParams.get("ERROR_CORRECTION");
        int ecc = level == null ? 0 : Integer.parseInt(String.valueOf(level));
        ErrorCorrectionLevel[] levels = ErrorCorrectionLevel.values();
        BitMatrix code = encode(text, BarcodeFormat.QR_CODE, levels[ecc >= 0 && ecc < levels.length ? ecc : 0]);
        return code != null && item(x, y, width, width, canvas -> drawMatrix(canvas, code, x, y, width, width));
    }

    public boolean draw2DPdf417(String text, double x, double y, double width, double height) {
        BitMatrix code = encode(text, BarcodeFormat.PDF_417, null);
        return code != null && item(x, y, width, height, canvas -> drawMatrix(canvas, code, x, y, width, height));
    }

    public boolean drawRectangle(double x, double y, double width, double height, double lineWidth) {
        return item(x, y, width, height, canvas -> canvas.drawRect(box(x, y, width, height, lineWidth), pen(Paint.Style.STROKE, lineWidth)));
    }

    public boolean fillRectangle(double x, double y, double width, double height) {
        return item(x, y, width, height, canvas -> canvas.drawRect(box(x, y, width, height, 0), pen(Paint.Style.FILL, 0)));
    }

    public boolean drawRoundRectangle(double x, double y, double width, double height, double cornerWidth, double cornerHeight, double lineWidth) {
        return item(x, y, width, height, canvas -> canvas.drawRoundRect(box(x, y, width, height, lineWidth),
                corner(cornerWidth, cornerHeight), corner(cornerHeight, cornerWidth), pen(Paint.Style.STROKE, lineWidth)));
    }

    public boolean fillRoundRectangle(double x, double y, double width, double height, double cornerWidth, double cornerHeight) {
        return item(x, y, width, height, canvas -> canvas.drawRoundRect(box(x, y, width, height, 0),
                corner(cornerWidth, cornerHeight), corner(cornerHeight, cornerWidth), pen(Paint.Style.FILL, 0)));
    }

    public boolean drawEllipse(double x, double y, double width, double height, double lineWidth) {
        return item(x, y, width, height, canvas -> canvas.drawOval(box(x, y, width, height, lineWidth), pen(Paint.Style.STROKE, lineWidth)));
    }

    public boolean fillEllipse(double x, double y, double width, double height) {
        return item(x, y, width, height, canvas -> canvas.drawOval(box(x, y, width, height, 0), pen(Paint.Style.FILL, 0)));
    }

    public boolean drawCircle(double x, double y, double radius, double lineWidth) {
        return drawEllipse(x - radius, y - radius, radius * 2, radius * 2, lineWidth);
    }

    public boolean fillCircle(double x, double y, double radius) {
        return fillEllipse(x - radius, y - radius, radius * 2, radius * 2);
    }

    public boolean drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
        return drawDashLine(x1, y1, x2, y2, lineWidth, null, 0);
    }

    /** The first count dash lengths, in mm, alternate line and gap. */
    public boolean drawDashLine(double x1, double y1, double x2, double y2, double lineWidth, double[] dashLen, int count) {
        Paint paint = pen(Paint.Style.STROKE, lineWidth);
        if (count > 0) {
            float[] intervals = new float[count % 2 == 0 ? count : count * 2];
            for (int i = 0; i < intervals.length; i++) {
                intervals[i] = dots(dashLen[i % count]);
            }
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }
        return item(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1),
                canvas -> canvas.drawLine(dots(x1), dots(y1), dots(x2), dots(y2), paint));
    }

    public boolean drawBitmapWithThreshold(Bitmap bitmap, double x, double y, double width, double height, int threshold) {
        if (bitmap == null) {
            return false;
        }
        Bitmap image = blackAndWhite(bitmap, Math.round(dots(width)), Math.round(dots(height)), threshold);
        return item(x, y, width, height, canvas -> canvas.drawBitmap(image, dots(x), dots(y), null));
    }

    public boolean drawImageWithThreshold(String path, double x, double y, double width, double height, int threshold) {
        return drawBitmapWithThreshold(BitmapFactory.decodeFile(path), x, y, width, height, threshold);
    }

    private static float dots(double mm) {
        return (float) (mm * DOTS_PER_MM);
    }

    /** Draws one item on the open page, turned by the item orientation about the centre of its box. */
    private boolean item(double x, double y, double width, double height, Consumer<Canvas> draw) {
        if (mCanvas == null) {
            return false;
        }
        mCanvas.save();
        mCanvas.rotate(mItemOrientation, dots(x + width / 2), dots(y + height / 2));
        draw.accept(mCanvas);
        mCanvas.restore();
        mPageDrawn = true;
        return true;
    }

    /** A corner size of 0 takes the other one, so that one size alone still rounds the corners. */
    private static float corner(double size, double other) {
        return dots(size > 0 ? size : other);
    }

    private static Paint pen(Paint.Style style, double lineWidth) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(style);
        paint.setStrokeWidth(dots(lineWidth));
        return paint;
    }

    /** The box a shape is drawn in: pen alignment 1 keeps a stroke inside the box, 0 centres it on the edge. */
    private RectF box(double x, double y, double width, double height, double lineWidth) {
        RectF box = new RectF(dots(x), dots(y), dots(x + width), dots(y + height));
        if (mItemPenAlignment == 1) {
            box.inset(dots(lineWidth) / 2, dots(lineWidth) / 2);
        }
        return box;
    }

    private static BitMatrix encode(String text, BarcodeFormat format, ErrorCorrectionLevel level) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        if (format == BarcodeFormat.QR_CODE || format == BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        if (level != null) {
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
        }
        try {
            return new MultiFormatWriter().encode(text, format, 0, 0, hints);
        }
        catch (Exception e) {
            return null;
        }
    }

    private static void drawMatrix(Canvas canvas, BitMatrix matrix, double x, double y, double width, double height) {
        float moduleWidth = dots(width) / matrix.getWidth();
        float moduleHeight = dots(height) / matrix.getHeight();
        Paint paint = pen(Paint.Style.FILL, 0);
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int column = 0; column < matrix.getWidth(); column++) {
                if (matrix.get(column, row)) {
                    float left = dots(x) + column * moduleWidth;
                    float top = dots(y) + row * moduleHeight;
                    canvas.drawRect(left, top, left + moduleWidth, top + moduleHeight, paint);
                }
            }
        }
    }
}
