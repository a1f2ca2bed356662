/*
 * Gives scripts access to device and app facilities: copying and writing files, and managing
 * subscriptions to user messaging topics. It also reports the connected KDC device, the Bluetooth
 * state and fixed platform, API-level and version values. The file and topic calls catch
 * exceptions, report them and return false, so a script always gets a boolean. Topic calls go
 * through the FrBaseTopics singleton, and subscribe and unsubscribe refuse internal topics first.
 * No instance state is kept.
 */
package com.belsaro.mdc.android.script.js;

import android.bluetooth.BluetoothAdapter;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.messaging.FrBaseTopics;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSKDCDevice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class JSMSystem extends AJSM {

    /**
     * Constructor
     *
     * @param frmMdcApp
     */
    public JSMSystem(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(jsEvaluator, frmMdcApp, jsmEventListener);
    }

    /**
     * Copy a file
     *
     * @param sourceFullPathName
     * @param targetFullPathName
     * @return
     */
    @JavascriptInterface
    public boolean copyFile(String sourceFullPathName, String targetFullPathName) {
        try {
            // FileUtils.copyFile overwrites an existing target and throws if the source is
            // missing; any such failure is caught and gives false.
            FileUtils.copyFile(new File(sourceFullPathName), new File(targetFullPathName));
            return true;
        } catch (Exception e) {
            printJsExceprion(getName(), "copyFile(String source, String dest)", e);
            Logger.e(e);
        }

        return false;
    }

    /**
     * Write a text content to a file
     *
     * @param fullName
     * @param content
     * @return
     */
    @JavascriptInterface
    public boolean writeTextFile(String fullName, String content) {
        BufferedWriter bw = null;
        try {
            // FileWriter without the append flag truncates an existing file, and it writes using
            // the platform default charset.
            bw = new BufferedWriter(new FileWriter(fullName));
            bw.write(content);

            // Returning from inside try still runs the finally block, so closeSilently is called
            // before the caller sees true.
            return true;

        } catch (Exception e) {
            printJsExceprion(getName(), "writeTextFile(String path, String content)", e);
            Logger.e(e);

        } finally {
            // Also runs when the constructor or the write throws; bw is still null if the
            // FileWriter could not be created.
            IOUtils.closeSilently(bw);
        }

        return false;
    }

    /**
     * Subscribes a user topic; internal topics are refused.
     *
     * @param topic
     * @return
     */
    @JavascriptInterface
    public boolean subscribeToTopic(String topic) {
        try {
            // Check if internal topic
            if (FrBaseTopics.getInstance().isInternal(topic)) {
                return false;
            }

            // Subscribe a topic
            FrBaseTopics.getInstance().subscribeToTopic(FrBaseTopics.TopicCategory.USER, topic);

            return true;

        } catch (Exception e) {
            printJsExceprion(getName(), "subscribeToTopic(String topic)", e);
            Logger.e(e);
        }

        return false;
    }

    /**
     * Unsubscribes a user topic; internal topics are refused.
     *
     * @param topic
     * @return
     */
    @JavascriptInterface
    public boolean unsubscribeFromTopic(String topic) {
        try {
            // Check if internal topic
            if (FrBaseTopics.getInstance().isInternal(topic)) {
                return false;
            }

            // UnSubscribe a topic
            FrBaseTopics.getInstance().unsubscribeFromTopic(FrBaseTopics.TopicCategory.USER, topic);

            return true;

        } catch (Exception e) {
            printJsExceprion(getName(), "unsubscribeFromTopic(String topic)", e);
            Logger.e(e);
        }

        return false;
    }

    /**
     * Sets the subscribed topics from a JSON list.
     *
     * @param jsonListOfTopics
     * @return
     */
    @JavascriptInterface
    public boolean setSubscribedTopics(String jsonListOfTopics) {
        try {

            // Convert Json topics list to array list
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The anonymous TypeToken subclass keeps the generic ArrayList<String> type at
            // runtime, which Gson needs to build a list of strings.
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            // Malformed JSON throws a Gson exception, which is caught below and gives false.
            ArrayList<String> listOfTopics = gson.fromJson(jsonListOfTopics, type);

            // Set topics
            FrBaseTopics.getInstance().setSubscribedTopics(listOfTopics);
            return true;

        } catch (Exception e) {
            printJsExceprion(getName(), "setSubscribedTopics()", e);
            Logger.e(e);
        }

        return false;
    }

    /**
     * Returns the connected KDC device as JSON, or "{}" if none.
     *
     * @return
     */
    @JavascriptInterface
    public String getKDCInfo() {
        // Still returns the data but reports a deprecation notice on every call.
        printJsDeprecated(getName(), "getKdcInfo() Replaced by: JSMKdc.getKdcInfo()");
        String kdcDeviceName = KdcBarcodeManager.INSTANCE.getConnectedDeviceName();
        JSKDCDevice jsKDCDevice = new JSKDCDevice(kdcDeviceName);
        // A null or empty device name gives "{}". Otherwise the JSKDCDevice built from the name is
        // serialized as pretty-printed JSON.
        return (kdcDeviceName != null && !kdcDeviceName.isEmpty()) ? new GsonBuilder().setPrettyPrinting().create().toJson(jsKDCDevice) : "{}";
    }

    /**
     * return true if the device has a Bluetooth adapter
     *
     * @return true if the device has a Bluetooth adapter
     */
    @JavascriptInterface
    public boolean isBluetoothAvailable() {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth hardware, which is what
            // this check reports.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return (bluetoothAdapter != null);

        } catch (Exception e) {
            Logger.e(e);
        }

        return false;
    }

    /**
     * Return true if the device has a Bluetooth adapter and its state is enabled.
     *
     * @return True if the device has a Bluetooth adapter and its state is enabled.
     * False otherwise
     */
    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // The adapter exists at this point, so the result reflects only whether it is
                // switched on.
                return bluetoothAdapter.isEnabled();
            }

        } catch (Exception e) {
            Logger.e(e);
        }

        return false;
    }

    /**
     * return Platform where the App is running
     *
     * @return Platform where the App is running
     */
    @JavascriptInterface
    public String getPlatform() {
        // A constant string; the same value is returned on every call.
        return "ANDROID";
    }

    /**
     * @return the API level of the script interface
     */
    @JavascriptInterface
    public int getApiLevel() {
        // Hard-coded rather than computed, so it changes only when this line is edited.
        return 20;
    }

    /**
     * @return App version
     */
    @JavascriptInterface
    public String getAppVersion() {
        // Hard-coded rather than read from the installed package, so it changes only when this
        // line is edited.
        return "6.0.24";
    }

    /**
     * Return the jsei name
     */
    public static String getName() {
        // The name used as the source label in exception and deprecation reports.
        return "JSMSystem";
    }

}
