/*
 * Parses the bytes as an X.509 certificate and returns its SHA-1 fingerprint as unpadded Base64
 * text. Returns null when parsing fails or SHA-1 is unavailable.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.helper;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateFingerprint {


    public static String computeFingerprint(byte[] certificateBytes) {
        String base64 = null;
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(certificateBytes);
            final CertificateFactory cf = CertificateFactory.getInstance("X509");
            final X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

            // The digest is taken over getEncoded() of the parsed certificate, not over the raw
            // input. Its 20 bytes give 27 Base64 characters without padding.
            final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            final byte[] digest = sha1.digest(cert.getEncoded());

            // unpadded Base64 without line wrapping
            base64 = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);

        } catch (CertificateException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return base64;
    }
}
