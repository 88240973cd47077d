/*
 * Runs the reader singletons end to end against an in-process IdServiceStub and the EidCard
 * shadow: eID card reads, the device carrier code, travel document reads, CardPlaceUtils input
 * checks and LogUtil output. setUp starts the service with an auth code and key, adds one travel
 * document, sets ANDROID_ID, writes the static Config fields the readers use and inserts the
 * identity file; tearDown closes the service. Readers report to the shared Outcome, through
 * Config.readCardCallBack or as the readTravel argument. Each test therefore calls a reader and
 * then awaits its result before the next call.
 */
package com.veltefen.idocr.ecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.EidLogCallBack;
import com.veltefen.idocr.sdk.listener.OnCardPlaceListener;
import com.veltefen.idocr.sdk.place.CardPlaceUtils;
import com.veltefen.service.IdServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = EidCard.class)
public class IdReadingTest {

    /**
     * The service and Config get the same key; a test later changes only Config's key to provoke
     * the service's refusal.
     */
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * The address repeats a 20-character piece 12 times (240 characters), which makes the JSON 312
     * bytes, or 314 with the length prefix, more than the 256 bytes one READ BINARY with Le 00
     * returns.
     */
    private static final String IDENTITY = "{\"name\":\"Li Hua\",\"sex\":\"F\",\"idNumber\":\"110101199001011234\",\"address\":\""
            + "No. 1 Example Road, ".repeat(12) + "\"}";

    private IdServiceStub service;
    private final EidCard.Outcome outcome = new EidCard.Outcome();

    @Before
    public void setUp() throws Exception {
        service = new IdServiceStub("AUTH-01", KEY);
        service.addDocument("E12345678", "900101", "300101", new JSONObject("{\"name\":\"Li Hua\",\"picture\":\"cGlj\"}"));
        Application app = RuntimeEnvironment.getApplication();
        // The carrier lookup derives its id from this ANDROID_ID, and the appeid test expects it
        // back as the device info.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Config.context = app;
        // A null serverIp and the service's own port point the readers at the local service.
        Config.serverUrl = "localhost";
        Config.serverIp = null;
        Config.serverPort = service.getPort();
        Config.authCode = "AUTH-01";
        Config.encryptKey = KEY;
        Config.useServerData = true;
        // Every reader result in these tests goes to this one outcome, in order.
        Config.readCardCallBack = outcome;
        EidCard.insert(IDENTITY);
    }

    @After
    public void tearDown() throws Exception {
        service.close();
    }

    @Test
    public void eidCardIsReadWithTheIdentityFromItsFile() throws Exception {
        EidCardReader.getInstance().readNfcCard(EidCard.tag());
        VeltefenResult result = (VeltefenResult) outcome.await();
        assertEquals("Li Hua", result.getCardData().name);
        assertEquals("110101199001011234", result.getCardData().idNumber);
        // The message is shown if the assertion fails; the connection must be null once the read
        // has ended.
        assertNull("a read that ends frees the connection", NfcManager.connection);

        // Files under 258 bytes: the last chunk's offset has one or two hex digits; 256 bytes end
        // on a whole chunk.
        for (String name : new String[]{"Li", "Wang Fang ".repeat(20), "Zhou ".repeat(49)}) {
            // The JSON sizes are 13, 211 and 256 bytes, each plus the two-byte length.
            EidCard.insert("{\"name\":\"" + name + "\"}");
            EidCardReader.getInstance().readNfcCard(EidCard.tag());
            assertEquals(name, ((VeltefenResult) outcome.await()).getCardData().name);
        }

        // Without server data the service answers the success code alone.
        Config.useServerData = false;
        EidCardReader.getInstance().readNfcCard(EidCard.tag());
        assertNull(((VeltefenResult) outcome.await()).getCardData());
    }

    @Test
    public void eidReadFailures() throws Exception {
        // The card answers every APDU with status 6A 82; the read fails with -13012.
        EidCard.refuseWith = new byte[]{0x6A, (byte) 0x82};
        EidCardReader.getInstance().readNfcCard(EidCard.tag());
        assertEquals(-13012, outcome.await());

        EidCard.insert(IDENTITY);
        // An auth code other than the one the service was created with gives -20002.
        Config.authCode = "OTHER";
        EidCardReader.getInstance().readNfcCard(EidCard.tag());
        assertEquals(-20002, outcome.await());

        // With the service closed, the read fails with -13004.
        service.close();
        EidCardReader.getInstance().readNfcCard(EidCard.tag());
        assertEquals(-13004, outcome.await());
    }

    @Test
    public void appeidCodeAndTheServiceRefusals() throws Exception {
        // Reports through the shared outcome; the device info must equal the ANDROID_ID set in
        // setUp.
        EidCardReader.getInstance().fetchAppeidCode();
        assertEquals("a1b2c3d4", ((VeltefenResult) outcome.await()).getDeviceInfo());

        // The service cannot decrypt a carrier id sent under another key.
        Config.encryptKey = "00000000000000000000000000000000";
        EidCardReader.getInstance().fetchAppeidCode();
        assertEquals(-22003, outcome.await());
    }

