/*
 * Reads an ID card's eID data over NFC by relaying card commands (APDUs) through native code
 * between the card and a remote server. readNfcCard opens the NFC link and starts a read
 * scheduler. readIdCard then authenticates, selects the card application and sends the card's
 * serial number and a card random to the server. relayApduCommand runs the command pair the server
 * sends back, and readCipherData and readFileData then read the cipher file and send it back in
 * two halves. fetchAppeidCode separately finds an eID carrier through the eID SDK and exchanges it
 * with the server on a background thread. Steps report int codes, with 999 returned on success
 * paths; shared read state lives in Config and in cardData.
 */
package com.veltefen.idocr.ecard;

import android.nfc.Tag;
import android.text.TextUtils;
import android.util.Base64;

import cn.eid.mobile.opensdk.authapi.ReqParams;
import cn.eid.mobile.opensdk.authapi.StringResult;
import cn.eid.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.eid.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.eid.mobile.opensdk.authapi.TeIDInfo;
import cn.eid.mobile.opensdk.authapi.TeIDResultCode;
import cn.eid.mobile.opensdk.authapi.TeIDStatus;
import cn.eid.mobile.opensdk.authapi.TeIDStatusList;
import cn.eid.mobile.opensdk.authapi.TeIDType;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.jni.EIDReadCardJNI;

import java.io.UnsupportedEncodingException;

/**
 * Singleton reader. Results reach callers through the onSuccess/onFailed callbacks it calls and,
 * for parsed card data, through cardData.
 */
public class EidCardReader extends ReaderCallback {

    /**
     * Lazily created shared instance, filled by getInstance on its first call.
     */
    public static EidCardReader instance;
    /**
     * Set only by readFileData when Config.useServerData is true. readNfcCard does not clear it,
     * so it may be null or still hold an earlier card's data.
     */
    public CardData cardData;

