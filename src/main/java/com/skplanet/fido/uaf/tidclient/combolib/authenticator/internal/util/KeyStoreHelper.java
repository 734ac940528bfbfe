/*
 * Manages EC signing keys in the Android Keystore, addressed by aliases made of two strings joined
 * with "|". Key creation and signer setup rethrow any failure unchanged through sneakyThrow. The
 * delete helpers report listed keystore failures as false. Every public method loads the keystore
 * itself, so calls may come in any order and no state is kept between them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Enumeration;

public class KeyStoreHelper {

    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Generates a P-256 key pair that can only sign, with SHA-256 digests. When requireUserAuth is
     * true, the keystore allows the key only after user authentication. The private key stays in
     * the keystore under aliasNS.
     */
    public static KeyPair createKeyPair(String aliasNS, boolean requireUserAuth) {
        try {
            // validity period is computed but not applied to the key spec
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            end.add(Calendar.YEAR, 9999);

            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    aliasNS,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(requireUserAuth)
                    .build());


            return generator.generateKeyPair();
        } catch (Throwable e) {
            // The throw satisfies the compiler; sneakyThrow itself always throws.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns a Signature initialised for signing with the private key stored under aliasNS.
     */
    public static Signature createSigningSignature(String aliasNS) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            PrivateKey key = getPrivateKey(aliasNS);
            s.initSign(key);

            return s;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletes every alias starting with prefix, except the one equal to exception. A listed
     * keystore failure returns false, and any deletions already made stay in place.
     */
    public static boolean removeAliasesExcept(String prefix, String exception) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);

            for(Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();

                // Logs every alias, whether or not it matches the prefix.
                DebugLog.logDebug("removeAlias : " + alias + " // " + exception);

                if(TextUtils.equals(alias, exception)) {
                    continue;
                }

                if(alias.startsWith(prefix)) {
                    keyStore.deleteEntry(alias);
                }
            }

            return true;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            return false;
        }
    }

    /**
     * Works like removeAliasesExcept with no alias excluded.
     */
    public static boolean removeAliasesByPrefix(String prefix) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);

            for(Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();

                DebugLog.logDebug("removeAlias : " + alias);
                if(alias.startsWith(prefix)) {
                    keyStore.deleteEntry(alias);
                }
            }

            return true;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            return false;
        }
    }

    /**
     * buildAlias("x", "y") gives "x|y".
     */
    public static String buildAlias(String aaid, String uniqueID) {
        return aaid + "|" + uniqueID;
    }

    /**
     * Returns false only when loading or deleting throws one of the listed exceptions.
     */
    public static boolean deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            keyStore.deleteEntry(alias);
            return true;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            return false;
        }
    }

    /**
     * Null protection parameters read the entry as the Android Keystore stores it. Returns null
     * when the alias is missing or holds something other than a private key.
     */
    private static PrivateKey getPrivateKey(String alias ) {

        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(alias, null);

            if(!(entry instanceof KeyStore.PrivateKeyEntry)) return null;

            return  ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
