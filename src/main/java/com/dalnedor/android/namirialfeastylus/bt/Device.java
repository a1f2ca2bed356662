/*
 * Models one Bluetooth stylus and converts it to and from JSON with Gson. It holds the framework
 * device, its address, advertised and display names, connection flag, signal strength, battery
 * level and version strings. The constructor and the package-private setters fill the fields.
 * updateFromBluetoothDevice maps the advertised name to a display name and passes it through
 * setDeviceName, which normalises it again. Fixed names are rebuilt by decode from a static
 * character table. Every method also steps two static counters shared by all instances, and these
 * pick which branch of each guarded test runs.
 */
package com.dalnedor.android.namirialfeastylus.bt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class Device {
    // Branch counters: flowCounter always stays odd and flowState even,
    // so the guarded throwing statements below are never reached.
    private static int flowState = 0;
    private static int flowCounter = 1;
    private static char[] encodedChars = new char[131]; // the table's text is not in these sources: blank, as long as decode reads
    /**
     * Multiplied by each character's index inside decode, so the character at index 0 is changed
     * by the mask alone.
     */
    private static long decodeKey = -2353252119727637780L;
    private transient BluetoothDevice bluetoothDevice; // not in the JSON: Gson cannot serialise the framework object; the MAC address is
    private boolean currentlyConnected;
    private String deviceName;
    private String firmwareVersion;
    private String macAddress;
    private int signalStrength;
    private String softwareVersion;
    private int batteryLevel;
    private String shortName;
    /**
     * Always 0, set once in the constructor; Gson still writes it to the JSON because it is
     * neither static nor transient.
     */
    private final int reserved;

    /**
     * The device must not be null, since its address and name are read at once; the connection
     * flag starts false until setIsCurrentlyConnected changes it.
     */
    Device(BluetoothDevice device) {
        this.reserved = 0;
        this.currentlyConnected = false;
        this.updateFromBluetoothDevice(device);
    }

    public String toJson() {
        // Gson writes each non-static, non-transient field, so the JSON holds the address, names,
        // versions, levels and flag but not the framework device.
        String json = new Gson().toJson(this);
        flowCounter = (flowState + 107) % 128;
        return json;
    }

    public static String toJson(Device device) {
        flowState = (flowCounter + 103) % 128;
        String json = device.toJson();
        flowCounter = (flowState + 101) % 128;
        if (flowCounter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return json;
    }

    public static Device fromJson(String json) {
        Gson gson = new Gson();
        Device obj;
        try {
            // Gson builds the object without running this class's constructor, so bluetoothDevice
            // stays null in a restored Device.
            obj = gson.fromJson(json, Device.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
        flowState = (flowCounter + 95) % 128;
        if (flowState % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return obj;
    }

    public boolean isCurrentlyConnected() {
        flowCounter = (flowState + 87) % 128;
        boolean b;
        if (flowCounter % 2 == 0) {
            b = this.currentlyConnected;
            ((Device) null).superHashCode();
        } else {
            b = this.currentlyConnected;
        }
        flowCounter = (flowState + 89) % 128;
        return b;
    }

    public void setIsCurrentlyConnected(boolean connected) {
        flowState = (flowCounter + 75) % 128;
        this.currentlyConnected = connected;
        flowCounter = (flowState + 91) % 128;
        if (flowCounter % 2 == 0) {
            ((Device) null).superHashCode();
        }
    }

    public int getSignalStrenght() {
        flowState = (flowCounter + 29) % 128;
        int i = this.signalStrength;
        flowCounter = (flowState + 65) % 128;
        if (flowCounter % 2 == 0) {
            int trap = 21 / 0;
        }
        return i;
    }

    /**
     * Setters for signal, versions and battery are package-private, so code outside the package
     * can only read these values.
     */
    final void setSignalStrength(int i) {
        flowCounter = (flowState + 77) % 128;
        this.signalStrength = i;
        if (flowCounter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        flowCounter = (flowState + 97) % 128;
    }

    public String getMacAddress() {
        flowCounter = (flowState + 75) % 128;
        String str = this.macAddress;
        flowCounter = (flowState + 33) % 128;
        if (flowCounter % 2 == 0) {
            ((Device) null).superHashCode();
        }
        return str;
    }

    public String getShortName() {
        flowState = (flowCounter + 49) % 128;
        String str = this.shortName;
        flowCounter = (flowState + 19) % 128;
        if (flowCounter % 2 == 0) {
            ((Device) null).superHashCode();
        }
        return str;
    }

    public String getManufacturerName() {
        flowCounter = (flowState + 7) % 128;
        // With flowCounter odd, the length picked is 14, so the result is built from the first 14
        // table characters; intern makes repeated calls return the same String instance.
        String decodeString = decode(0, flowCounter % 2 == 0 ? 82 : 14, '\u5244').intern();
        flowState = (flowCounter + 33) % 128;
        return decodeString;
    }

    final void updateFromBluetoothDevice(BluetoothDevice bluetoothDevice) {
        String name;
        flowCounter = (flowState + 21) % 128;
        if (flowCounter % 2 == 0) {
            this.bluetoothDevice = bluetoothDevice;
            this.macAddress = bluetoothDevice.getAddress();
            this.shortName = bluetoothDevice.getName();
            name = bluetoothDevice.getName();
            ((Device) null).superHashCode();
        } else {
            // The address and raw name are stored before any matching, so both are set even when
            // the name turns out to be null.
            this.bluetoothDevice = bluetoothDevice;
            this.macAddress = bluetoothDevice.getAddress();
            this.shortName = bluetoothDevice.getName();
            name = bluetoothDevice.getName();
        }
        // A null name leaves deviceName untouched: an earlier value stays, and a new Device keeps
        // null.
        if (name == null) {
            return;
        }
        // Literals are tested in order and the first hit wins; an exact match on the literal at
        // offset 45 skips every later test and gets the same fallback as an unknown name.
        if (name.equals(decode(14, 7, '\u39c4').intern())) {
            setDeviceName(decode(21, 24, '\0').intern());
            return;
        }
        if (!name.equals(decode(45, 7, '\0').intern())) {
            if (name.equals(decode(74, 7, '\0').intern())) {
                setDeviceName(decode(81, 17, '\u2ff5').intern());
                return;
            }
            // Substring tests come after the exact ones, so an exact match wins over a name that
            // merely contains this literal; with flowState even, the else branch runs and stores
            // the 17-character literal at offset 98.
            if (name.contains(decode(98, 17, '\u3ce8').intern())) {
                flowState = (flowCounter + 7) % 128;
                if (flowState % 2 != 0) {
                    setDeviceName(decode(37, 48, '\u3ce8').intern());
                } else {
                    setDeviceName(decode(98, 17, '\u3ce8').intern());
                }
                return;
            }
            if (name.contains("Stylus5")) {
                setDeviceName("Bamboo Fineline 3");
                return;
            }
            if (name.equals("Stylus6")) {
                setDeviceName("Bamboo Sketch");
                return;
            }
        }
        // Fallback for any name no earlier test matched: the 22 characters at offset 52 become the
        // display name, then setDeviceName may rewrite them.
        setDeviceName(decode(52, 22, '\u5815').intern());
        flowState = (flowCounter + 65) % 128;
    }

    /**
     * Returns null for a Device read through fromJson, because the field is transient and never
     * restored.
     */
    final BluetoothDevice getBluetoothDevice() {
        flowCounter = (flowState + 7) % 128;
        BluetoothDevice bluetoothDevice;
        if (flowCounter % 2 == 0) {
            bluetoothDevice = this.bluetoothDevice;
            int trap = 17 / 0;
        } else {
            bluetoothDevice = this.bluetoothDevice;
        }
        flowCounter = (flowState + 65) % 128;
        if (flowCounter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return bluetoothDevice;
    }

    public String getName() {
        flowCounter = (flowState + 77) % 128;
        String str;
        if (flowCounter % 2 == 0) {
            str = this.deviceName;
            int length = ((Object[]) null).length;
        } else {
            str = this.deviceName;
        }
        return str;
    }

    /**
     * A name containing the 17-character literal at offset 98, or equal to one of the 8-character
     * literals at offsets 115 and 123, becomes that 17-character literal; one plain-text name is
     * mapped to a longer form; any other value, null included, is stored as given.
     */
    final void setDeviceName(String str) {
        if (str != null) {
            flowCounter = (flowState + 69) % 128;
            // flowCounter is odd here, so the second operand runs and the test uses the literal at
            // offset 98.
            boolean matches = flowCounter % 2 == 0
                    ? str.contains(decode(54, 69, '\u3ce8').intern())
                    : str.contains(decode(98, 17, '\u3ce8').intern());
            if (matches
                    || str.equals(decode(115, 8, '\0').intern())
                    || str.equals(decode(123, 8, '\0').intern())) {
                this.deviceName = decode(98, 17, '\u3ce8').intern();
                flowCounter = (flowState + 63) % 128;
                Log.e("NAME", str);
                return;
            }
        }
        if (str != null) {
            flowCounter = (flowState + 87) % 128;
            if (str.equals("Bamboo Fineline")) {
                this.deviceName = "Bamboo Fineline 3";
                Log.e("NAME", str);
                return;
            }
        }
        this.deviceName = str;
        flowState = (flowCounter + 33) % 128;
        Log.e("NAME", str);
    }

    /**
     * Fixed at 0 for every device, while the maximum comes from StylusNative.
     */
    public int getMinimumPressure() {
        flowState = (flowCounter + 83) % 128;
        flowCounter = (flowState + 31) % 128;
        return 0;
    }

    public int getButtonCount() {
        flowState = (flowCounter + 97) % 128;
        // The count comes from StylusNative, which is handed this Device.
        int k = StylusNative.k(this);
        flowState = (flowCounter + 57) % 128;
        if (flowState % 2 != 0) {
            ((Device) null).superHashCode();
        }
        return k;
    }

    public int getMaximumPressure() {
        flowState = (flowCounter + 39) % 128;
        int n = StylusNative.n(this);
        flowCounter = (flowState + 63) % 128;
        if (flowCounter % 2 == 0) {
            ((Device) null).superHashCode();
        }
        return n;
    }

    public String getFirmwareVersion() {
        flowState = (flowCounter + 59) % 128;
        String str = this.firmwareVersion;
        flowCounter = (flowState + 119) % 128;
        if (flowCounter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return str;
    }

    final void setFirmwareVersion(String str) {
        flowCounter = (flowState + 49) % 128;
        this.firmwareVersion = str;
        flowCounter = (flowState + 19) % 128;
        if (flowCounter % 2 == 0) {
            int trap = 98 / 0;
        }
    }

    public String getSoftwareVersion() {
        flowState = (flowCounter + 21) % 128;
        String str = this.softwareVersion;
        flowCounter = (flowState + 39) % 128;
        if (flowCounter % 2 == 0) {
            ((Device) null).superHashCode();
        }
        return str;
    }

    final void setSoftwareVersion(String str) {
        flowState = (flowCounter + 25) % 128;
        this.softwareVersion = str;
        flowCounter = (flowState + 3) % 128;
    }

    public int getBatteryLevel() {
        flowState = (flowCounter + 11) % 128;
        int i;
        // flowState comes out even here, so the first branch returns the stored level without the
        // extra call.
        if (flowState % 2 == 0) {
            i = this.batteryLevel;
        } else {
            i = this.batteryLevel;
            ((Device) null).superHashCode();
        }
        flowState = (flowCounter + 125) % 128;
        return i;
    }

    final void setBatteryLevel(int i) {
        flowCounter = (flowState + 27) % 128;
        this.batteryLevel = i;
        flowCounter = (flowState + 5) % 128;
        if (flowCounter % 2 == 0) {
            int trap = 87 / 0;
        }
    }

    /**
     * Each output char is table[offset + index] XOR (index times decodeKey) XOR mask, cut to its
     * low 16 bits. offset plus length must stay within the 131 entries, or the loop throws
     * ArrayIndexOutOfBoundsException; the last literal read, 123 plus 8, ends exactly at the
     * table's end.
     */
    private static String decode(int offset, int length, char mask) {
        flowCounter = (flowState + 37) % 128;
        char[] cArr = new char[length];
        for (int index = 0; index < length; index++) {
            cArr[index] = (char) ((int) ((encodedChars[offset + index] ^ (((long) index) * decodeKey)) ^ ((long) mask)));
        }
        String str = new String(cArr);
        flowCounter = (flowState + 73) % 128;
        return str;
    }

    /**
     * Gives Object's identity hash; it is called only inside branches the counters never select.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
