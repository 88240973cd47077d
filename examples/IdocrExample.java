import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.veltefen.idocr.ecard.Config;
import com.veltefen.idocr.ecard.EidCard;
import com.veltefen.idocr.ecard.EidCardReader;
import com.veltefen.idocr.ecard.LogUtil;
import com.veltefen.idocr.ecard.TravelCardReader;
import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.EidLogCallBack;
import com.veltefen.idocr.sdk.listener.OnCardPlaceListener;
import com.veltefen.idocr.sdk.place.CardPlaceUtils;
import com.veltefen.service.IdServiceStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the ID service stand-in on a loopback port, sets Config as an integrating app would and,
 * with a card played behind Robolectric's IsoDep, reads an eID card, fetches the appeid code,
 * reads a travel document in NFC and in callback mode and asks for the card place, printing each
 * outcome and what the log callback received.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = EidCard.class)
public class IdocrExample {

    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    @Test
    public void run() throws Exception {
        try (IdServiceStub service = new IdServiceStub("APP-AUTH-01", KEY)) {
            service.addDocument("E12345678", "900101", "300101", new JSONObject()
                    .put("name", "李华").put("enName", "LI HUA").put("sex", "F").put("birthDate", "19900101")
                    .put("countryCode", "CHN").put("idType", "P").put("endTime", "20300101").put("picture", "iVBORw0KGgo="));

            Application app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a0e7b21d846");
            Config.context = app;
            Config.serverUrl = "localhost";
            Config.serverPort = service.getPort();
            Config.authCode = "APP-AUTH-01";
            Config.appNonce = "8d2f";
            Config.encryptKey = KEY;
            Config.useServerData = true;
            AtomicInteger logLines = new AtomicInteger();
            AtomicInteger exceptions = new AtomicInteger();
            LogUtil.callBackSwitch = true;
            LogUtil.logCallBack = new EidLogCallBack() {
                @Override
                public void onLog(String message) {
                    logLines.incrementAndGet();
                }

                @Override
                public void onException(Exception exception) {
                    exceptions.incrementAndGet();
                }
            };
            EidCard.Outcome outcome = new EidCard.Outcome();
            Config.readCardCallBack = outcome;

            EidCard.insert(new JSONObject().put("name", "王芳").put("sex", "女").put("nation", "汉").put("birthDate", "19880315")
                    .put("address", "北京市东城区示例路一号院二号楼三单元四零一室，邮编一零零零一零，示例社区居民委员会辖区")
                    .put("idNumber", "110101198803150028").put("issuer", "北京市公安局东城分局")
                    .put("validFrom", "20180315").put("validTo", "20380315").toString());
            EidCardReader.getInstance().readNfcCard(EidCard.tag());
            print("eID card by NFC", outcome);

            EidCardReader.getInstance().fetchAppeidCode();
            print("appeid code", outcome);

            TravelCardReader.getInstance().readTravelNfc(EidCard.tag(), "E12345678", "900101", "300101", true);
            print("travel document, NFC mode", outcome);

            TravelCardReader.getInstance().readTravel(outcome, "E12345678", "900101", "300101", false);
            print("travel document, callback mode", outcome);

            AtomicInteger place = new AtomicInteger(1);
            CardPlaceUtils.getCardPlace("localhost", service.getPort(), "APPID01", 268, new OnCardPlaceListener() {
                @Override
                public void onSuccess(int result) {
                    place.set(result);
                    System.out.println("card place: " + result);
                }

                @Override
                public void onFailed(int code, String message) {
                    place.set(code);
                    System.out.println("card place: failed " + code + " (" + message + ")");
                }
            });
            for (int i = 0; i < 200 && place.get() == 1; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("log callback: " + logLines.get() + " lines, " + exceptions.get() + " exceptions");
        }
    }

    private static void print(String what, EidCard.Outcome outcome) throws InterruptedException {
        Object result = outcome.await();
        if (result instanceof VeltefenResult) {
            VeltefenResult read = (VeltefenResult) result;
            System.out.println(what + ": success, device " + read.getDeviceInfo() + ", reqId " + read.getReqId()
                    + "\n  card data " + read.getCardData() + "\n  travel identity " + read.getTravelIdentityBean());
        } else {
            System.out.println(what + ": failed " + result + " (" + outcome.message + ")");
        }
    }
}
