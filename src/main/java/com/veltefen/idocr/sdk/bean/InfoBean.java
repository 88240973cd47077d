package com.veltefen.idocr.sdk.bean;

/**
 * The service's answer for a travel document: code 0 with the document's JSON in data, or an
 * error code; flag 3 marks an error whose data explains it.
 */
public class InfoBean {

    private final int code;
    private final int flag;
    private final String data;

    public InfoBean(int code, int flag, String data) {
        this.code = code;
        this.flag = flag;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getFlag() {
        return flag;
    }

    public String getData() {
        return data;
    }
}
