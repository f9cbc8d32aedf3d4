/*
 * Exposes label-printer operations to uni-app script as synchronous calls, each turning a
 * JSONObject of options into a JSONObject result. Every exposed method logs its name and its
 * options as JSON text, then hands the work to one cached LPAPIBridge and returns that bridge's
 * result unchanged. The bridge is created on first use from the hosting SDK instance's context and
 * reused for every later call, so all methods share the same printer connection state. This module
 * checks no call order; any sequencing of open, job, page and drawing calls is left to the bridge.
 */
package com.syrovia.lpapi.uniplugin;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class LPAPISyncModule extends UniModule implements IModule {

    /**
     * Log tag shared by every method here, so all of this module's output can be filtered under
     * one name.
     */
    private final String TAG = "LPAPISyncModule";
    /**
     * Holds the bridge once bridge() has fetched it; null until the first exposed method runs.
     */
    LPAPIBridge _bridge = null;

    /**
     * Creates the bridge lazily on the first call and returns the same object afterwards. The
     * context is cast to Activity, so the module must be hosted where mUniSDKInstance's context is
     * an Activity, or the first call throws ClassCastException.
     */
    public LPAPIBridge bridge() {
        if (_bridge == null) {
            _bridge = LPAPIBridge.getInstance((Activity) mUniSDKInstance.getContext());
        }
        return _bridge;
    }

    /**
     * Here, as in every method below, uiThread = false keeps the call off the UI thread while the
     * returned JSONObject goes straight back to the calling script. The options are passed on as
     * given to getAllPrinterAddresses, so any filtering is decided by the bridge.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getPrinters(JSONObject options) {
        Log.i(TAG, "getPrinters");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getAllPrinterAddresses(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getFirstPrinter(JSONObject options) {
        Log.i(TAG, "getFirstPrinter");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getFirstPrinter(options);
    }

    /**
     * Delegates to openPrinterSync, so the result returned to script comes after the bridge's open
     * attempt rather than through a later notification.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject openPrinter(JSONObject options) {
        Log.i(TAG, "openPrinter");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().openPrinterSync(options);
    }

    /**
     * The options are logged but not forwarded; the bridge call takes no arguments, so whatever
     * script passes has no effect.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getPrinterName(JSONObject options) {
        Log.i(TAG, "getPrinterName");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getPrinterName();
    }

    /**
     * Like getPrinterName, this ignores options and reports whatever the bridge currently holds
     * for the opened printer.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getPrinterInfo(JSONObject options) {
        Log.i(TAG, "getPrinterInfo");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getPrinterInfo();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getPrinterState(JSONObject options) {
        Log.i(TAG, "getPrinterState");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getPrinterState();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject isPrinterOpened(JSONObject options) {
        Log.i(TAG, "isPrinterOpened");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().isPrinterOpened();
    }

    @UniJSMethod(uiThread = false)
    public JSONObject isPrinterSupported(JSONObject options) {
        Log.i(TAG, "isPrinterSupported");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().isPrinterSupported(options);
    }

    /**
     * Options are ignored; the bridge's cancel takes no arguments.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject cancel(JSONObject options) {
        Log.i(TAG, "cancel");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().cancel();
    }

    /**
     * Options are ignored. Because the bridge is cached in _bridge, the same bridge object is used
     * again by any open call made after this.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject closePrinter(JSONObject options) {
        Log.i(TAG, "closePrinter");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().closePrinter();
    }

    /**
     * The bridge's printImage takes a second argument, passed here as null; the outcome reaches
     * script only through the returned JSONObject.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject printImage(JSONObject options) {
        Log.i(TAG, "printImage");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().printImage(options, null);
    }

    /**
     * Options go to the bridge's startJob unchanged; the drawing and page calls below act on
     * whatever job state the shared bridge keeps.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject startJob(JSONObject options) {
        Log.i(TAG, "startJob");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().startJob(options);
    }

    /**
     * Options are ignored, so script cannot choose which job is aborted; the bridge acts on the
     * job it currently holds.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject abortJob(JSONObject options) {
        Log.i(TAG, "abortJob");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().abortJob();
    }

    /**
     * As with printImage, the bridge's second argument is passed as null, and the result comes
     * back only through the returned JSONObject.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject commitJob(JSONObject options) {
        Log.i(TAG, "commitJob");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().commitJob(options, null);
    }

    /**
     * Options are ignored; page boundaries depend entirely on the bridge's current job state.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject startPage(JSONObject options) {
        Log.i(TAG, "startPage");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().startPage();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject endPage(JSONObject options) {
        Log.i(TAG, "endPage");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().endPage();
    }

    /**
     * Options are ignored; compare commitJob, which forwards options to the bridge.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject endJob(JSONObject options) {
        Log.i(TAG, "endJob");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().endJob();
    }

    /**
     * Options are ignored; the page information comes from the bridge's current job.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getJobPages(JSONObject options) {
        Log.i(TAG, "getJobPages");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getJobPages();
    }

    /**
     * Forwards options unchanged, so the keys that are read and their defaults are set by the
     * bridge.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject setDrawParam(JSONObject options) {
        Log.i(TAG, "setDrawParam");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().setDrawParam(options);
    }

    /**
     * Each getter in this group ignores options and returns the bridge's current setting; the
     * matching setter below forwards options so script can change it.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getItemOrientation(JSONObject options) {
        Log.i(TAG, "getItemOrientation");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getItemOrientation();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject setItemOrientation(JSONObject options) {
        Log.i(TAG, "setItemOrientation");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().setItemOrientation(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getItemHorizontalAlignment(JSONObject options) {
        Log.i(TAG, "getItemHorizontalAlignment");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getItemHorizontalAlignment();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject setItemHorizontalAlignment(JSONObject options) {
        Log.i(TAG, "setItemHorizontalAlignment");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().setItemHorizontalAlignment(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getItemVerticalAlignment(JSONObject options) {
        Log.i(TAG, "getItemVerticalAlignment");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getItemVerticalAlignment();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject setItemVerticalAlignment(JSONObject options) {
        Log.i(TAG, "setItemVerticalAlignment");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().setItemVerticalAlignment(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject getItemPenAlignment(JSONObject options) {
        Log.i(TAG, "getItemPenAlignment");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().getItemPenAlignment();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject setItemPenAlignment(JSONObject options) {
        Log.i(TAG, "setItemPenAlignment");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().setItemPenAlignment(options);
    }

    /**
     * Options are forwarded unchanged to the bridge, which reads them and reports the outcome in
     * the returned object.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject setBackground(JSONObject options) {
        Log.i(TAG, "setBackground");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().setBackground(options);
    }

    /**
     * This and each drawing method below log, forward options unchanged and return the bridge's
     * result, so adding a new shape means adding one more method of this same form.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawText(JSONObject options) {
        Log.i(TAG, "drawText");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawText(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject draw1DBarcode(JSONObject options) {
        Log.i(TAG, "draw1DBarcode");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().draw1DBarcode(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject draw2DQRCode(JSONObject options) {
        Log.i(TAG, "draw2DQRCode");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().draw2DQRCode(options);
    }

    /**
     * The log line spells the name draw2DPDF417, differing in case from the method name, so log
     * searches need that spelling.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject draw2DPdf417(JSONObject options) {
        Log.i(TAG, "draw2DPDF417");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().draw2DPdf417(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawRectangle(JSONObject options) {
        Log.i(TAG, "drawRectangle");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawRectangle(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject fillRectangle(JSONObject options) {
        Log.i(TAG, "fillRectangle");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().fillRectangle(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawRoundRectangle(JSONObject options) {
        Log.i(TAG, "drawRoundRectangle");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawRoundRectangle(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject fillRoundRectangle(JSONObject options) {
        Log.i(TAG, "fillRoundRectangle");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().fillRoundRectangle(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawEllipse(JSONObject options) {
        Log.i(TAG, "drawEllipse");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawEllipse(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject fillEllipse(JSONObject options) {
        Log.i(TAG, "fillEllipse");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().fillEllipse(options);
    }

    /**
     * Forwards options to the bridge's drawCircle, which reads the shape's values from them.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawCircle(JSONObject options) {
        Log.i(TAG, "drawCircle");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawCircle(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject fillCircle(JSONObject options) {
        Log.i(TAG, "fillCircle");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().fillCircle(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawLine(JSONObject options) {
        Log.i(TAG, "drawLine");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawLine(options);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawDashLine(JSONObject options) {
        Log.i(TAG, "drawDashLine");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawDashLine(options);
    }

    /**
     * Last drawing method; like the others it sends options to the bridge as given and returns its
     * result unchanged.
     */
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject drawImage(JSONObject options) {
        Log.i(TAG, "drawImage");
        Log.i(TAG, JSON.toJSONString(options));
        return bridge().drawImage(options);
    }
}
