package com.veltefen.idocr.ecard;

/**
 * The ways a card can be connected.
 */
public enum ReaderType {
    NFC_ISO_DEP
}
