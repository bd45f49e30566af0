package com.netease.rpmms.email.mail;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.netease.rpmms.email.mail.internet.MimeUtility;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * An e-mail address with an optional personal name.
 *
 * Lists of addresses are stored in the provider in a packed form of the app's own: the
 * addresses are joined by \u0001, and an address with a personal name is followed by \u0002
 * and the name. A packed list without either character is read as an address header, so plain
 * lists stored that way still unpack.
 */
public class Address {
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];

    private static final char LIST_DELIMITER_EMAIL_ADDRESS = '\1';
    private static final char LIST_DELIMITER_PERSONAL = '\2';

    /**
     * local-part@domain: the local part is dot-separated RFC 5322 atoms, the domain at least two
     * dot-separated labels of letters, digits and inner hyphens.
     */
    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");

    /**
     * A personal name with any of these must be quoted in a header.
     */
    private static final Pattern NEEDS_QUOTING = Pattern.compile(".*[()<>@,;:\\\\\".\\[\\]].*");

    private String mAddress;
    private String mPersonal;

    /**
     * The personal name may be quoted or RFC 2047 encoded, as in a header; it is stored plain.
     * An empty name counts as none.
     */
    public Address(String address, String personal) {
        mAddress = address == null ? null : address.trim();
        mPersonal = decodePersonal(personal);
    }

    public String getAddress() {
        return mAddress;
    }

    private static String decodePersonal(String personal) {
        if (personal == null) {
            return null;
        }
        personal = personal.trim();
        if (personal.length() >= 2 && personal.startsWith("\"") && personal.endsWith("\"")) {
            personal = personal.substring(1, personal.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        personal = MimeUtility.decode(personal).trim();
        return personal.length() == 0 ? null : personal;
    }

    /**
     * The valid addresses of an address header such as "Tom <tom@a.com>, b@c.com"; entries that
     * are not valid addresses are left out.
     */
    public static Address[] parse(String addressList) {
        if (addressList == null || addressList.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            String address = token.getAddress();
            if (address != null && isValidAddress(address)) {
                addresses.add(new Address(address, token.getName()));
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    public static boolean isValidAddress(String address) {
        return address != null && EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /**
     * Whether every address of a list is valid; entries with no address at all are skipped, so
     * an empty list counts as valid.
     */
    public static boolean isAllValid(String addressList) {
        if (addressList != null && addressList.length() > 0) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
                String address = token.getAddress();
                if (address != null && address.length() > 0 && !isValidAddress(address)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The personal name if there is one, else the address.
     */
    public String toFriendlyName() {
        if (mPersonal != null && mPersonal.length() > 0) {
            return mPersonal;
        }
        return mAddress;
    }

    /**
     * The friendly names joined by ", "; "" for none.
     */
    public static String toFriendly(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toFriendlyName());
        }
        return sb.toString();
    }

    /**
     * "Name <address>", with the name quoted where it needs to be, or the bare address.
     */
    @Override
    public String toString() {
        if (mPersonal != null && !mPersonal.equals(mAddress)) {
            return quotedPersonal() + " <" + mAddress + ">";
        }
        return mAddress;
    }

    private String quotedPersonal() {
        if (NEEDS_QUOTING.matcher(mPersonal).matches()) {
            return "\"" + mPersonal.replaceAll("([\\\\\"])", "\\\\$1") + "\"";
        }
        return mPersonal;
    }

    /**
     * The addresses joined by ", "; "" for none.
     */
    public static String toString(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    /**
     * The address as a header value: like toString, but a name with other than printable ASCII
     * is RFC 2047 encoded.
     */
    public String toHeader() {
        if (mPersonal != null && !mPersonal.equals(mAddress)) {
            String personal;
            if (mPersonal.matches("[\\x20-\\x7e]*")) {
                personal = quotedPersonal();
            } else {
                personal = MimeUtility.foldAndEncode(mPersonal, 0);
            }
            return personal + " <" + mAddress + ">";
        }
        return mAddress;
    }

    /**
     * The addresses as one header value, joined by ", "; null for none.
     */
    public static String toHeader(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toHeader());
        }
        return sb.toString();
    }

    /**
     * The packed form of the addresses (see the class comment); null for none.
     */
    public static String pack(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(LIST_DELIMITER_EMAIL_ADDRESS);
            }
            sb.append(addresses[i].mAddress);
            if (addresses[i].mPersonal != null) {
                sb.append(LIST_DELIMITER_PERSONAL).append(addresses[i].mPersonal);
            }
        }
        return sb.toString();
    }

    /**
     * The addresses of a packed list; an empty array for null or "".
     */
    public static Address[] unpack(String packed) {
        if (packed == null || packed.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        if (packed.indexOf(LIST_DELIMITER_EMAIL_ADDRESS) < 0
                && packed.indexOf(LIST_DELIMITER_PERSONAL) < 0) {
            return parse(packed);
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        int start = 0;
        while (start <= packed.length()) {
            int end = packed.indexOf(LIST_DELIMITER_EMAIL_ADDRESS, start);
            if (end < 0) {
                end = packed.length();
            }
            String entry = packed.substring(start, end);
            int personalAt = entry.indexOf(LIST_DELIMITER_PERSONAL);
            if (personalAt < 0) {
                addresses.add(new Address(entry, null));
            } else {
                Address address = new Address(entry.substring(0, personalAt), null);
                String personal = entry.substring(personalAt + 1);
                address.mPersonal = personal.length() == 0 ? null : personal;
                addresses.add(address);
            }
            start = end + 1;
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * A packed list as an address header value, e.g. for an outgoing message; null for none.
     */
    public static String packedToHeader(String packed) {
        return toHeader(unpack(packed));
    }
}
