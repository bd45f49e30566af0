package com.netease.rpmms.email.mail.store;

import com.netease.rpmms.im.service.RpmmsLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Trust managers for the SSL mail connections: a secure one that checks the chain against the
 * system's trusted certificates and the server certificate against the host name, and one that
 * trusts every certificate, for accounts set to trust all certificates.
 */
public final class TrustManagerFactory {
    private static final String TAG = "TrustManagerFactory";

    private static X509TrustManager sDefaultTrustManager;

    private static X509TrustManager sUnsecureTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private TrustManagerFactory() {
    }

    private static synchronized X509TrustManager getDefaultTrustManager()
            throws CertificateException {
        if (sDefaultTrustManager == null) {
            try {
                javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                        .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        sDefaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                RpmmsLog.e(TAG, "Unable to get X509 Trust Manager " + e.toString(), 4369);
            } catch (KeyStoreException e) {
                RpmmsLog.e(TAG, "Key Store exception while initializing TrustManagerFactory "
                        + e.toString(), 4369);
            }
            if (sDefaultTrustManager == null) {
                throw new CertificateException("No default trust manager");
            }
        }
        return sDefaultTrustManager;
    }

    /**
     * Checks a chain against the system's trust and the host name.
     */
    private static class SecureX509TrustManager implements X509TrustManager {
        private final String mHost;

        SecureX509TrustManager(String host) {
            mHost = host;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            getDefaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            getDefaultTrustManager().checkServerTrusted(chain, authType);
            if (!matchesHost(chain[0], mHost)) {
                throw new CertificateException("Certificate domain name does not match "
                        + mHost);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return getDefaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    }

    /**
     * Whether the certificate names the host: by its DNS subject alternative names when it has
     * any, else by the CN of its subject. "*." matches one leading label.
     */
    static boolean matchesHost(X509Certificate certificate, String host) {
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        boolean hasDnsName = false;
        try {
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    // type 2 is a DNS name
                    if (name.size() >= 2 && Integer.valueOf(2).equals(name.get(0))) {
                        hasDnsName = true;
                        if (matchesName((String) name.get(1), host)) {
                            return true;
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            RpmmsLog.e(TAG, "matchesHost " + e.toString(), 4369);
        }
        if (hasDnsName) {
            return false;
        }
        String dn = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
        for (String rdn : dn.split(",")) {
            rdn = rdn.trim();
            if (rdn.regionMatches(true, 0, "CN=", 0, 3)) {
                return matchesName(rdn.substring(3), host);
            }
        }
        return false;
    }

    private static boolean matchesName(String name, String host) {
        name = name.toLowerCase(Locale.US);
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return name.equals(host);
    }

    /**
     * The trust manager for a connection to host: secure checks the certificate, otherwise
     * every certificate is trusted.
     */
    public static X509TrustManager get(String host, boolean secure) {
        return secure ? new SecureX509TrustManager(host) : sUnsecureTrustManager;
    }
}