    /**
     * The lock is taken only while instance is still null. The second check inside the lock stops
     * two racing threads from each creating a reader.
     */
    public static EidCardReader getInstance() {
        if (instance == null) {
            synchronized (EidCardReader.class) {
                if (instance == null) {
                    instance = new EidCardReader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until a read has taken the Config.useServerData path in readFileData.
     */
    public CardData getCardData() {

        return cardData;
    }

    /**
     * Asks the eID SDK for the device's carriers. It returns the id carrier of the first one whose
     * app request code succeeds and which exposes TeIDInfo; carriers that fail either step are
     * logged and skipped. If listing fails or no carrier qualifies, it returns an empty string,
     * which fetchAppeidCode turns into -99012. The SDK calls block, so fetchAppeidCode runs this
     * on its own thread.
     */
    public final String readIdCarrier() {
        TeIDAuthEngine teIDAuthEngine = TeIDAuthEngine.eID_GetInstance(Config.context);

        //请求参数集合
        ReqParams reqParams = new ReqParams();

        //列举eID载体
        TeIDStatusList eIDStatusList = new TeIDStatusList();

        // The list is filled in place; statusList is read only when the result equals RC_00.
        long result = teIDAuthEngine.eID_GeteIDStatusList(reqParams, eIDStatusList);

        if (TeIDResultCode.RC_00.getIndex() == result) {
            LogUtil.logMessage("eID状况列表如下：\n\n", LogUtil.DEBUG);
            int index = 1;
            for (TeIDStatus teIDStatus : eIDStatusList.statusList) {
                LogUtil.logMessage("eID载体 " + (index++) + " ---->\n\n", LogUtil.DEBUG);
                //记载厂商设备标识
                LogUtil.logMessage("eID载体设备/厂商标识：" + teIDStatus.getIssuer() + "\n\n", LogUtil.DEBUG);

                //记载eID载体通信类型
                TeIDType eIDType = teIDStatus.geteIDType();
                if (null != eIDType) {
                    LogUtil.logMessage("eID通信类型：" + eIDType.toString() + "\n\n", LogUtil.DEBUG);
                } else {
                    LogUtil.logMessage("eID通信类型：无\n\n", LogUtil.DEBUG);
                }

                //记载eID能力标识
                TeIDAbilitiesTag eIDAbilitiesTag = teIDStatus.geteIDAbilitiesTag();
                if (null != eIDAbilitiesTag) {
                    StringBuilder showBuilder = new StringBuilder();
                    showBuilder.append("eID能力标识：");
                    showBuilder.append(eIDAbilitiesTag.getMeaning());
                    // Logs the meaning, the enum name and the hex index, e.g. an index of 255
                    // prints as 0xff, followed by the communication type.
                    showBuilder.append("(" + eIDAbilitiesTag.toString() + " | 0x"
                            + Long.toHexString(eIDAbilitiesTag.getIndex()) + ")"
                            + eIDType);
                    showBuilder.append("\n\n");
                    LogUtil.logMessage(showBuilder.toString(), LogUtil.DEBUG);
                } else {
                    LogUtil.logMessage("eID能力标识：无\n\n", LogUtil.DEBUG);
                }

                //应用请求码获取
                StringResult getAppReqCodeResult = new StringResult();
                // The request code in getAppReqCodeResult is not used; the call only decides
                // whether this carrier's info is read.
                long recodePv = teIDAuthEngine.eID_GeteIDAppReqCode(teIDStatus, getAppReqCodeResult);
                if (TeIDResultCode.RC_00.getIndex() == recodePv) {
                    TeIDInfo teIDInfo = teIDStatus.geteIDInfo();
                    if (null != teIDInfo) {
                        LogUtil.logMessage("eID载体相关信息：" + teIDInfo.toJSONString() + "\n\n", LogUtil.DEBUG);
                        // Returns on the first qualifying carrier, so later carriers are not
                        // queried.
                        return teIDInfo.getIdcarrier();
                    } else {
                        LogUtil.logMessage("eID载体相关信息：无：\n\n", LogUtil.DEBUG);
                    }
                } else {
                    LogUtil.logMessage("eID应用请求码获取失败：" + teIDAuthEngine.eID_GetLastError() + "\n\n", LogUtil.DEBUG);
                }
            }

        } else {
            LogUtil.logMessage("eID状况列表为空：" + teIDAuthEngine.eID_GetLastError(), LogUtil.DEBUG);
        }
        return "";
    }

    /**
     * Runs when an NFC tag arrives; synchronized so two tag events cannot interleave the Config
     * reset and the connect. If a connection already exists, it returns after the reset without
     * starting a new read.
     */
    public synchronized void readNfcCard(Tag tag) {

        LogUtil.logMessage("读取ECCard", LogUtil.INFO);
        // Clears the previous result and error and marks a read in progress before connecting, so
        // Config does not show stale done or error state.
        Config.cachedResult = null;
        Config.readingCard = true;
        Config.cardReadDone = false;
        Config.errorCode = 0;
        Config.readMode = 2;
        int ret = 0;
        try {
            // 仅在尚无连接时建立NFC连接
            if (NfcManager.connection == null) {
                ret = NfcManager.getInstance().connect(ReaderType.NFC_ISO_DEP, tag);
                if (ret == 0) {
                    // The start time is recorded only after a successful connect.
                    Config.readStartTime = System.currentTimeMillis();
                    LogUtil.logMessage("NfcReadECCard--mlen:" + Config.dataLength + "   mip " + Config.serverIp, LogUtil.DEBUG);
                    CardReadScheduler scheduler = CardReadScheduler.getInstance();
                    scheduler.start();
                } else {
                    // A non-zero connect code is passed to onFailed unchanged.
                    onFailed(ret);
                }
            }
        } catch (final Exception e) {
            // Any exception during the connect or the scheduler start is reported as -93003.
            onFailed(-93003);
            LogUtil.logException(e);
        }
    }

    /**
     * Runs a server command pair given as 'in;out', where each part is Base64 of UTF-8 hex text of
     * an APDU. The out APDU runs first and must carry a 0x90 status byte, or the method returns
     * -33001. The in APDU then runs, its status suffix is stripped, and the rest, Base64-encoded,
     * goes to readCipherData as idcc. Input without ';' throws, and readIdCard catches that.
     */
    public final int relayApduCommand(String cmdStr) throws UnsupportedEncodingException {
        String[] dataStrings = cmdStr.split(";");
        String inCmd = dataStrings[0];
        String outCmd = dataStrings[1];

        LogUtil.logMessage(" incmd " + inCmd, LogUtil.DEBUG);
        LogUtil.logMessage("outcmd  " + outCmd, LogUtil.DEBUG);


        byte[] out = Base64.decode(outCmd, Base64.NO_WRAP);

        LogUtil.logMessage("out cmd    = " + HexUtil.toHex(out), LogUtil.DEBUG);

        // The decoded bytes are hex text, not the APDU itself, so they become a string that
        // HexUtil.fromHex turns into command bytes.
        String outHex = new String(out, "UTF-8");

        LogUtil.logMessage("out cam hex : " + outHex, LogUtil.DEBUG);
        byte[] outResponse = EIDReadCardJNI.getInstance().apduFun(HexUtil.fromHex(outHex), true);

        LogUtil.logMessage("out cmd  " + HexUtil.toHex(outResponse), LogUtil.DEBUG);
        // Accepts 0x90 either second-to-last or third-to-last, so replies ending 90 00 and 90 00
        // 00 both pass.
        if (!(outResponse[outResponse.length - 2] == (byte) 0x90 || outResponse.length > 2 && outResponse[outResponse.length - 3] == (byte) 0x90)) {
            return -33001;
        }


        byte[] in = Base64.decode(inCmd, Base64.NO_WRAP);

        LogUtil.logMessage("in cmd    = " + HexUtil.toHex(in), LogUtil.DEBUG);
        String inHex = new String(in, "UTF-8");
        LogUtil.logMessage("change Hex : " + outHex, LogUtil.DEBUG);
        byte[] inResponse = EIDReadCardJNI.getInstance().apduFun(HexUtil.fromHex(inHex), true);

        LogUtil.logMessage("in cmd  response   " + HexUtil.toHex(inResponse), LogUtil.DEBUG);

        String resStr = HexUtil.toHex(inResponse);

        // Removes the status suffix counted in hex chars: 10 for '9000698500', 6 for '900000' and
        // 4 for '9000'. For example, 'A1B29000' becomes 'A1B2'. Any other ending returns -13012
        // without reading the cipher file.
        if (resStr.endsWith("9000698500")) {
            resStr = resStr.substring(0, resStr.length() - 10);
        } else if (resStr.endsWith("900000")) {
            resStr = resStr.substring(0, resStr.length() - 6);
        } else if (resStr.endsWith("9000")) {
            resStr = resStr.substring(0, resStr.length() - 4);
        } else {
            return -13012;
        }
        byte[] data = HexUtil.fromHex(resStr);
        String result = Base64.encodeToString(data, Base64.NO_WRAP);

        // The card's reply becomes the prefix that readFileData sends in front of the cipher file.
        return readCipherData(result);
    }

    //读取二代证
    public int readIdCard(String serverip, String serverPort, String options, long total) {

        // Authenticates with the server, then sends four fixed APDUs in order. Each APDU is sent
        // only if the one before it returned a 0x90 status; a failed step returns -13012. The
        // 8-byte serial (Base64) and the 16-byte random (hex) go to the server as 'idcc;random'.
        // Any exception, including a reply that will not parse as a number, returns -13012.
        try {
            LogUtil.logMessage(" ------------------------  电子 证照 start ------------------------- ", LogUtil.INFO);

            // A non-zero authentication code is returned as is, before the card is touched.
            int timeFlagInt = AuthClient.getInstance().authenticate(serverip, serverPort, options, total);
            if (timeFlagInt != 0) {

                LogUtil.logMessage("readEC错误4:" + timeFlagInt, LogUtil.DEBUG);

                return timeFlagInt;
            }

            /*认证失败返回错误*/
            //选择应用目录
            byte[] appCommand = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x08, (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x45, (byte) 0x49, (byte) 0x44};
            //选择应用目录
            byte[] appCommand1 = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x40, (byte) 0x00};
            //读取二代证流水号
            byte[] appCommand2 = new byte[]{(byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x08, (byte) 0x08};
            //获取二代证随机数
            byte[] appCommand3 = new byte[]{(byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x10};
            byte[] out = EIDReadCardJNI.getInstance().apduFun(appCommand, true);
            int returnType = 0;
            // Requires more than 4 bytes and a 0x90 in one of the two status positions used in
            // relayApduCommand.
            if ((out.length > 4) && (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90)) {

                LogUtil.logMessage("   apdu   return       " + HexUtil.toHex(out) + "  out.length " + out.length + " out.length-1=" + out[out.length - 2]
                        + " out.length=" + out[out.length - 2] + " out.length-3=" + out[out.length - 3], LogUtil.DEBUG);
                out = EIDReadCardJNI.getInstance().apduFun(appCommand1, true);

                LogUtil.logMessage("      apdu1   return      " + HexUtil.toHex(out), LogUtil.DEBUG);
                if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {

                    out = EIDReadCardJNI.getInstance().apduFun(appCommand2, true);

                    LogUtil.logMessage("      apdu2   return      " + HexUtil.toHex(out), LogUtil.DEBUG);
                    if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {

                        byte[] resultCodeChar = new byte[8];
                        // The first 8 response bytes are the serial; the status bytes after them
                        // are dropped.
                        System.arraycopy(out, 0, resultCodeChar, 0, 8);
                        String idcc = Base64.encodeToString(resultCodeChar, Base64.NO_WRAP);

                        LogUtil.logMessage("    idcc    " + idcc, LogUtil.DEBUG);

                        out = EIDReadCardJNI.getInstance().apduFun(appCommand3, true);

                        LogUtil.logMessage("      apdu3   return      " + HexUtil.toHex(out), LogUtil.DEBUG);
                        if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {
                            byte[] arr = new byte[16];
                            // The first 16 bytes are the random, logged and sent as hex, unlike
                            // the Base64 serial.
                            System.arraycopy(out, 0, arr, 0, 16);
                            String random = HexUtil.toHex(arr);
                            LogUtil.logMessage("    random    " + random, LogUtil.DEBUG);

                            //上传服务端  idcc;random
                            String sendMessage = idcc + ";" + random;

                            //文本转为字节数据
                            byte[] bmm = HexUtil.fromHex(HexUtil.textToHex(sendMessage));

                            ServerConnector serverConnector = ServerConnector.getInstance();

                            // Blocks on the server round trip. The reply is hex text and is
                            // converted to plain text below.
                            String result = serverConnector.sendRequest(bmm);

                            LogUtil.logMessage("   result        " + result, LogUtil.DEBUG);

                            //将请求的到数据转换成 可以解析的数据

                            String resultStr = HexUtil.hexToText(result);


                            LogUtil.logMessage("   resultStr        " + resultStr, LogUtil.DEBUG);

                            // More than 10 characters means a command pair. A 5-digit reply such
                            // as '13012' goes to the else branch.
                            if (!TextUtils.isEmpty(resultStr) && resultStr.length() > 10) {
                                returnType = relayApduCommand(resultStr);

                            } else {
                                LogUtil.logMessage(" 错误码  resultStr  2 " + resultStr, LogUtil.DEBUG);

                                // These two codes arrive without a sign and get '-' prepended, so
                                // '22003' becomes -22003.
                                if (resultStr.equals("22003")) {
                                    resultStr = "-" + resultStr;
                                } else if (resultStr.equals("20002")) {
                                    resultStr = "-" + resultStr;
                                }
                                LogUtil.logMessage(" 错误码  resultStr  2 " + resultStr, LogUtil.DEBUG);


                                // Each 'F' is read as a minus sign, e.g. 'F13012' parses to
                                // -13012. Text that still is not an integer throws and ends as
                                // -13012.
                                returnType = Integer.parseInt(resultStr.replaceAll("F", "-"));

                            }
                        } else {
                            LogUtil.logMessage("readEC错误", LogUtil.DEBUG);

                            returnType = -13012;

                        }
                    } else {
                        LogUtil.logMessage("readEC错误1", LogUtil.DEBUG);

                        returnType = -13012;

                    }
                } else {
                    LogUtil.logMessage("readEC错误2", LogUtil.DEBUG);

                    returnType = -13012;

                }
            } else {
                LogUtil.logMessage("readEC错误3", LogUtil.DEBUG);

                returnType = -13012;

            }
            return returnType;
        } catch (Exception e) {
            LogUtil.logException(e);
            return -13012;
        }
    }


    /**
     * Runs the app eID code exchange on a new thread so SDK and network calls do not block the
     * caller. Each failed step calls onFailed and ends the thread. Only a positive code from
     * getAppeidCode calls onSuccess, with a VeltefenResult built from the device id.
     */
    public void fetchAppeidCode() {

        LogUtil.logMessage("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~获取appeidcode~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ip:" + Config.serverIp, LogUtil.INFO);
        new Thread(new Runnable() {
            @Override
            public void run() {

                String id_carrier = readIdCarrier();
                LogUtil.logMessage("appeid" + id_carrier, LogUtil.DEBUG);
                if (TextUtils.isEmpty(id_carrier)) {

                    onFailed(-99012);

                    return;
                }
                ServerConnector serverConnector = ServerConnector.getInstance();
                // A non-zero connect result is the error code passed to onFailed.
                int connected = serverConnector.connect();

                if (connected != 0) {
                    onFailed(connected);
                    return;
                }

                LogUtil.logMessage("tcp连接状态:" + connected, LogUtil.INFO);

                long currentTime = System.currentTimeMillis();
                // The device id is stored in Config for later requests; an empty one fails with
                // -13002.
                Config.deviceInfo = DeviceInfo.getDeviceId();
                if (TextUtils.isEmpty(Config.deviceInfo)) {
                    onFailed(-13002);
                    return;
                }

                VeltefenResult velteFenResult = new VeltefenResult(Config.deviceInfo);
                // Pads appNonce through HexUtil.padding by its shortfall from 32 characters, e.g.
                // a 20-character nonce gets padding(12).
                String tempAppNonce = Config.appNonce + HexUtil.padding(32 - Config.appNonce.length());
                // The current time in milliseconds is passed as the timeout argument.
                int flag = getAppeidCode(Config.authCode, id_carrier, Config.deviceInfo, tempAppNonce, currentTime);
                LogUtil.logMessage("  while 2 flag  " + flag, LogUtil.DEBUG);

                // Any positive flag, including 999 from the expected reply, counts as success;
                // zero and negative values fail.
                if (flag > 0) {

                    LogUtil.logMessage("getAppeidCode success" + flag, LogUtil.INFO);

                    onSuccess(velteFenResult);
                } else {
                    LogUtil.logMessage("getAppeidCode failed" + flag, LogUtil.INFO);
                    onFailed(flag);
                }
            }
        }).start();
    }

    /**
     * Authenticates via AuthClient, encrypts the id carrier with Config.encryptKey in native code,
     * sends it and maps the reply to a code. An empty reply gives -99012, and two fixed reply
     * strings give -20002 and -22003. Otherwise the SM4-decrypted text gives 999 if it matches the
     * expected token, or is parsed as a code. Exceptions, such as text that will not parse, return
     * -99012.
     */
    public int getAppeidCode(String serverCode, String id_carrier, String deviceInfo, String appRandom, long timeout) {

        int timeFlagInt = 0;
        try {
            LogUtil.logMessage(" ------------------------  获取appeidcode start ------------------------- ", LogUtil.INFO);

            timeFlagInt = AuthClient.getInstance().requestAppeidCode(serverCode, deviceInfo, appRandom, timeout);
            if (timeFlagInt != 0) {

                return timeFlagInt;
            }
            // id_carrier is sent as hex text of its characters. The hex string that encryptJNI
            // returns is turned back into bytes before sending.
            String me = EIDReadCardJNI.getInstance().encryptJNI(HexUtil.textToHex(id_carrier), 1, Config.encryptKey);

            byte[] en = HexUtil.fromHex(me);

            // Blocking send; the reply string is checked against fixed values before any
            // decryption.
            String datas = EIDReadCardJNI.getInstance().eidSendOUT(en);


            //返回错误码
            if (TextUtils.isEmpty(datas)) {
                timeFlagInt = -99012;
            } else if (datas.equals("3230303032")) {
                timeFlagInt = -20002;
            } else if (datas.equals("3232303033")) {
                timeFlagInt = -22003;
            } else {

                //SM4解密
                byte[] meDatas = EIDReadCardJNI.getInstance().SM4DecryptJNI(datas, 0);
                // The decrypted bytes are read as text by going through hex.
                String resultStr = HexUtil.hexToText(HexUtil.toHex(meDatas));


                LogUtil.logMessage("  resultStr   " + resultStr, LogUtil.INFO);
                // Only this exact decrypted text counts as success.
                if (!TextUtils.isEmpty(resultStr) && resultStr.equals("ffffff000c8600900021fefe")) {
                    timeFlagInt = 999;


                } else {
                    if (resultStr.equals("22003")) {
                        resultStr = "-" + resultStr;
                    } else if (resultStr.equals("20002")) {
                        resultStr = "-" + resultStr;
                    }

                    LogUtil.logMessage(" 错误码  resultStr  datas2 " + resultStr, LogUtil.INFO);

                    // Guards the parse against empty text; a non-numeric string still throws, and
                    // the catch returns -99012.
                    if (!TextUtils.isEmpty(resultStr) && !TextUtils.isEmpty(resultStr.replaceAll("F", "-"))) {
                        timeFlagInt = Integer.parseInt(resultStr.replaceAll("F", "-"));
                    } else {
                        LogUtil.logMessage("getAppeidCode:返回为空" + resultStr, LogUtil.INFO);

                        timeFlagInt = -99012;
                    }
                }
            }
            return timeFlagInt;
        } catch (Exception e) {
            LogUtil.logException(e);
            return -99012;
        }
    }


    /**
     * Selects the cipher file, reads its 2-byte length header and passes that length with idcc to
     * readFileData, whose code it returns. A missing 0x90 status, or any exception including one
     * from readFileData, returns -13012.
     */
    public final int readCipherData(String idcc) {
//读取CipherData
        byte[] cipher = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x40, (byte) 0x01};
        int returnType = 0;
        try {

            byte[] out = EIDReadCardJNI.getInstance().apduFun(cipher, true);
            LogUtil.logMessage("CipherData返回   " + HexUtil.toHex(out), LogUtil.DEBUG);
            if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {
//读取数据长度
                byte[] datalenth = new byte[]{(byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x02};
                out = EIDReadCardJNI.getInstance().apduFun(datalenth, true);
                LogUtil.logMessage("CipherData数据返回   " + HexUtil.toHex(out), LogUtil.DEBUG);

                if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {
                    byte[] dataArr = new byte[2];
                    System.arraycopy(out, 0, dataArr, 0, 2);

                    String datalenthHex = HexUtil.toHex(dataArr);
                    // The two bytes are big-endian: 01 2C gives hex '012c' and a length of 300.
                    int datalenthInt = Integer.parseInt(datalenthHex, 16);

                    LogUtil.logMessage("  输出 去90  datalenth= " + datalenthInt, LogUtil.DEBUG);

                    //读取二进制文件
                    returnType = readFileData(datalenthInt, idcc);
                } else {
                    returnType = -13012;
                }


            } else {
                returnType = -13012;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
            returnType = -13012;
        }
        return returnType;
    }

    /**
     * 读取二进制文件
     *
     * @param dataLenth 需要读取的信息长度
     * @param idcc      与读取的数据拼接后发送的前缀数据
     * @return 结果码
     * @throws UnsupportedEncodingException
     */
    public final int readFileData(int dataLenth, String idcc) throws UnsupportedEncodingException {
        // Returns 999 on success paths, a parsed server code, or -13012 when a chunk read fails.
        // Exceptions are not caught here; readCipherData turns them into -13012.
        int returnType = 0;
//读取二进制文件
        int num;

        //初始化一个字节数组，用于存放信息对应的字节数据
        byte[] data = new byte[dataLenth];

        //每次读取的长度为128，所以将totalLenth进行分割，并把分割次数赋值给splitTimes
        int splitTimes = (dataLenth - 2) / 128;
        // The loop condition never changes. The loop ends through the break once splitTimes + 1
        // chunks are read, or through a return on a failed chunk. With dataLenth of 2 or less the
        // loop body never runs and data stays empty.
        for (num = 0; 2 < dataLenth; num++) {
            // File offsets start at 2 to skip the length header, and data index is start - 2. For
            // dataLenth 300 the offsets are 2, 130 and 258.
            int start = num * 128 + 2;
            int last;
            // Final partial chunk: it reads through offset dataLenth + 1. For example, start 258
            // with dataLenth 300 gives last = 44, which fills data[256..299].
            if (dataLenth - start < 128) {
                last = dataLenth - start + 2;
                LogUtil.logMessage("last  " + last, LogUtil.DEBUG);

                // The offset is padded to 3 hex digits after '00B00', e.g. 258 gives '102' and the
                // APDU '00B001022c'.
                String shh = String.format("%03x", start);
                String hh = Integer.toHexString(last);
                LogUtil.logMessage("sss  " + shh, LogUtil.DEBUG);
                String apduStr = "";
                // A one-digit length gets a leading zero so it still forms a whole byte.
                if (hh.length() == 1) {
                    apduStr = "00B00" + shh + "0" + hh;
                } else {
                    apduStr = "00B00" + shh + hh;
                }

                LogUtil.logMessage("apdu    " + apduStr, LogUtil.DEBUG);

                byte[] mm = HexUtil.fromHex(apduStr);

                byte[] out = EIDReadCardJNI.getInstance().apduFun(mm, true);
                LogUtil.logMessage("getData数据返回   " + HexUtil.toHex(out), LogUtil.DEBUG);

                // A reply ending 90 00 00 drops three trailing bytes. Any other reply containing
                // '9000' drops two.
                if (HexUtil.toHex(out).endsWith("900000")) {
                    System.arraycopy(out, 0, data, start - 2, out.length - 3);
                } else {
                    if (HexUtil.toHex(out).contains("9000")) {
                        System.arraycopy(out, 0, data, start - 2, (out.length - 2));
                    } else {
                        return -13012;
                    }
                }
            } else {
                // Full 128-byte chunk (0x80). Offsets of 1, 2 or 3 hex digits are padded so offset
                // and length form whole bytes, e.g. 2 gives '00B0000280' and 130 gives
                // '00B0008280'.
                String shh = Integer.toHexString(start);
                String apduStr = "";
                if (shh.length() == 1) {
                    apduStr = "00B0000" + shh + "80";
                } else if (shh.length() == 3) {
                    apduStr = "00B00" + shh + "80";
                } else {
                    apduStr = "00B000" + shh + "80";
                }

                LogUtil.logMessage("apdu    " + apduStr, LogUtil.DEBUG);

                byte[] mm = HexUtil.fromHex(apduStr);

                byte[] out = EIDReadCardJNI.getInstance().apduFun(mm, true);
                LogUtil.logMessage("apdu  " + apduStr + "getData数据返回   " + HexUtil.toHex(out), LogUtil.DEBUG);

                if (HexUtil.toHex(out).endsWith("900000")) {
                    System.arraycopy(out, 0, data, start - 2, (out.length - 3));
                } else {
                    if (HexUtil.toHex(out).contains("9000")) {
                        System.arraycopy(out, 0, data, start - 2, (out.length - 2));
                    } else {
                        return -13012;
                    }
                }
            }

            LogUtil.logMessage("num " + (num + 1) + "  data " + HexUtil.toHex(data), LogUtil.DEBUG);
            // splitTimes is (dataLenth - 2) / 128, e.g. 2 for a length of 300, so the loop stops
            // after chunk index splitTimes.
            if (splitTimes < num + 1) {
                break;
            }
        }

        // The prefix, ';' and the Base64 file contents are split at the middle character; 401
        // characters give halves of 200 and 201. The second half is sent only if the first is
        // accepted.
        String s = idcc + ";" + Base64.encodeToString(data, Base64.NO_WRAP);
        LogUtil.logMessage("     getData   s " + s, LogUtil.DEBUG);

        int middle = s.length() / 2;

        //前半部分base64
        String arrStr = s.substring(0, middle);

        //后 base64
        String arrStr2 = s.substring(middle);
        LogUtil.logMessage("     arrStr    " + arrStr, LogUtil.DEBUG);
        LogUtil.logMessage("     arrStr2    " + arrStr2, LogUtil.DEBUG);

        //发送前半部分
        String resultStrData = HexUtil.hexToText(EIDReadCardJNI.getInstance().eidSendOUT(HexUtil.fromHex(HexUtil.textToHex(arrStr))));
        LogUtil.logMessage("  resultStrData   " + resultStrData, LogUtil.DEBUG);

        // A reply starting with '000000' accepts the first half.
        if (!TextUtils.isEmpty(resultStrData) && resultStrData.startsWith("000000")) {
            if (Config.useServerData) {
                // With useServerData set, the second half goes to ServerConnector.parseCardData
                // instead of sendRequest. The result is stored in cardData and 999 is returned.
                cardData = ServerConnector.getInstance().parseCardData(HexUtil.fromHex(HexUtil.textToHex(arrStr2)));
                LogUtil.logMessage(" eidSendOUT  st data  " + cardData.toString(), LogUtil.DEBUG);
                return 999;
            } else {
                String json = ServerConnector.getInstance().sendRequest(HexUtil.fromHex(HexUtil.textToHex(arrStr2)));
                LogUtil.logMessage("     getData   retu1 " + json, LogUtil.DEBUG);
                LogUtil.logMessage(" ------------------------  电子 证照 end ------------------------- ", LogUtil.INFO);

                String resultStr = HexUtil.hexToText(json);
                LogUtil.logMessage("  resultStr1==   " + resultStr, LogUtil.DEBUG);

                // Only this exact reply text means success; anything else is parsed as a code, as
                // in readIdCard.
                if (!TextUtils.isEmpty(resultStr) && resultStr.equals("ffffff000c8600900021fefe")) {
                    return 999;
                } else {
                    if (resultStr.equals("22003")) {
                        resultStr = "-" + resultStr;
                    } else if (resultStr.equals("20002")) {
                        resultStr = "-" + resultStr;
                    }

                    LogUtil.logMessage(" 错误码  resultStr  datas2 " + resultStr, LogUtil.INFO);
                    returnType = Integer.parseInt(resultStr.replaceAll("F", "-"));
                }
            }
        } else {

            // A rejected first half is parsed as an error code the same way. Non-numeric text
            // throws out to readCipherData.
            if (resultStrData.equals("22003")) {
                resultStrData = "-" + resultStrData;
            } else if (resultStrData.equals("20002")) {
                resultStrData = "-" + resultStrData;
            }
            LogUtil.logMessage(" 错误码  resultStr  datas1 " + resultStrData, LogUtil.DEBUG);
            returnType = Integer.parseInt(resultStrData.replaceAll("F", "-"));
        }
        return returnType;
    }
}
