/*
 * Validates resident ID numbers and mobile numbers. The ID check answers a message that is empty
 * when the number passes.
 */
package com.weldemex.kuozhi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonValidate {

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * Checks a resident ID card number (15 digits, or 17 digits and a check code): "" when it is
     * valid, else why not.
     */
    public static String IDCardValidate(String idCard) {
        // Upper-casing lets a trailing lower-case x pass as X.
        String id = idCard.trim().toUpperCase();
        if (id.length() != 15 && id.length() != 18) {
            return "身份证号码长度应该为15位或18位";
        }
        if (!(id.length() == 15 ? id : id.substring(0, 17)).matches("\\d+") || !id.matches("\\d+X?")) {
            return "身份证号码除18位的最后一位外都应为数字";
        }
        // Fifteen-digit numbers hold a two-digit year, so 800101 at positions 6 to 11 becomes
        // 19800101.
        String birthday = id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects dates such as 19800230 instead of rolling them over.
        format.setLenient(false);
        try {
            Date date = format.parse(birthday);
            // This string compare rejects years before 1900, since "18991231" sorts below "1900".
            if (date.after(new Date()) || birthday.compareTo("1900") < 0) {
                return "身份证生日不在有效范围";
            }
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        if (id.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // Each of the first 17 digits is multiplied by its weight. sum % 11 indexes the
                // expected last character, so a remainder of 2 wants X and a remainder of 0 wants
                // 1.
                sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
            }
            if (ID_CHECK_CODES.charAt(sum % 11) != id.charAt(17)) {
                return "身份证号码校验码不正确";
            }
        }
        return "";
    }

    /** A mobile number: 11 digits starting with 1. */
    public static boolean MobileValidate(String mobile) {
        // matches needs the whole string to fit, so spaces or a +86 prefix fail.
        return mobile.matches("1\\d{10}");
    }
}
