/*
 * Stand-in for the printer maker's SDK (not served by any registry here), written from the
 * plug-in's calls only: the printer types and the support check. The printers are a plain device
 * stand-in read from a JSON settings file: system property lpapi.printers, else stubs/printers.json.
 */
package com.syrovia.printer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public interface IDzPrinter {

    enum PrinterState { Disconnected, Connected, Connected2, Connecting }

    enum PrintProgress { Success, Failed }

    class ProgressInfo {
    }

    class PrinterAddress {
        public final String shownName;
        public final String macAddress;
        public final String addressType;

        public PrinterAddress(String shownName, String macAddress, String addressType) {
            this.shownName = shownName;
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    class PrinterInfo {
        public String deviceName;
        public String deviceAddress;
        public String deviceAddrType;
        public String deviceType;
        public int deviceWidth;
        public int deviceDPI;
    }

    class Factory {

        /** The printers of the settings file, each with name, macAddress, addressType, model, dpi, width, online. */
        public static List<JSONObject> printers() {
            String path = System.getProperty("lpapi.printers", "stubs/printers.json");
            List<JSONObject> printers = new ArrayList<>();
            try {
                for (Object printer : JSON.parseArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))) {
                    printers.add((JSONObject) printer);
                }
            }
            catch (IOException e) {
                System.err.println("No printer settings at " + path + ": " + e);
            }
            return printers;
        }

        public static boolean isPrinterSupported(String name) {
            for (JSONObject printer : printers()) {
                String model = printer.getString("model");
                if (name != null && model != null && name.regionMatches(true, 0, model, 0, model.length())) {
                    return true;
                }
            }
            return false;
        }

        public static boolean isPrinterSupported(String name, String model) {
            return isPrinterSupported(name) || isPrinterSupported(model);
        }
    }
}
