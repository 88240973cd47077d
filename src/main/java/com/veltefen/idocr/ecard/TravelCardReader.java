/*
 * Reads a travel document's chip through the native library, either over an NFC tag
 * (`readTravelNfc`) or in callback mode (`readTravel`). Each entry point resets the shared
 * `Config` session fields and then does its work on a new thread. That thread checks readiness and
 * input, resolves the server address once, and calls `readPassportInfo`. `readPassportInfo` turns
 * the native result into a `VeltefenResult` and reports through the inherited `onStart`,
 * `onTravelSuccess` and `onTravelFailed`. The static flags `nfcMode` and `readPicture` are shared
 * by all reads, so they hold the settings of the most recent call.
 */
package com.veltefen.idocr.ecard;

import android.nfc.Tag;
import android.text.TextUtils;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.bean.InfoBean;
import com.veltefen.idocr.sdk.bean.TravelIdentityBean;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;
import com.veltefen.jni.EIDReadCardJNI;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelCardReader extends ReaderCallback {
    /**
     * Set by each entry point before the read; when false, the picture field of the result is left
     * unset.
     */
    public static boolean readPicture;
    /**
     * Within this class it only selects which mode message `readPassportInfo` logs.
     */
    public static boolean nfcMode = true;
    public static TravelCardReader instance;

    /**
     * Lazily creates the single shared reader; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static TravelCardReader getInstance() {
        if (instance == null) {
            synchronized (TravelCardReader.class) {
                if (instance == null) {
                    instance = new TravelCardReader();
                }
            }
        }
        return instance;
    }

    /**
     * The inputs are trimmed before the emptiness test, so a null argument throws. On the thread
     * paths that exception becomes -93001. The length limits apply to the untrimmed strings: dates
     * need exactly 6 characters and the document number at most 20. For example, birth date
     * "900101" with expiry "3012" fails the length test with -13009. Failure is reported here, so
     * callers just stop on false.
     */
    public final boolean validateInput(String docNumber, String birthDate, String expiryDate) {
        if (TextUtils.isEmpty(docNumber.trim()) || TextUtils.isEmpty(birthDate.trim()) || TextUtils.isEmpty(expiryDate.trim())) {
            onTravelFailed(-13008);
            return false;
        } else if (birthDate.length() != 6 || expiryDate.length() != 6 || docNumber.length() > 20 || !InputValidator.isValidDate(birthDate) || !InputValidator.isValidDate(expiryDate) || !InputValidator.isValidNumber(docNumber)) {
            onTravelFailed(-13009);
            return false;
        } else {
            return true;
        }
    }

    public final void readPassportInfo(String docNumber, String birthDate, String expiryDate) {
        try {
            LogUtil.logMessage(nfcMode ? "travel_nfc模式" : "travel_回调模式", LogUtil.defaultLevel);
            // A blocking native read; a code of 0 means success.
            InfoBean passportInfo = EIDReadCardJNI.getInstance().getPassportInfo(docNumber, birthDate, expiryDate);
            LogUtil.logMessage("code：" + passportInfo.getCode(), LogUtil.defaultLevel);
            if (passportInfo.getCode() != 0) {
                // A failure carries its data only when the flag is 3 and data exists. For example,
                // code -5 with flag 3 and a JSON string reports `onTravelFailed(-5, data)`, while
                // flag 2 reports only -5.
                if (passportInfo.getFlag() != 3 || passportInfo.getData() == null) {
                    LogUtil.logMessage("code3：" + passportInfo.getCode(), LogUtil.defaultLevel);
                    onTravelFailed(passportInfo.getCode());
                    return;
                }
                onTravelFailed(passportInfo.getCode(), passportInfo.getData());
                return;
            }
            VeltefenResult veltefenResult = new VeltefenResult();
            // The raw JSON is kept even if parsing below fails.
            veltefenResult.setData(passportInfo.getData());
            // Bad JSON or a missing "info" object is not a failure. Success is still reported,
            // with the raw data and no identity bean.
            try {
                JSONObject json = new JSONObject(passportInfo.getData());
                veltefenResult.setReqId(json.optString("reqid"));
                JSONObject infoJson = json.optJSONObject("info");
                if (infoJson != null) {
                    TravelIdentityBean travelIdentityBean = new TravelIdentityBean();
                    // Keys are matched exactly as written, including mixed case such as
                    // "PersonalNumber". A missing key becomes an empty string.
                    travelIdentityBean.setSigningOrganization(infoJson.optString("signingOrganization", ""));
                    travelIdentityBean.setClassify(infoJson.optString("classify", ""));
                    travelIdentityBean.setIdType(infoJson.optString("idType", ""));
                    travelIdentityBean.setAddress(infoJson.optString("address", ""));
                    travelIdentityBean.setSex(infoJson.optString("sex", ""));
                    travelIdentityBean.setSigningTimes(infoJson.optString("signingTimes", ""));
                    travelIdentityBean.setPersonalNumber(infoJson.optString("PersonalNumber", ""));
                    travelIdentityBean.setBirthDate(infoJson.optString("birthDate", ""));
                    travelIdentityBean.setNationality(infoJson.optString("Nationality", ""));
                    travelIdentityBean.setCountryCode(infoJson.optString("countryCode", ""));
                    travelIdentityBean.setEnName(infoJson.optString("enName", ""));
                    travelIdentityBean.setName(infoJson.optString("name", ""));
                    travelIdentityBean.setOtherName(infoJson.optString("otherName", ""));
                    travelIdentityBean.setBeginTime(infoJson.optString("beginTime", ""));
                    travelIdentityBean.setEndTime(infoJson.optString("endTime", ""));
                    travelIdentityBean.setMachineReadCode(infoJson.optString("MachineReadCode", ""));
                    travelIdentityBean.setIdnum(infoJson.optString("idnum", ""));
                    travelIdentityBean.setOtherIdNum(infoJson.optString("otherIdNum", ""));
                    if (readPicture) {
                        travelIdentityBean.setPicture(infoJson.optString("picture", ""));
                    }
                    veltefenResult.setTravelIdentityBean(travelIdentityBean);
                }
            } catch (JSONException e) {
                LogUtil.logException(e);
            }
            onTravelSuccess(veltefenResult);
        } catch (Exception e) {
            LogUtil.logException(e);
            onTravelFailed(-93001);
        }
    }

    /**
     * The steps run in order on a worker thread: readiness, a non-null tag, valid input, no
     * existing connection, a tag check, server lookup, `onStart`, an ISO-DEP connect, and then the
     * read. The first failing step reports its code and ends the thread.
     */
    public final void startNfcRead(final Tag tag, final String docNumber, final String birthDate, final String expiryDate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.logMessage("---------------开始读卡------------------", LogUtil.defaultLevel);
                    if (!Config.isReady()) {
                        onTravelFailed(Config.errorCode);
                        return;
                    }
                    if (tag == null) {
                        onTravelFailed(-13008);
                        return;
                    }
                    if (validateInput(docNumber, birthDate, expiryDate)) {
                        // another connection is already in progress
                        if (NfcManager.connection != null) {
                            // Returns without reporting success or failure, so the caller gets no
                            // result for this request.
                            return;
                        }
                        if (!NfcManager.getInstance().checkTag(tag)) {
                            onTravelFailed(-93002);
                            return;
                        }
                        // The resolved address is cached in `Config.serverIp`, so the lookup runs
                        // only while it is empty. On failure the cache is cleared so the next read
                        // retries the lookup.
                        if (TextUtils.isEmpty(Config.serverIp)) {
                            try {
                                Config.serverIp = InetAddress.getByName(Config.serverUrl).getHostAddress();
                                Config.errorCode = 0;
                            } catch (Exception e) {
                                Config.errorCode = -13009;
                                LogUtil.logException(e);
                                Config.serverIp = null;
                                onTravelFailed(Config.errorCode);
                                return;
                            }
                        }
                        // This runs before connecting, so a non-zero connect code arrives after
                        // the start notification.
                        onStart();
                        int ret = NfcManager.getInstance().connect(ReaderType.NFC_ISO_DEP, tag);
                        if (ret != 0) {
                            onTravelFailed(ret);
                            return;
                        }
                        readPassportInfo(docNumber, birthDate, expiryDate);
                    }
                } catch (Exception e) {
                    // Unlike `readTravel`, the exception is not logged here.
                    onTravelFailed(-93001);
                }
            }
        }).start();
    }

    /**
     * The session fields and mode flags are set on the caller's thread before the worker starts.
     * This means `readPassportInfo` sees this call's `readPicture`.
     */
    public void readTravelNfc(Tag tag, String docNumber, String birthDate, String expiryDate, boolean withPicture) {
        Config.readSession = null;
        Config.nfcReading = true;
        Config.stopped = false;
        Config.startTime = System.currentTimeMillis();
        nfcMode = true;
        readPicture = withPicture;
        startNfcRead(tag, docNumber, birthDate, expiryDate);
    }

    /**
     * All state, including storing the callback in `Config.readCardCallBack`, is set inside the
     * worker thread. A null callback is therefore stored before the -13008 failure. This path
     * opens no tag connection.
     */
    public void readTravel(final VelteFenReadCardCallBack velteFenReadCardCallBack, final String docNumber, final String birthDate, final String expiryDate, final boolean withPicture) {
        LogUtil.logMessage("readTravel 调用到了 callback" + velteFenReadCardCallBack, LogUtil.defaultLevel);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Config.readSession = null;
                    Config.readCardCallBack = velteFenReadCardCallBack;
                    Config.stopped = false;
                    Config.nfcReading = false;
                    Config.startTime = System.currentTimeMillis();
                    if (velteFenReadCardCallBack == null) {
                        onTravelFailed(-13008);
                        return;
                    }
                    if (!Config.isReady()) {
                        onTravelFailed(Config.errorCode);
                        return;
                    }
                    if (validateInput(docNumber, birthDate, expiryDate)) {
                        // `onStart` here comes before the server lookup, the reverse of the NFC
                        // path, so a lookup failure is reported after the start notification.
                        onStart();
                        // These shared flags change only after validation passes, so a rejected
                        // call leaves the previous read's values.
                        nfcMode = false;
                        readPicture = withPicture;
                        if (TextUtils.isEmpty(Config.serverIp)) {
                            try {
                                Config.serverIp = InetAddress.getByName(Config.serverUrl).getHostAddress();
                                Config.errorCode = 0;
                            } catch (Exception e) {
                                Config.errorCode = -13009;
                                LogUtil.logException(e);
                                Config.serverIp = null;
                                onTravelFailed(Config.errorCode);
                                return;
                            }
                        }
                        readPassportInfo(docNumber, birthDate, expiryDate);
                    }
                } catch (Exception e) {
                    onTravelFailed(-93001);
                    LogUtil.logException(e);
                }
            }
        }).start();
    }
}
