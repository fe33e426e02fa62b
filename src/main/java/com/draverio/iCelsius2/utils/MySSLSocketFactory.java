/*
 * Lets Apache HttpClient's https scheme draw sockets from a TLS context of its own. The
 * constructor passes the trust store to the parent, which still verifies host names, and then
 * initialises sslContext. createSocket hands back unconnected sockets from that context for the
 * parent to connect.
 */
package com.draverio.iCelsius2.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

/**
 * An https socket factory whose sockets come from its own TLS context with the platform's default
 * trust managers, not from the trust store it is given.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * getInstance can throw NoSuchAlgorithmException, which is why the constructor declares it.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // Must run first; it can throw the declared key store exceptions before sslContext is
        // initialised.
        super(truststore);

        // Use the platform's default trust managers
        sslContext.init(null, null, null);
    }

    /**
     * Every new socket, from createSocket() or the connection manager, is made here. Being an
     * SSLSocket already, it is connected and handshaken directly, and the host name is still
     * checked by the verifier set on this factory.
     */
    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        // The HttpContext is ignored, and the socket is returned unconnected.
        return sslContext.getSocketFactory().createSocket();
    }
}
