package com.dorsadex.dw.mail.entity;

/**
 * Read state of an email message, either unread or read.
 */
public enum EmailFlag {
    UNREAD, READ
}
