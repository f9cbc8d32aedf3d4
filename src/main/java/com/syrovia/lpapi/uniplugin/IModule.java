/*
 * Declares the script-callable printer and label calls twice, as two parallel interfaces. The
 * outer interface's methods give their reply back as the return value. The nested one's methods
 * take the same options plus a UniJSCallback and answer through that callback. Each name appears
 * once in each interface and in the same order. A host can therefore pick the form by parameter
 * count, and a test can run one call through both forms with identical options.
 */
package com.syrovia.lpapi.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The calls both uni-app modules offer to script: IModule returns the bridge's reply (LPAPISyncModule),
 * IAsyncModule hands it to the JS callback (LPAPIModule).
 */
public interface IModule {

    /**
     * Each options argument is a fastjson object parsed from the script's arguments. The shown
     * tests read two entries of a reply: an integer code, which is 0 when the call is done and 2
     * when it is refused, and a data entry.
     */
    JSONObject getPrinters(JSONObject options);
    JSONObject getFirstPrinter(JSONObject options);
    /**
     * In the tests, a name prefix such as LP80 opens a printer, and a lower-case full name finds
     * the open one again. An unknown or offline name replies with code 2 and leaves
     * isPrinterOpened false.
     */
    JSONObject openPrinter(JSONObject options);
    JSONObject getPrinterName(JSONObject options);
    JSONObject getPrinterInfo(JSONObject options);
    JSONObject getPrinterState(JSONObject options);
    JSONObject isPrinterOpened(JSONObject options);
    JSONObject cancel(JSONObject options);
    JSONObject closePrinter(JSONObject options);
    /**
     * Takes the image as a data URL or a file path, along with print parameters such as
     * PRINT_COPIES and IMAGE_THRESHOLD. A path that cannot be read or data that cannot be decoded
     * replies with code 2.
     */
    JSONObject printImage(JSONObject options);
    /**
     * Width and height are in millimetres, and an orientation may also be given; a width of 0 is
     * refused with code 2.
     */
    JSONObject startJob(JSONObject options);
    JSONObject abortJob(JSONObject options);
    /**
     * With no job to send, this replies with code 2. On success, the tests find the printed files
     * listed under data.addiInfo.
     */
    JSONObject commitJob(JSONObject options);
    /**
     * With no job running, this is refused. After endPage, calling startPage and then endJob
     * leaves the job with two pages.
     */
    JSONObject startPage(JSONObject options);
    JSONObject endPage(JSONObject options);
    JSONObject endJob(JSONObject options);
    /**
     * Replies with one base64 image string per finished page in data; after abortJob the list is
     * empty.
     */
    JSONObject getJobPages(JSONObject options);
    /**
     * Needs a name as well as a value; a value alone is refused.
     */
    JSONObject setDrawParam(JSONObject options);
    JSONObject getItemOrientation(JSONObject options);
    /**
     * The item settings persist between calls and are read back by the paired getters. An
     * orientation or alignment passed to a single draw call applies only to that call, and the
     * stored setting is back in force afterwards.
     */
    JSONObject setItemOrientation(JSONObject options);
    JSONObject getItemHorizontalAlignment(JSONObject options);
    JSONObject setItemHorizontalAlignment(JSONObject options);
    JSONObject getItemVerticalAlignment(JSONObject options);
    JSONObject setItemVerticalAlignment(JSONObject options);
    JSONObject getItemPenAlignment(JSONObject options);
    JSONObject setItemPenAlignment(JSONObject options);
    JSONObject setBackground(JSONObject options);
    /**
     * Empty text is refused.
     */
    JSONObject drawText(JSONObject options);
    JSONObject draw1DBarcode(JSONObject options);
    JSONObject draw2DQRCode(JSONObject options);
    JSONObject draw2DPdf417(JSONObject options);
    /**
     * A cornerWidth or cornerHeight given here turns the rectangle into a rounded one.
     */
    JSONObject drawRectangle(JSONObject options);
    JSONObject fillRectangle(JSONObject options);
    JSONObject drawRoundRectangle(JSONObject options);
    JSONObject fillRoundRectangle(JSONObject options);
    JSONObject drawEllipse(JSONObject options);
    JSONObject fillEllipse(JSONObject options);
    JSONObject drawCircle(JSONObject options);
    JSONObject fillCircle(JSONObject options);
    JSONObject drawLine(JSONObject options);
    /**
     * dashLen may be given as an array of numbers or as a comma-separated string.
     */
    JSONObject drawDashLine(JSONObject options);
    JSONObject drawImage(JSONObject options);

    /**
     * Mirrors the outer interface call for call. Each reply goes to the callback instead of being
     * returned, and for some calls, openPrinter among them, the callback only runs once the main
     * looper has processed queued work.
     */
    interface IAsyncModule {

        void getPrinters(JSONObject options, UniJSCallback callback);
        void getFirstPrinter(JSONObject options, UniJSCallback callback);
        void openPrinter(JSONObject options, UniJSCallback callback);
        void getPrinterName(JSONObject options, UniJSCallback callback);
        void getPrinterInfo(JSONObject options, UniJSCallback callback);
        void getPrinterState(JSONObject options, UniJSCallback callback);
        void isPrinterOpened(JSONObject options, UniJSCallback callback);
        void cancel(JSONObject options, UniJSCallback callback);
        void closePrinter(JSONObject options, UniJSCallback callback);
        void printImage(JSONObject options, UniJSCallback callback);
        void startJob(JSONObject options, UniJSCallback callback);
        void abortJob(JSONObject options, UniJSCallback callback);
        void commitJob(JSONObject options, UniJSCallback callback);
        void startPage(JSONObject options, UniJSCallback callback);
        void endPage(JSONObject options, UniJSCallback callback);
        void endJob(JSONObject options, UniJSCallback callback);
        void getJobPages(JSONObject options, UniJSCallback callback);
        void setDrawParam(JSONObject options, UniJSCallback callback);
        void getItemOrientation(JSONObject options, UniJSCallback callback);
        void setItemOrientation(JSONObject options, UniJSCallback callback);
        void getItemHorizontalAlignment(JSONObject options, UniJSCallback callback);
        void setItemHorizontalAlignment(JSONObject options, UniJSCallback callback);
        void getItemVerticalAlignment(JSONObject options, UniJSCallback callback);
        void setItemVerticalAlignment(JSONObject options, UniJSCallback callback);
        void getItemPenAlignment(JSONObject options, UniJSCallback callback);
        void setItemPenAlignment(JSONObject options, UniJSCallback callback);
        void setBackground(JSONObject options, UniJSCallback callback);
        void drawText(JSONObject options, UniJSCallback callback);
        void draw1DBarcode(JSONObject options, UniJSCallback callback);
        void draw2DQRCode(JSONObject options, UniJSCallback callback);
        void draw2DPdf417(JSONObject options, UniJSCallback callback);
        void drawRectangle(JSONObject options, UniJSCallback callback);
        void fillRectangle(JSONObject options, UniJSCallback callback);
        void drawRoundRectangle(JSONObject options, UniJSCallback callback);
        void fillRoundRectangle(JSONObject options, UniJSCallback callback);
        void drawEllipse(JSONObject options, UniJSCallback callback);
        void fillEllipse(JSONObject options, UniJSCallback callback);
        void drawCircle(JSONObject options, UniJSCallback callback);
        void fillCircle(JSONObject options, UniJSCallback callback);
        void drawLine(JSONObject options, UniJSCallback callback);
        void drawDashLine(JSONObject options, UniJSCallback callback);
        void drawImage(JSONObject options, UniJSCallback callback);
    }
}
