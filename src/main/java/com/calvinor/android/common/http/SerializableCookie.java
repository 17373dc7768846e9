package com.calvinor.android.common.http;

import com.calvinor.android.httpclient.impl.cookie.BasicClientCookie;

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

    final transient com.calvinor.android.httpclient.cookie.b delegate;

    transient BasicClientCookie clientCookie;

    public SerializableCookie(final com.calvinor.android.httpclient.cookie.b cookie) {
        this.delegate = cookie;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeObject(delegate.a());
        out.writeObject(delegate.b());
        out.writeObject(delegate.c());
        out.writeObject(delegate.e());
        out.writeObject(delegate.d());
        out.writeObject(delegate.f());
        out.writeInt(delegate.i());
        out.writeBoolean(delegate.h());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String dName = (String) in.readObject();
        final String dValue = (String) in.readObject();
        clientCookie = new BasicClientCookie(dName, dValue);
        clientCookie.cookieComment = (String) in.readObject();
        clientCookie.d((String) in.readObject());
        clientCookie.cookieExpiryDate = (Date) in.readObject();
        clientCookie.cookiePath = (String) in.readObject();
        clientCookie.cookieVersion = in.readInt();
        clientCookie.isSecure = in.readBoolean();
    }

}
