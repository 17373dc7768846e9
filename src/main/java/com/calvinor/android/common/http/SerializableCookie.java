/*
 * Makes an Apache cookie serializable by writing its fields by hand, because the cookie itself is
 * held in a transient field. writeObject emits name, value, comment, domain, expiry date, path,
 * version and secure flag in that order. readObject reads them back in the same order into a new
 * BasicClientCookie, so the two methods must change together or stored data will not decode.
 */
package com.calvinor.android.common.http;

import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class SerializableCookie implements Serializable {
    /**
     * Serial version
     */
    private static final long serialVersionUID = 6374381828722046732L;

    /**
     * Set only on the writing side; after deserialization it is null.
     */
    final transient org.apache.http.cookie.Cookie delegate;

    transient BasicClientCookie clientCookie;

    public SerializableCookie(final org.apache.http.cookie.Cookie cookie) {
        this.delegate = cookie;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeObject(delegate.getName());
        out.writeObject(delegate.getValue());
        out.writeObject(delegate.getComment());
        out.writeObject(delegate.getDomain());
        out.writeObject(delegate.getExpiryDate());
        out.writeObject(delegate.getPath());
        out.writeInt(delegate.getVersion());
        out.writeBoolean(delegate.isSecure());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String dName = (String) in.readObject();
        final String dValue = (String) in.readObject();
        clientCookie = new BasicClientCookie(dName, dValue);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setExpiryDate((Date) in.readObject());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
    }

}
