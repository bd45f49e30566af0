package com.netease.rpmms.email;

import android.widget.AutoCompleteTextView;

import com.netease.rpmms.email.mail.Address;

/**
 * Accepts text that parses into at least one email address.
 */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    /**
     * Text counts as valid when it parses into at least one address.
     */
    public boolean isValid(CharSequence text) {
        return Address.parse(text.toString()).length > 0;
    }

    /**
     * Invalid text is replaced with nothing.
     */
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }
}
