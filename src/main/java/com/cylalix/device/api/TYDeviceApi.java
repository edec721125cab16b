/*
 * Exposes a single device's operations through a DeviceTotalAbility built on the TY_71142 command
 * table, mostly passing results straight through or picking one entry from a returned map. The
 * constructor creates the command provider and the facade once, and they share that provider.
 * setDeviceComParams later edits that same provider object rather than replacing it.
 */
package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

public class TYDeviceApi {

    private IAbilityCommand cmdProvider;
    private DeviceTotalAbility totalAbility;
    private Context context;

    public TYDeviceApi(Context context) {
        this.context = context;
        cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
        // Stores the same SWIPE_CARD string the factory already maps for TY_71142; putCommand
        // replaces the value, so the table is unchanged.
        cmdProvider.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");
        totalAbility = new DeviceTotalAbility(cmdProvider, this.context);
    }

    public String calculateMac(Object data, byte flag) {
        // Returns only the "resultMac" entry; an absent key gives null, and a non-String value
        // would throw ClassCastException on the cast.
        return (String) totalAbility.calculateMac(data, flag).get("resultMac");
    }

    public Boolean confirmTransaction() {
        return totalAbility.confirmTransaction();
    }

    public boolean connectDevice(String macAddress) {
        // Always passes true as the second argument, so callers cannot choose the other mode.
        return totalAbility.connectDevice(macAddress, true);
    }

    public boolean disconnect() {
        return totalAbility.disconnectDevice();
    }

    public String getAPIVersion() {
        return totalAbility.getAPIVersion();
    }

    public String getDeviceCSN() {
        return totalAbility.getDeviceCSN();
    }

    public String getDeviceSN() {
        return totalAbility.getDeviceSN();
    }

    public boolean getMainKeyUpdatedStatus() {
        return totalAbility.queryMainKeyUpdated();
    }

    public HashMap<String, String> getMerTerNum() {
        return totalAbility.getMerTerNum();
    }

    public boolean[] getWorkKeyUpdatedStatus() {
        return totalAbility.queryWorkKeysUpdated();
    }

    public boolean initDevice(TYDeviceType type) {
        return totalAbility.initDevice(type);
    }

    public boolean isDevicePresent() {
        return totalAbility.isDeviceConnected();
    }

    public String queryPower() {
        // String.valueOf turns whatever queryPower returns into its text form.
        return String.valueOf(totalAbility.queryPower());
    }

    public String requestPin() {
        // Calls with null data and flag 0 and keeps only the "encPinblock" entry of the returned
        // map.
        String encPinblock = (String) totalAbility.getEncPinblock(null, (byte) 0).get("encPinblock");
        return encPinblock;
    }

    /**
     * 搜索蓝牙设备, 默认超时 5000
     */
    public ArrayList<BluetoothDevice> scanDevice(Integer... timeout) {
        // Without an argument the scan uses 5000; only the first value is used, and a null element
        // throws NullPointerException when unboxed.
        int timeoutValue = 5000;
        if (timeout.length > 0) {
            timeoutValue = timeout[0];
        }
        return totalAbility.scanDevice(timeoutValue);
    }

    public boolean setDeviceComParams(Object format) {
        // Goes straight to the shared provider. It returns false for a bad descriptor, and it can
        // rewrite command strings and TYDeviceParams values.
        return cmdProvider.setCommandFormat(format);
    }

    // 开放 swipeCard 接口.
    public HashMap<String, String> swipeCard(String purchaseAmount, String estimateAmount,
                                             byte flags) {
        // Passes the two amounts with the fixed bytes 0 and 100.
        return totalAbility.swipeCard(purchaseAmount, estimateAmount, (byte)0, (byte)100);
    }

    // 开放 TradeResponse 接口;
    public boolean tradeResponse(String responseCode) {
        // Reports success whenever the facade returns any non-null result.
        return totalAbility.tradeResponse(responseCode) != null;
    }

    public boolean[] updateWorkKeys(String encryptedPinKey, String encryptedMacKey,
                                    String encryptedTrackKey) {
        return totalAbility.updateWorkKeys(encryptedPinKey, encryptedMacKey, encryptedTrackKey);
    }

}
