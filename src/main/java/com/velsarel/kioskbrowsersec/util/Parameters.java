/*
 * Builds an application/x-www-form-urlencoded query string from ordered key and value pairs. Each
 * key and value is encoded as UTF-8, and the pairs are joined with &. For example, [(q, a b), (n,
 * 1)] gives q=a+b&n=1, and an empty list gives an empty string.
 */
package com.velsarel.kioskbrowsersec.util;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Parameters {
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }

            builder.append(URLEncoder.encode(pair.first, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return builder.toString();
    }
}
