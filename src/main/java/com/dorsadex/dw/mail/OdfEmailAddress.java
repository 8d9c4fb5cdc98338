/*
 * Wraps a jakarta.mail InternetAddress, copying its bare address, personal name and RFC 822 string
 * once at construction. Both factories turn the checked parsing or encoding exception into
 * EmailClientException.
 */
package com.dorsadex.dw.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;

public class OdfEmailAddress {

    private final String address;
    private final String personal;
    private final String rfc822Address;

    private OdfEmailAddress(InternetAddress address) {
        this.address = address.getAddress();
        this.personal = address.getPersonal();
        this.rfc822Address = address.toString();
    }

    /**
     * Takes the address as given and only encodes the name, so an encoding failure is the only
     * exception caught here.
     */
    public static OdfEmailAddress of(String address, String name) {
        try {
            return new OdfEmailAddress(new InternetAddress(address, name));
        } catch (UnsupportedEncodingException e) {
            throw new EmailClientException("Unable to parse email address", e);
        }
    }

    public static OdfEmailAddress of(String address) {
        try {
            return new OdfEmailAddress(new InternetAddress(address));
        } catch (AddressException e) {
            throw new EmailClientException("Unable to parse email address", e);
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
