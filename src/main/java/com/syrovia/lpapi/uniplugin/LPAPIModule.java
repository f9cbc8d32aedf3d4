/*
 * Exposes label-printer control and drawing operations to uni-app JavaScript through a single
 * module class. Each JS-callable method logs its own name and the options JSON, then forwards to
 * one LPAPIBridge that is created lazily from the host Activity and shared by all calls. Most
 * methods hand the bridge's return value straight to callback.invoke, so JS gets the result as
 * soon as the bridge call returns. openPrinter, printImage and commitJob instead pass the callback
 * itself to the bridge, which decides when to invoke it. The module keeps no print-job state of
 * its own, so any ordering between startJob, page, drawing and commit calls is left to the bridge.
 */
package com.syrovia.lpapi.uniplugin;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * LPAPI模块
 */
public class LPAPIModule extends UniModule implements IModule.IAsyncModule {

    /**
     * Tag used by every Log.i call in this module, so filtering logcat on the simple class name
     * shows the name and options of each JS call.
     */
    private final String TAG = LPAPIModule.class.getSimpleName();

    /**
     * Cached bridge shared by all methods of this instance; it stays null until the first call to
     * bridge() fills it.
     */
    LPAPIBridge _bridge = null;

    /**
     * Fetches the bridge once and reuses it, so every later call works on the same bridge. The
     * cast assumes the uni-app instance's context is an Activity; any other Context type throws
     * ClassCastException on the first JS call.
     */
    public LPAPIBridge bridge() {
        if (_bridge == null)
            _bridge = LPAPIBridge.getInstance((Activity) mUniSDKInstance.getContext());
        return _bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for the code that the bridge requests its permissions with (11111) are
        // logged.
        if (requestCode == LPAPIBridge.REQUEST_CODE_PERMISSION) {
            // permissions and grantResults are read with the same index, so they are treated as
            // parallel arrays; a grantResults shorter than permissions would throw
            // ArrayIndexOutOfBoundsException inside this loop.
            for (int i = 0; i < permissions.length; i++) {
                Log.i(TAG, "-------------------------------");
                Log.i(TAG, String.format("权限：'%s' 授权结果：%d", permissions[i], grantResults[i]));
            }
        }
        // Runs for every request code, not only the bridge's, so the base module still receives
        // all permission results after the logging above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /****************************** 打印控制函数 ***************************/

    // 得到所有连接的打印机地址
    @Override
    @UniJSMethod(uiThread = true)
    public void getPrinters(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getPrinters");
        Log.i(TAG, JSON.toJSONString(options));

        // The address list is produced synchronously by the bridge from the options and delivered
        // to JS in a single invoke on this callback.
        callback.invoke(bridge().getAllPrinterAddresses(options));
    }

    // 得到第一个连接的打印机地址
    @Override
    @UniJSMethod(uiThread = true)
    public void getFirstPrinter(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getFirstPrinter");
        Log.i(TAG, JSON.toJSONString(options));

        // Same shape as getPrinters: options go to the bridge, and its return value is the whole
        // reply.
        callback.invoke(bridge().getFirstPrinter(options));
    }

    // 连接打印机
    @Override
    @UniJSMethod
    public void openPrinter(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "openPrinter");
        Log.i(TAG, JSON.toJSONString(options));

        // The callback is handed over instead of invoked here, so this method returns before JS
        // gets any reply; the bridge alone decides when and with what result the callback fires.
        bridge().openPrinter(options, callback);
    }

    // 得到当前连接的打印机名称
    @Override
    @UniJSMethod
    public void getPrinterName(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getPrinterName");
        Log.i(TAG, JSON.toJSONString(options));

        // Options are logged but not passed on; the name comes only from the bridge's current
        // state.
        callback.invoke(bridge().getPrinterName());
    }

