package com.veltefen.idocr.ecard;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

/**
 * Runs an eID card read on a worker thread once the card is connected.
 */
public class CardReadScheduler {

    private static final CardReadScheduler INSTANCE = new CardReadScheduler();

    public static CardReadScheduler getInstance() {
        return INSTANCE;
    }

    /** 999 from the read is a success with the card's data; any other code is a failure. */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EidCardReader reader = EidCardReader.getInstance();
                // A read in resultCode mode brings no card data, so an earlier read's must not stay.
                reader.cardData = null;
                String options = Config.useServerData ? "serverData" : "resultCode";
                int ret = reader.readIdCard(Config.serverIp, String.valueOf(Config.serverPort), options, Config.readStartTime);
                if (ret == 999) {
                    VeltefenResult result = new VeltefenResult(Config.deviceInfo);
                    result.setCardData(reader.getCardData());
                    reader.onSuccess(result);
                } else {
                    reader.onFailed(ret);
                }
            }
        }, "card-read").start();
    }
}
