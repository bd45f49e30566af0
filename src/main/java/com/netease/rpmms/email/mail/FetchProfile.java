package com.netease.rpmms.email.mail;

import java.util.ArrayList;

/**
 * What a Folder.fetch should retrieve. Besides the Items below the list may hold Parts (fetch
 * that part's body) and Intents (fetch an attachment preview), so its elements are plain
 * Objects.
 */
public class FetchProfile extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        FLAGS,
        ENVELOPE,
        STRUCTURE,
        BODY_SANE,
        BODY,
        BODY_ALLTEXT,
        BODY_ALLHTML,
        SETSEEN_AFTER_FETCH
    }
}
