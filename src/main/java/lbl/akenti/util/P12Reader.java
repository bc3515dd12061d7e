/*
 * Opens a PKCS#12 keystore with one password and keeps the private key and certificate of the
 * first key entry found. readP12File must succeed before the getters return anything useful,
 * because the DN getters read the stored certificate.
 */
package lbl.akenti.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Loads the private key and certificate of a PKCS#12 file.
 */
public class P12Reader {

    private PrivateKey privateKey;
    private X509Certificate cert;

    public void readP12File(String file, String password)
        throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        try {
            // The same password unlocks the store here and the key entry below.
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        // The keystore sets the alias order. The first key entry ends the search, and a store with
        // none is an error.
        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                privateKey = (PrivateKey)ks.getKey(alias, password.toCharArray());
                cert = (X509Certificate)ks.getCertificate(alias);
                return;
            }
        }
        throw new GeneralSecurityException("no private key in " + file);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** The subject of the key's certificate. */
    public Principal getSubjectDN() {
        return cert.getSubjectDN();
    }

    /** The issuer of the key's certificate. */
    public Principal getIssuerDN() {
        return cert.getIssuerDN();
    }
}
