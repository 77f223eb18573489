/*
 * Installs, once per JVM when the class loads, a URL handler that sends every https URL through an
 * OkHttp client trusting one generated certificate, and lets each test server present that
 * certificate.
 */
package com.nordanix.fun;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * HTTPS for the test servers that play the game's servers: one certificate for the hosts that they
 * stand for, which this JVM's HTTPS clients trust. Android's HttpURLConnection is OkHttp's; the
 * JDK's refuses the Facebook SDK's chunked GETs.
 */
public final class LocalHttps {
    /**
     * The certificate names the loopback address and the two hosts; a client reaching any other
     * name fails hostname verification.
     */
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("notifications.example")
            .addSubjectAlternativeName("images.example")
            .build();

    static {
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(CERTIFICATE.certificate()).build();
        OkUrlFactory urls = new OkUrlFactory(new OkHttpClient().setSslSocketFactory(trusted.sslSocketFactory()));
        // URL.setURLStreamHandlerFactory may be called only once per JVM, which the static block
        // keeps to; returning null leaves http and other protocols to the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? urls.createURLStreamHandler(protocol) : null);
    }

    /** The server answers over HTTPS; as a tunnel when the client reaches it through the proxy setting. */
    public static void serve(MockWebServer server, boolean tunnelProxy) {
        // Connections kept open to an earlier server behind the same hosts are dropped.
        ConnectionPool.getDefault().evictAll();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), tunnelProxy);
    }
}
