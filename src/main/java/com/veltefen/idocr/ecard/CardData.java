/*
 * Builds an immutable record of nine identity fields from the service's JSON, and can print all of
 * them as one line.
 */
package com.veltefen.idocr.ecard;

import org.json.JSONObject;

/**
 * The identity on an eID card, as the service decodes it from the card's file.
 */
public class CardData {

    public final String name;
    public final String sex;
    public final String nation;
    public final String birthDate;
    public final String address;
    public final String idNumber;
    public final String issuer;
    public final String validFrom;
    public final String validTo;

    /**
     * optString gives an empty string for a missing key, so a field left out of the JSON is empty
     * rather than null.
     */
    public CardData(JSONObject json) {
        name = json.optString("name");
        sex = json.optString("sex");
        nation = json.optString("nation");
        birthDate = json.optString("birthDate");
        address = json.optString("address");
        idNumber = json.optString("idNumber");
        issuer = json.optString("issuer");
        validFrom = json.optString("validFrom");
        validTo = json.optString("validTo");
    }

    @Override
    public String toString() {
        // Every field is printed here, including the ID number and the address.
        return "CardData{name=" + name + ", sex=" + sex + ", nation=" + nation + ", birthDate=" + birthDate
                + ", address=" + address + ", idNumber=" + idNumber + ", issuer=" + issuer
                + ", validFrom=" + validFrom + ", validTo=" + validTo + "}";
    }
}
