package com.veltefen.idocr.sdk.bean;

import com.veltefen.idocr.ecard.CardData;

/**
 * One successful read: the device it ran on, the service's raw data and request id, and the
 * identity read (a travel document's or an eID card's).
 */
public class VeltefenResult {

    private String deviceInfo;
    private String data;
    private String reqId;
    private TravelIdentityBean travelIdentityBean;
    private CardData cardData;

    public VeltefenResult() {
    }

    public VeltefenResult(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public TravelIdentityBean getTravelIdentityBean() {
        return travelIdentityBean;
    }

    public void setTravelIdentityBean(TravelIdentityBean travelIdentityBean) {
        this.travelIdentityBean = travelIdentityBean;
    }

    public CardData getCardData() {
        return cardData;
    }

    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }
}
