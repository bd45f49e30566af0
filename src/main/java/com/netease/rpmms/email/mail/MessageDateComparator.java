/*
 * Orders messages by sent date, newest first; messages without a sent date sort after those with
 * one.
 */
package com.netease.rpmms.email.mail;

import java.util.Comparator;

public class MessageDateComparator implements Comparator<Message> {
    @Override
    public int compare(Message message1, Message message2) {
        // put the newest messages at the top.
        int returnValue = 0;
        try {
            // Arguments are swapped in compareTo to give descending order; if getting a date
            // throws, 0 is returned and the pair counts as equal.
            returnValue =
                    message1.getSentDate() == null ? (message2.getSentDate() == null ? 0 : 1)
                            : message2.getSentDate() == null ? -1
                            : message2.getSentDate().compareTo(message1.getSentDate());
        } catch (Exception e) {
            // ignore
        }
        return returnValue;
    }
}
