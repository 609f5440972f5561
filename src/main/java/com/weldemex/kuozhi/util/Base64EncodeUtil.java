/*
 * Base64-encodes text as UTF-8 with no line breaks, so "hi" gives "aGk=".
 */
package com.weldemex.kuozhi.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64EncodeUtil {

    /** The Base64 of the text's UTF-8 bytes, on one line. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