    @Test
    public void travelDocumentInBothModes() throws Exception {
        // The NFC read returns the document's name and picture, and its reqId equals the "reqid"
        // in its data JSON.
        TravelCardReader.getInstance().readTravelNfc(EidCard.tag(), "E12345678", "900101", "300101", true);
        VeltefenResult nfc = (VeltefenResult) outcome.await();
        assertEquals("Li Hua", nfc.getTravelIdentityBean().getName());
        assertEquals("cGlj", nfc.getTravelIdentityBean().getPicture());
        assertEquals(nfc.getReqId(), new JSONObject(nfc.getData()).getString("reqid"));

        // This read passes false as the last argument, and its bean comes back without the
        // picture.
        TravelCardReader.getInstance().readTravel(outcome, "E12345678", "900101", "300101", false);
        VeltefenResult callback = (VeltefenResult) outcome.await();
        assertNull(callback.getTravelIdentityBean().getPicture());

        // A document the service does not know: its explanation follows the message.
        TravelCardReader.getInstance().readTravel(outcome, "E12345678", "900102", "300101", false);
        assertEquals(-22003, outcome.await());
        // The message ends with the service's explanation; outcome.message holds only the latest
        // failure.
        assertTrue(outcome.message.endsWith("no document E12345678 with these dates"));
    }

    @Test
    public void travelInputRules() throws Exception {
        // A blank document number fails with -13008, the changed second value with -13009, a null
        // tag with -13008 and a missing server URL with -13001.
        TravelCardReader.getInstance().readTravel(outcome, " ", "900101", "300101", false);
        assertEquals(-13008, outcome.await());
        TravelCardReader.getInstance().readTravel(outcome, "E12345678", "901301", "300101", false);
        assertEquals(-13009, outcome.await());
        TravelCardReader.getInstance().readTravelNfc(null, "E12345678", "900101", "300101", false);
        assertEquals(-13008, outcome.await());
        Config.serverUrl = null;
        TravelCardReader.getInstance().readTravel(outcome, "E12345678", "900101", "300101", false);
        assertEquals(-13001, outcome.await());
    }

    @Test
    public void cardPlaceChecksItsInputsAndTheLicenceIsRefused() throws Exception {
        // Each call changes one input from the last, valid call: blank URL, short app id, URL with
        // a space, port 1, environment code 269; the valid call ends with -14001.
        assertEquals(-13008, cardPlace(" ", 8080, "APPID01", 268));
        assertEquals(-13003, cardPlace("localhost", 8080, "APP", 268));
        assertEquals(-13009, cardPlace("local host", 8080, "APPID01", 268));
        assertEquals(-13009, cardPlace("localhost", 1, "APPID01", 268));
        assertEquals(-13009, cardPlace("localhost", 8080, "APPID01", 269));
        assertEquals(-14001, cardPlace("localhost", 8080, "APPID01", 268));
    }

    /**
     * Returns the code from whichever listener method fires.
     */
    private int cardPlace(String url, int port, String appId, int envCode) throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        CardPlaceUtils.getCardPlace(url, port, appId, envCode, new OnCardPlaceListener() {
            @Override
            public void onSuccess(int result) {
                code.set(result);
            }

            @Override
            public void onFailed(int failure, String message) {
                code.set(failure);
            }
        });
        // Polls up to 200 times at 25 ms (about 5 seconds), idling the main looper each time so
        // callbacks posted there run; returning code.get() throws NullPointerException if no
        // answer came.
        for (int i = 0; i < 200 && code.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code.get();
    }

    @Test
    public void logLevelsChunksAndLogFile() throws Exception {
        List<String> lines = new ArrayList<>();
        LogUtil.logCallBack = new EidLogCallBack() {
            @Override
            public void onLog(String message) {
                lines.add(message);
            }

            @Override
            public void onException(Exception exception) {
            }
        };
        // Turns on all three outputs: the callback, logcat and the log file.
        LogUtil.callBackSwitch = true;
        LogUtil.logcatEnabled = true;
        Config.saveLog = true;
        ShadowLog.clear();
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            longLine.append(i % 10);
        }
        // A 4000-character line at DEBUG, then a short line at silentLevel.
        LogUtil.logMessage(longLine.toString(), LogUtil.DEBUG);
        LogUtil.logMessage("silent", LogUtil.silentLevel);

        // Only one of the two messages reaches the callback.
        assertEquals(1, lines.size());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("veltefen");
        // Four entries arrive under the veltefen tag; the second holds 1994 characters and the
        // third 12.
        assertEquals(4, logged.size());
        assertEquals(1994, logged.get(1).msg.length());
        assertEquals(12, logged.get(2).msg.length());
        File logFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "veltefen.log");
        // The file gets only the last 12 characters of the long line, from index 3988, followed by
        // "silent", one per line.
        assertEquals(List.of(longLine.substring(3988), "silent"), Files.readAllLines(logFile.toPath()));
    }
}
