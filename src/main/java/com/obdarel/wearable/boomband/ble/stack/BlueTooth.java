package com.obdarel.wearable.boomband.ble.stack;

import com.obdarel.wearable.boomband.ble.model.Clock;
import com.obdarel.wearable.boomband.profile.Gender;

import java.util.List;

/**
 * API SKELETON (bodies are written by the background-core issue).
 * The band's protocol stack: frames each command, parses each reply and record.
 */
public class BlueTooth {

    public interface BlueToothCommonListener {
        void onSuccess();

        void onFailure();
    }

    public interface BlueToothConnectResetListener {
        void onReset();
    }

    public interface BlueToothRemoteControlReceiverListener {
        void onSingleClick();

        void onDoubleClick();

        void onCameraTakePicture();
    }

    public interface BlueToothBondReceiverListener {
        void onSuccess();

        void onFailure();
    }

    public interface BlueToothLoginReceiverListener {
        void onSuccess();

        void onFailure();
    }

    public interface BlueToothOTAEnterOtaModeReceiverListener {
        void onEnterOtaModeResponse(byte statusCode, byte errorCode);
    }

    private static final BlueTooth sInstance = new BlueTooth();

    public static BlueTooth getInstance() {
        return sInstance;
    }

    public void addAction(Runnable action) {
    }

    public void initBleStackNative() {
    }

    public void finalizeBleStackNative() {
    }

    public void registerResetBleConnect(BlueToothConnectResetListener listener) {
    }

    public void registerRemoteControlReceiverListener(BlueToothRemoteControlReceiverListener listener) {
    }

    public void registerBondReceiverListener(BlueToothBondReceiverListener listener) {
    }

    public void registerLoginReceiverListener(BlueToothLoginReceiverListener listener) {
    }

    public void registerOTAEnterOtaModeResponseReceiverListener(BlueToothOTAEnterOtaModeReceiverListener listener) {
    }

    public void login(String userId, BlueToothCommonListener listener) {
    }

    public void bind(String userId, BlueToothCommonListener listener) {
    }

    public void setTime(BlueToothCommonListener listener) {
    }

    public void setDataSync(BlueToothCommonListener listener, int mode) {
    }

    public void requestData(BlueToothCommonListener listener) {
    }

    public void phoneComming(BlueToothCommonListener listener) {
    }

    public void phoneAnswer(BlueToothCommonListener listener) {
    }

    public void phoneDeny(BlueToothCommonListener listener) {
    }

    public void setSwitchMode(BlueToothCommonListener listener) {
    }

    public void otaEnterOTAMode(BlueToothCommonListener listener) {
    }

    public void setProfile(BlueToothCommonListener listener, Gender gender, int birthYear, int birthMonth,
            int birthDay, int heightCm, int weightKg) {
    }

    public void setTargetStep(BlueToothCommonListener listener, long steps) {
    }

    public void setAntiLost(BlueToothCommonListener listener, boolean on) {
    }

    public void setClocks(BlueToothCommonListener listener, List<Clock> clocks) {
    }
}
