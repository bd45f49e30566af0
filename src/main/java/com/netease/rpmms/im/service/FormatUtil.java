/*
 * Static string helpers for phone numbers: they strip a country or service prefix, and they mask
 * numbers, names or messages for logging.
 */
package com.netease.rpmms.im.service;

public class FormatUtil {
    
    /**
     * Trims the input, then removes only the first prefix that matches, in list order. For
     * example, " +8613800000000" becomes "13800000000". Null or empty input is returned unchanged.
     */
    public static String formatNumber_Filter86(String phoneNumber) {

        String []filter = {
                "+86",
                "(+86)",
                "(86)",
                "86",
                "0086",
        };
        
        if (null == phoneNumber || phoneNumber.length() == 0) {
            return phoneNumber;
        }
      
        String formattedNumber;
        formattedNumber = phoneNumber.trim();
        for (int i = 0; i < filter.length; i++) {
            String remove = filter [i];
            if (formattedNumber.startsWith(remove)) {
                return formattedNumber.substring(remove.length());
            }
        }
        
        return formattedNumber;
    }
    
    /**
     * Same approach with a different list: "1252013800000000" becomes "13800000000"; only one
     * prefix is removed.
     */
    public static String formatNumber_FilterFix(String phoneNumber) {
        String []filter = {
              "600",
              "12520"
        };
        
        if (null == phoneNumber || phoneNumber.length() == 0) {
            return phoneNumber;
        }
      
        String formattedNumber;
        formattedNumber = phoneNumber.trim();
        for (int i = 0; i < filter.length; i++) {
            String remove = filter [i];
            if (formattedNumber.startsWith(remove)) {
                return formattedNumber.substring(remove.length());
            }
        }
        
        return formattedNumber;

    }
    
    /**
     * Hides the four middle characters. For 11 digits, pos = (11-4)/2 = 3, so "13800000000"
     * becomes "138****0000". Inputs of four characters or fewer are returned unchanged; null or
     * empty input gives "".
     */
    public static String markNumber(String orgNumber) {
        if (orgNumber == null || orgNumber.length() == 0) {
            return "";
        }
        if (orgNumber.length() > 4) {
            int pos = (orgNumber.length() - 4) / 2;
            return orgNumber.substring(0, pos) + "****" + orgNumber.substring(pos + 4);
        } else {
            return orgNumber;
        }
    }
    
    public static String markName(String orgName) {
        return markString(orgName, 2);
    }
    
    public static String markMessage(String orgMsg) {        
        return markString(orgMsg, 4);
    }
    
    /**
     * Keeps the first reserveLen characters and appends "****", so "abcdef" with 2 becomes
     * "ab****". A string no longer than reserveLen becomes just "****".
     */
    public static String markString(String orgStr, int reserveLen) {
        if (orgStr == null || orgStr.length() == 0 || reserveLen <= 0) {
            return "";
        }
        if (orgStr.length() > reserveLen) {
            return orgStr.substring(0, reserveLen) + "****";
        } else {
            return "****";
        }
    }
}