    // 得到当前连接打印机的信息
    @Override
    @UniJSMethod(uiThread = true)
    public void getPrinterInfo(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getPrinterInfo");
        Log.i(TAG, JSON.toJSONString(options));

        // Reports information about whichever printer the bridge currently holds; no options reach
        // the bridge.
        callback.invoke(bridge().getPrinterInfo());
    }

    // 得到当前连接打印机的状态
    @Override
    @UniJSMethod(uiThread = true)
    public void getPrinterState(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getPrinterState");
        Log.i(TAG, JSON.toJSONString(options));

        // The state value is returned synchronously, so JS sees it at the moment of this call.
        callback.invoke(bridge().getPrinterState());
    }

    // 判断是否有连接打印机
    @Override
    @UniJSMethod(uiThread = true)
    public void isPrinterOpened(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "isPrinterOpened");
        Log.i(TAG, JSON.toJSONString(options));

        // Lets JS test for an open printer before calling job or drawing methods, since those
        // calls go straight to the bridge without any check here.
        callback.invoke(bridge().isPrinterOpened());
    }

    // 判断是否支持当前的打印机
    @UniJSMethod(uiThread = true)
    public void isPrinterSupported(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "isPrinterSupported");
        Log.i(TAG, JSON.toJSONString(options));

        // Unlike the other status queries, the options are forwarded, so the bridge judges support
        // from what the caller supplies.
        callback.invoke(bridge().isPrinterSupported(options));
    }

    // 取消打印
    @Override
    @UniJSMethod(uiThread = true)
    public void cancel(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "cancel");
        Log.i(TAG, JSON.toJSONString(options));

        // The bridge's cancel result is returned directly; options are only logged.
        callback.invoke(bridge().cancel());
    }

    // 关闭连接的打印机
    @Override
    @UniJSMethod(uiThread = true)
    public void closePrinter(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "closePrinter");
        Log.i(TAG, JSON.toJSONString(options));

        // The result of closing is reported synchronously; openPrinter, by contrast, answers
        // through the bridge.
        callback.invoke(bridge().closePrinter());
    }

    // 直接打印图片
    @Override
    @UniJSMethod(uiThread = true)
    public void printImage(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "printImage");
        Log.i(TAG, JSON.toJSONString(options));

        // Like openPrinter, the callback goes to the bridge, so the print result reaches JS only
        // when the bridge invokes it.
        bridge().printImage(options, callback);
    }

    /********************************************************/

    // 初始化一个打印任务
    @Override
    @UniJSMethod(uiThread = true)
    public void startJob(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "startJob");
        Log.i(TAG, JSON.toJSONString(options));

        // Options are forwarded so the bridge can set up the job from them; its return value is
        // sent back immediately.
        callback.invoke(bridge().startJob(options));
    }

    // 终止一个打印任务
    @Override
    @UniJSMethod(uiThread = true)
    public void abortJob(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "abortJob");
        Log.i(TAG, JSON.toJSONString(options));

        // Aborting takes no options; only the bridge's return value reaches JS.
        callback.invoke(bridge().abortJob());
    }

    // 确定要打印当前的打印任务
    @Override
    @UniJSMethod(uiThread = true)
    public void commitJob(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "commitJob");
        Log.i(TAG, JSON.toJSONString(options));

        // Commit is the job step whose reply is delegated: the bridge receives the callback and
        // invokes it itself, so JS may be answered after this method has returned.
        bridge().commitJob(options, callback);
    }

    // 初始化一页打印内容
    @Override
    @UniJSMethod(uiThread = true)
    public void startPage(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "startPage");
        Log.i(TAG, JSON.toJSONString(options));

        // No options are forwarded; a page is started with whatever settings the bridge already
        // holds.
        callback.invoke(bridge().startPage());
    }

    // 结束一页打印内容
    @Override
    @UniJSMethod(uiThread = true)
    public void endPage(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "endPage");
        Log.i(TAG, JSON.toJSONString(options));

        // Page end takes no options; the bridge's return value is the reply.
        callback.invoke(bridge().endPage());
    }

    // 结束一个打印任务
    @Override
    @UniJSMethod(uiThread = true)
    public void endJob(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "endJob");
        Log.i(TAG, JSON.toJSONString(options));

        // Distinct from commitJob: this one answers synchronously with the bridge's result and
        // passes no options.
        callback.invoke(bridge().endJob());
    }

    // 得到本打印任务的总页数
    @Override
    @UniJSMethod(uiThread = true)
    public void getJobPages(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getJobPages");
        Log.i(TAG, JSON.toJSONString(options));

        // The page count comes from the bridge's current job and is returned at once.
        callback.invoke(bridge().getJobPages());
    }

    // 设置绘图参数
    @Override
    @UniJSMethod(uiThread = true)
    public void setDrawParam(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "setDrawParam");
        Log.i(TAG, JSON.toJSONString(options));

        // Forwards the full options object so the bridge can apply several drawing settings in one
        // call.
        callback.invoke(bridge().setDrawParam(options));
    }

    /****************************** 绘图参数函数 ***************************/

    // 读取绘图时使用的绘图朝向
    @Override
    @UniJSMethod(uiThread = true)
    public void getItemOrientation(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getItemOrientation");
        Log.i(TAG, JSON.toJSONString(options));

        // Getters in this group pass no options and return the bridge's current value; the
        // matching setters pass options, so a set followed by a get reads back through the same
        // cached bridge.
        callback.invoke(bridge().getItemOrientation());
    }

    // 设置绘图时使用的绘图朝向
    @Override
    @UniJSMethod(uiThread = true)
    public void setItemOrientation(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "setItemOrientation");
        Log.i(TAG, JSON.toJSONString(options));

        // Orientation is taken from the options by the bridge; this method only relays the result.
        callback.invoke(bridge().setItemOrientation(options));
    }

    // 读取绘图时对齐到矩形框的水平对齐方式
    @Override
    @UniJSMethod(uiThread = true)
    public void getItemHorizontalAlignment(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getItemHorizontalAlignment");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().getItemHorizontalAlignment());
    }

    // 设置绘图时对齐到矩形框的水平对齐方式
    @Override
    @UniJSMethod(uiThread = true)
    public void setItemHorizontalAlignment(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "setItemHorizontalAlignment");
        Log.i(TAG, JSON.toJSONString(options));

        // The alignment value travels inside options; nothing is read or checked here before
        // forwarding.
        callback.invoke(bridge().setItemHorizontalAlignment(options));
    }

    // 读取绘图时的垂直对齐方式
    @Override
    @UniJSMethod(uiThread = true)
    public void getItemVerticalAlignment(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getItemVerticalAlignment");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().getItemVerticalAlignment());
    }

    // 设置绘图时的垂直对齐方式
    @Override
    @UniJSMethod(uiThread = true)
    public void setItemVerticalAlignment(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "setItemVerticalAlignment");
        Log.i(TAG, JSON.toJSONString(options));

        // Vertical alignment is forwarded like the horizontal one, with the bridge's result
        // returned as is.
        callback.invoke(bridge().setItemVerticalAlignment(options));
    }

    // 读取笔在当前绘图矩形内的对齐方式
    @Override
    @UniJSMethod(uiThread = true)
    public void getItemPenAlignment(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "getItemPenAlignment");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().getItemPenAlignment());
    }

    // 设置笔在当前绘图矩形内的对齐方式
    @Override
    @UniJSMethod(uiThread = true)
    public void setItemPenAlignment(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "setItemPenAlignment");
        Log.i(TAG, JSON.toJSONString(options));

        // Pen alignment is set through the same bridge, so it affects later shape calls made on
        // it.
        callback.invoke(bridge().setItemPenAlignment(options));
    }

    // 设置背景
    @Override
    @UniJSMethod(uiThread = true)
    public void setBackground(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "setBackground");
        Log.i(TAG, JSON.toJSONString(options));

        // Background settings are passed whole to the bridge.
        callback.invoke(bridge().setBackground(options));
    }

    /****************************** 绘图函数 ***************************/

    // 绘制文字
    @Override
    @UniJSMethod(uiThread = true)
    public void drawText(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawText");
        Log.i(TAG, JSON.toJSONString(options));

        // Drawing calls reply synchronously with the bridge's return value; text content and
        // position all come from options.
        callback.invoke(bridge().drawText(options));
    }

    // 绘制条形码
    @Override
    @UniJSMethod(uiThread = true)
    public void draw1DBarcode(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "draw1DBarcode");
        Log.i(TAG, JSON.toJSONString(options));

        // Barcode parameters are forwarded unchanged in options.
        callback.invoke(bridge().draw1DBarcode(options));
    }

    // 绘制二维码
    @Override
    @UniJSMethod(uiThread = true)
    public void draw2DQRCode(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "draw2DQRCode");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().draw2DQRCode(options));
    }

    // 绘制PDF417二维码
    @Override
    @UniJSMethod(uiThread = true)
    public void draw2DPdf417(JSONObject options, UniJSCallback callback) {
        // The logged name uses upper-case PDF417 while the method is draw2DPdf417, so log searches
        // must use this spelling.
        Log.i(TAG, "draw2DPDF417");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().draw2DPdf417(options));
    }

    // 绘制矩形
    @Override
    @UniJSMethod(uiThread = true)
    public void drawRectangle(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawRectangle");
        Log.i(TAG, JSON.toJSONString(options));

        // Outline and filled variants below each forward options to their own bridge method and
        // return its result.
        callback.invoke(bridge().drawRectangle(options));
    }

    // 填充矩形
    @Override
    @UniJSMethod(uiThread = true)
    public void fillRectangle(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "fillRectangle");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().fillRectangle(options));
    }

    // 绘制圆角矩形
    @Override
    @UniJSMethod(uiThread = true)
    public void drawRoundRectangle(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawRoundRectangle");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().drawRoundRectangle(options));
    }

    // 填充圆角矩形
    @Override
    @UniJSMethod(uiThread = true)
    public void fillRoundRectangle(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "fillRoundRectangle");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().fillRoundRectangle(options));
    }

    // 绘制椭圆
    @Override
    @UniJSMethod(uiThread = true)
    public void drawEllipse(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawEllipse");
        Log.i(TAG, JSON.toJSONString(options));

        // Ellipse bounds and style are read by the bridge from options.
        callback.invoke(bridge().drawEllipse(options));
    }

    // 填充椭圆
    @Override
    @UniJSMethod(uiThread = true)
    public void fillEllipse(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "fillEllipse");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().fillEllipse(options));
    }

    // 绘制圆形
    @Override
    @UniJSMethod(uiThread = true)
    public void drawCircle(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawCircle");
        Log.i(TAG, JSON.toJSONString(options));

        // Circle parameters are likewise taken by the bridge from options.
        callback.invoke(bridge().drawCircle(options));
    }

    // 填充圆形
    @Override
    @UniJSMethod(uiThread = true)
    public void fillCircle(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "fillCircle");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().fillCircle(options));
    }

    // 绘制简单线型
    @Override
    @UniJSMethod(uiThread = true)
    public void drawLine(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawLine");
        Log.i(TAG, JSON.toJSONString(options));

        // Plain and dashed lines use separate bridge methods, each fed the same options object
        // from JS.
        callback.invoke(bridge().drawLine(options));
    }

    // 绘制虚线
    @Override
    @UniJSMethod(uiThread = true)
    public void drawDashLine(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawDashLine");
        Log.i(TAG, JSON.toJSONString(options));

        callback.invoke(bridge().drawDashLine(options));
    }

    // 绘制图片
    @Override
    @UniJSMethod(uiThread = true)
    public void drawImage(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "drawImage");
        Log.i(TAG, JSON.toJSONString(options));

        // Unlike printImage, this draws into the bridge and answers synchronously instead of
        // delegating the callback.
        callback.invoke(bridge().drawImage(options));
    }

}
