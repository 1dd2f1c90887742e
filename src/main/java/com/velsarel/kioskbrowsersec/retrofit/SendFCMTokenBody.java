/*
 * Request body for sendSECFCMToken; the configured converter serializes its three public fields as
 * the body.
 */
package com.velsarel.kioskbrowsersec.retrofit;

public class SendFCMTokenBody {
    public String token;
    public String identifier;
    public String h;
}
