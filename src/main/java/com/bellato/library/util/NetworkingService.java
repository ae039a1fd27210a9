package com.bellato.library.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Posts requests to the services over TLS that trusts only the certificate given to init().
 */
public class NetworkingService {

    private SSLSocketFactory mSocketFactory;

    public NetworkingService() {
    }

    /**
     * The certificate is Base64 DER without PEM headers. A null certificate keeps the system trust.
     * A certificate that can't be read throws KeyManagementException.
     */
    public void init(String certificate) throws KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = null;
        if (certificate != null) {
            try {
                Certificate pinned = CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)));
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("server", pinned);
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
            } catch (Exception e) {
                throw new KeyManagementException("Bad server certificate: " + e.getMessage(), e);
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory != null ? trustManagerFactory.getTrustManagers() : null, null);
        mSocketFactory = context.getSocketFactory();
    }

    /**
     * Posts body to the complete url on a worker thread; cb gets the reply code, text and error.
     */
    public void postRequest(String url, String body, HttpRequest.HttpCallback cb) {
        new HttpRequest().setParams(new RestClient(url, mSocketFactory), RestClient.RequestMethod.POST, cb).addBody(body).run();
    }
}
