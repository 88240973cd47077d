/*
 * Turns each negative code into an English message for display. The codes come from other parts of
 * the SDK: Config.isReady sets -13001, and AuthClient.request returns -13004 and -99012.
 */
package com.veltefen.idocr.ecard;

/**
 * The message for each code the SDK reports.
 */
public class ErrorCodes {

    public static String getErrorMessage(int code) {
        // Zero, positive codes and any code not listed fall through to the default message.
        switch (code) {
            case -13001:
                return "SDK not initialised: set the context and the service address";
            case -13002:
                return "This device has no device id";
            case -13003:
                return "Invalid app id";
            // AuthClient also returns this code when the service sends back an empty reply.
            case -13004:
                return "Cannot reach the ID service";
            case -13008:
                return "A required input is empty";
            case -13009:
                return "An input has an invalid format";
            case -13012:
                return "Reading the card failed";
            case -14001:
                return "The app licence was refused";
            case -20002:
                return "The service refused the authorisation code";
            case -22003:
                return "The service refused the request data";
            case -33001:
                return "The card refused the service's command";
            case -93001:
                return "Reading the travel document failed";
            case -93002:
                return "The tag is not an ISO-DEP card";
            case -93003:
                return "The NFC connection failed";
            // AuthClient.request also returns this code when the reply is not a number.
            case -99012:
                return "No eID carrier or appeid code";
            default:
                // Example: getErrorMessage(5) returns "Unknown error 5".
                return "Unknown error " + code;
        }
    }
}
