/*
 * Holds one travel document's identity fields as plain mutable Strings, filled through setters,
 * read through getters and all listed by toString. Nothing here validates, converts or copies a
 * value: a field keeps exactly the last reference set and stays null until its setter runs.
 */
package com.veltefen.idocr.sdk.bean;

/**
 * A travel document's identity fields as the service reads them from the document.
 */
public class TravelIdentityBean {

    /**
     * None of the nineteen fields is final, so a bean may be refilled or only partly filled; a
     * reader of it must allow for any field being null.
     */
    private String signingOrganization;
    private String classify;
    private String idType;
    private String address;
    private String sex;
    private String signingTimes;
    private String personalNumber;
    /**
     * Dates such as birthDate, beginTime and endTime are kept as raw text, with no parsing or
     * format check here.
     */
    private String birthDate;
    private String nationality;
    private String countryCode;
    private String enName;
    private String name;
    private String otherName;
    private String beginTime;
    private String endTime;
    private String machineReadCode;
    private String idnum;
    private String otherIdNum;
    /**
     * picture is a String like the other fields, and toString prints it in full, so the output
     * grows with it.
     */
    private String picture;

    /**
     * Each getter returns the stored reference itself, null when its setter was never called.
     */
    public String getSigningOrganization() {
        return signingOrganization;
    }

    /**
     * Each setter accepts null or any text and overwrites the previous value without a check.
     */
    public void setSigningOrganization(String signingOrganization) {
        this.signingOrganization = signingOrganization;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSigningTimes() {
        return signingTimes;
    }

    public void setSigningTimes(String signingTimes) {
        this.signingTimes = signingTimes;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getMachineReadCode() {
        return machineReadCode;
    }

    public void setMachineReadCode(String machineReadCode) {
        this.machineReadCode = machineReadCode;
    }

    public String getIdnum() {
        return idnum;
    }

    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    public String getOtherIdNum() {
        return otherIdNum;
    }

    public void setOtherIdNum(String otherIdNum) {
        this.otherIdNum = otherIdNum;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Fields appear in declaration order as name=value pairs; string concatenation renders an
     * unset field as null, for example "sex=null".
     */
    @Override
    public String toString() {
        return "TravelIdentityBean{"
                + "signingOrganization=" + signingOrganization
                + ", classify=" + classify
                + ", idType=" + idType
                + ", address=" + address
                + ", sex=" + sex
                + ", signingTimes=" + signingTimes
                + ", personalNumber=" + personalNumber
                + ", birthDate=" + birthDate
                + ", nationality=" + nationality
                + ", countryCode=" + countryCode
                + ", enName=" + enName
                + ", name=" + name
                + ", otherName=" + otherName
                + ", beginTime=" + beginTime
                + ", endTime=" + endTime
                + ", machineReadCode=" + machineReadCode
                + ", idnum=" + idnum
                + ", otherIdNum=" + otherIdNum
                + ", picture=" + picture
                + "}";
    }
}
