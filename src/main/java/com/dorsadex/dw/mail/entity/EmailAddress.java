/*
 * An immutable, serializable email address, built by constructing a jakarta.mail InternetAddress
 * from the given address and optional display name. The address, personal name and RFC 822 string
 * are read from that object once and stored, and toString returns the RFC 822 form. The static of
 * factories pass through the private constructors, which turn the checked jakarta.mail exceptions
 * into IllegalArgumentException.
 */
package com.dorsadex.dw.mail.entity;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class EmailAddress implements Serializable {

    private static final long serialVersionUID = 5073437689836759727L;

    private final String address;
    private final String personal;
    private final String rfc822Address;

    private EmailAddress(final InternetAddress address) {
        this.address = address.getAddress();
        this.personal = address.getPersonal();
        // Taken from InternetAddress.toString, so any display name is formatted together with the
        // address.
        this.rfc822Address = address.toString();
    }

    private EmailAddress(final String address, final String name) {
        this(EmailAddress.toInternetAddress(address, name));
    }

    public static EmailAddress of(final String address, final String name) {
        return new EmailAddress(address, name);
    }

    public static EmailAddress of(final String address) {
        return EmailAddress.of(address, null);
    }

    private static InternetAddress toInternetAddress(final String address, final String name) {
        try {
            // Without a name, the one-argument constructor parses the whole string, which can then
            // hold a display name of its own.
            return name != null
                    ? new InternetAddress(address, name) : new InternetAddress(address);
        } catch (UnsupportedEncodingException | AddressException e) {
            // Wrapping the checked exceptions means callers of of need no try block but must
            // expect IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    public String getRfc822Address() {
        return rfc822Address;
    }

    @Override
    public String toString() {
        return rfc822Address;
    }
}
