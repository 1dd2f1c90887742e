/*
 * Response of getKnoxKeys, carrying the two license keys that the intro screen activates.
 */
package com.velsarel.kioskbrowsersec.retrofit;

public class KnoxKeyResult {
    public String sklkey;
    public String legacykey;
}
