/*
 * Validates account input for login. Mail addresses are checked against a fixed list of accepted
 * domains and local-part rules, passwords against length and character rules, and mobile numbers
 * against length and prefix. Each check returns an enum code naming the first rule that failed.
 * The rules are tested in a fixed order, so an input with several faults reports only the earliest
 * one. Character tests use IsNumberChar, IsWesternChar and IsValidSpecialLetter, which accept
 * ASCII digits, ASCII letters, or any code from 0 to 255.
 */
package com.netease.rpmms.loginex;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.login.AccountActivityConstant;

public class AccountValidCheckEx {
    /**
     * These entries are compared, ignoring case, with the part of the address from its first '@'
     * on. A subdomain or an extra suffix does not match.
     */
    public static final String[] mDomain = { "@163.com", "@126.com", "@yeah.net", "@188.com", "@vip.163.com", "@vip.126.com" };

    enum TCheckAccountPWDType {
        ECheckAccountPWDTypeSuccess, ECheckAccountPWDTypeInvalidLetter, ECheckAccountPWDTypeLengthLowerMin, ECheckAccountPWDTypeLengthUpperMax, ECheckAccountPWDTypeFail
    }

    enum TCheckAccountEMailType {
        ECheckAccountEMailTypeSuccess, ECheckAccountEMailTypeInvalidLetter, ECheckAccountEMailTypeLengthLowerMin, ECheckAccountEMailTypeLengthUpperMax, ECheckAccountEMailTypeInvalidStartLetter, ECheckAccountEMailTypeInvalidFormat, ECheckAccountEMailTypeInvalidDomain, ECheckAccountEMailTypeFail
    }

    static TCheckAccountEMailType CheckAccountEMail(String account) {
        if ((account == null) || (account.length() <= 0)) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeLengthLowerMin;
        }

        if (!Address.isAllValid(account)) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidFormat;
        }

        int index = account.indexOf('@');
        {
            // substring keeps the '@', which matches the form of the mDomain entries.
            String domain = account.substring(index);
            boolean valid = false;
            if (domain != null) {
                for (int idx = 0; idx < mDomain.length; ++idx) {
                    valid = domain.equalsIgnoreCase(mDomain[idx]);
                    if (valid) {
                        break;
                    }
                }
                if (!valid) {
                    return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidDomain;
                }
            }
        }

        String acc = account.substring(0, index);
        if (acc.length() < AccountActivityConstant.M_ACCOUNT_EMAIL_LENGTH_MIN) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeLengthLowerMin;
        }

        if (acc.length() > AccountActivityConstant.M_ACCOUNT_EMAIL_LENGTH_MAX) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeLengthUpperMax;
        }

        if (!IsWesternChar(acc.charAt(0))) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidStartLetter;
        }

        for (int index2 = 0; index2 < acc.length(); ++index2) {
            if (IsNumberChar(acc.charAt(index2)) || IsWesternChar(acc.charAt(index2)) || ('_' == acc.charAt(index2))) {
                continue;
            }
            return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidLetter;
        }

        return TCheckAccountEMailType.ECheckAccountEMailTypeSuccess;
    }

    /**
     * Runs only the format and domain steps of CheckAccountEMail. Unlike that method, a null
     * account yields InvalidDomain, and an empty one is left to Address.isAllValid.
     */
    public static TCheckAccountEMailType CheckAccountEMailDomain(String account) {
        if (account == null) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidDomain;
        }

        if (!Address.isAllValid(account)) {
            return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidDomain;
        }

        int index = account.indexOf('@');
        {
            String domain = account.substring(index);
            boolean valid = false;
            if (domain != null) {
                for (int idx = 0; idx < mDomain.length; ++idx) {
                    valid = domain.equalsIgnoreCase(mDomain[idx]);
                    if (valid) {
                        break;
                    }
                }
                if (!valid) {
                    return TCheckAccountEMailType.ECheckAccountEMailTypeInvalidDomain;
                }
            }
        }
        return TCheckAccountEMailType.ECheckAccountEMailTypeSuccess;
    }

    /**
     * A null password counts as too short. After the length checks, characters above code 255 are
     * the only ones rejected, because IsValidSpecialLetter accepts the whole 0–255 range. So "é"
     * passes and any CJK character fails.
     */
    static TCheckAccountPWDType CheckAccountPWD(String password) {
        if (password == null) {
            return TCheckAccountPWDType.ECheckAccountPWDTypeLengthLowerMin;
        }

        int length = password.length();

        if (length < AccountActivityConstant.M_ACCOUNT_PASSWORD_LENGTH_MIN) {
            return TCheckAccountPWDType.ECheckAccountPWDTypeLengthLowerMin;
        }

        if (length > AccountActivityConstant.M_ACCOUNT_PASSWORD_LENGTH_MAX) {
            return TCheckAccountPWDType.ECheckAccountPWDTypeLengthUpperMax;
        }

        for (int index = 0; index < password.length(); ++index) {
            if ((IsNumberChar(password.charAt(index)) || IsWesternChar(password.charAt(index)) || IsValidSpecialLetter(password.charAt(index)))) {
                continue;
            }
            return TCheckAccountPWDType.ECheckAccountPWDTypeInvalidLetter;
        }
        return TCheckAccountPWDType.ECheckAccountPWDTypeSuccess;
    }

    static boolean IsNumberChar(char ch) {
        return (ch >= '0') && (ch <= '9');
    }

    static boolean IsValidSpecialLetter(char ch) {
        if ((ch >= 0) && (ch <= 255)) {
            return true;
        }
        return false;
    }

    static boolean IsWesternChar(char ch) {
        return (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')));
    }

    /**
     * Returns true for any address the domain check rejects, including null or malformed input,
     * not only addresses with an unlisted domain.
     */
    public static boolean isEnterpriseEmail(String address) {
        if (CheckAccountEMailDomain(address) != TCheckAccountEMailType.ECheckAccountEMailTypeSuccess) {
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly 11 digits that start with 1 and whose second digit is 3, 4, 5 or 8. For
     * example, "13000000000" is true and "12000000000" is false.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            return false;
        }
        try {
            // parseLong rejects non-digit text. A leading sign would parse, but it then fails the
            // first-digit check.
            Long.parseLong(phoneNumber);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (phoneNumber.length() != 11) {
            return false;
        }

        if (phoneNumber.charAt(0) != '1') {
            return false;
        }

        if (phoneNumber.charAt(1) == '3' || phoneNumber.charAt(1) == '5' || phoneNumber.charAt(1) == '8'
                || phoneNumber.charAt(1) == '4') {
            return true;
        }
        return false;
    }

}
