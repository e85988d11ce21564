/*
 * Builds TLS material from two sources. Client contexts read a key store and trust store whose
 * type, path, password and algorithm come from the RabbitConfig bean, looked up on each call. The
 * server context reads a certificate and private key from paths held in static fields. Spring must
 * create this component before getServerSslContext runs, because only the instance setters fill
 * those fields. getClientSslContext yields a JDK SSLContext, while the other two yield Netty
 * SslContext objects.
 */
package com.melrerel.rattletrap.common;

import com.melrerel.rattletrap.component.rabbitmq.RabbitConfig;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SSLUtil {

    private static String sslKeystorePath;

    private static String sslCertificatePath;

    /**
     * Spring calls this setter on the component instance, and it writes the static field so static
     * callers see the value; without the property the path defaults to server.key.
     */
    @Value("${server.wss.certificate-private-key:server.key}")
    public void setSslKeystorePath(String sslKeystorePath) {
        SSLUtil.sslKeystorePath = sslKeystorePath;
    }

    @Value("${server.wss.certificate:server.crt}")
    public void setSslCertificatePath(String sslCertificatePath) {
        SSLUtil.sslCertificatePath = sslCertificatePath;
    }

    @NotNull
    public static SSLContext getClientSslContext() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // A null SecureRandom lets the JDK pick its default source of randomness.
        sslContext.init(getKeyManagerFactory().getKeyManagers(), getTrustManagerFactory().getTrustManagers(), null);

        return sslContext;
    }

    public static KeyManagerFactory getKeyManagerFactory() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        RabbitConfig rabbitConfig = SpringContextUtil.getBean(RabbitConfig.class);
        // Throws IllegalArgumentException if the lookup returned null, before any file is opened.
        Assert.notNull(rabbitConfig, "rabbitConfig is null");

        KeyStore keyStore = KeyStore.getInstance(rabbitConfig.getKeyStoreType());
        try (FileInputStream keyStoreStream = new FileInputStream(rabbitConfig.getKeyStorePath())) {
            // Try-with-resources closes the stream once the store is loaded; the same password is
            // reused below to recover the private keys.
            keyStore.load(keyStoreStream, rabbitConfig.getKeyStorePassword().toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(rabbitConfig.getKeyStoreAlgorithm());
        kmf.init(keyStore, rabbitConfig.getKeyStorePassword().toCharArray());
        return kmf;
    }

    public static TrustManagerFactory getTrustManagerFactory() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        RabbitConfig rabbitConfig = SpringContextUtil.getBean(RabbitConfig.class);
        Assert.notNull(rabbitConfig, "rabbitConfig is null");

        KeyStore trustStore = KeyStore.getInstance(rabbitConfig.getTrustStoreType());
        try (FileInputStream trustStoreStream = new FileInputStream(rabbitConfig.getTrustStorePath())) {
            trustStore.load(trustStoreStream, rabbitConfig.getTrustStorePassword().toCharArray());
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(rabbitConfig.getTrustStoreAlgorithm());
        trustManagerFactory.init(trustStore);
        return trustManagerFactory;
    }

    public static SslContext getServerSslContext() throws IOException {
        // Both paths come from the static fields, so the setters must have run first; a missing
        // file throws FileNotFoundException, which is an IOException.
        return SslContextBuilder.forServer(new FileInputStream(sslCertificatePath), new FileInputStream(sslKeystorePath)).build();
    }

    public static SslContext getClientSslContext2() throws IOException {
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = getTrustManagerFactory();
        } catch (GeneralSecurityException e) {
            // Security failures are wrapped so callers only need to handle IOException.
            throw new IOException(e);
        }
        // Client key material comes from the fixed classpath resources server.crt and server.key
        // rather than the configured paths, while trust comes from the RabbitConfig trust store.
        return SslContextBuilder.forClient().keyManager(new ClassPathResource("server.crt").getInputStream(), new ClassPathResource("server.key").getInputStream()).trustManager(trustManagerFactory).build();
    }
}
