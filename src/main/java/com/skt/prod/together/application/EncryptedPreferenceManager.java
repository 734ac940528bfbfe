/*
 * Stores string and long values in a private SharedPreferences file, with both entry names and
 * values AES-encrypted. The key is a SHA-256 digest of a string resource, and the CBC IV is taken
 * from that same resource's first bytes. Names go through a separate ECB cipher, so the same name
 * always maps to the same stored entry, and values are stored as Base64 without line breaks. The
 * ciphers are shared state, so reads and writes lock on the instance.
 */
package com.skt.prod.together.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.skt.prod.together.R;
import com.skt.trtc.TrtcLog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
* 키와 values 값을 암호화 하는 SharedPreferences 관리 클래스
* */
public class EncryptedPreferenceManager {
    private final SharedPreferences prefs;

    private Cipher ecipher;
    private Cipher dcipher;
    /**
     * ECB with no IV, used only on entry names, so encrypting a name again yields the same lookup
     * string.
     */
    private Cipher kcipher;

    /**
     * Needs TRTCGroupApplication.onCreate to have run, since getInstance2() supplies both the
     * context and the seed. A failure while building or initialising the ciphers is only printed,
     * and construction carries on.
     */
    public EncryptedPreferenceManager(final String sharedPreferenceName) {
        super();
        try {
            ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            kcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            initCiphers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Context context = TRTCGroupApplication.getInstance2().getApplicationContext();
        prefs = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
    }

    private byte[] deriveKeyBytes() {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.reset();
            // SHA-256 yields 32 bytes, so the key is AES-256.
            return digester.digest(getSeed().getBytes("UTF-8"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String decryptString(final String encryptedValue) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        try {
            final byte[] decodedValue = Base64.decode(encryptedValue, Base64.NO_WRAP);
            // A value that fails to decode or decrypt propagates its original exception through
            // sneakyThrow.
            final byte[] decryptedVal = dcipher.doFinal(decodedValue);
            return new String(decryptedVal, "UTF-8");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String encryptString(final String value, final Cipher cipher) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        try {
            final byte[] utf8Bytes = value.getBytes("UTF-8");

            byte[] enc = cipher.doFinal(utf8Bytes);

            // byte to base64 encoded string

            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private IvParameterSpec buildIv() {
        byte[] iv  = new byte[ecipher.getBlockSize()];

        // Copies the first block-size bytes (16 for AES) of the seed's UTF-8 form; a seed shorter
        // than that makes arraycopy throw.
        System.arraycopy(getSeed().getBytes(StandardCharsets.UTF_8), 0, iv, 0, ecipher.getBlockSize());

        return new IvParameterSpec(iv);
    }

    private String getSeed() {
        return TRTCGroupApplication.getInstance2().getApplicationContext().getString(R.string.simple_tag);
    }

    private SecretKeySpec buildSecretKey() {
        return new SecretKeySpec(deriveKeyBytes(), "AES/CBC/PKCS5Padding");
    }

    /**
     * Called once from the constructor. Because doFinal returns each cipher to its initialised
     * state, the same key and IV serve every later call.
     */
    private void initCiphers() {
        try {
            IvParameterSpec ivSpec = buildIv();

            SecretKeySpec secretKeySpec = buildSecretKey();
            ecipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            dcipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

            kcipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void putEncrypted(final String key, final String value) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        String encryptedValue = encryptString(value, ecipher);

        prefs.edit()
                .putString(key, encryptedValue)
                .apply();
    }

    public void clearAll() {
        TrtcLog.warning("EncryptedPreferenceManager", "");

        prefs.edit().clear().apply();
    }

    /**
     * Parses the decimal text that putLong wrote. A missing or empty entry yields defaultValue,
     * and any other non-numeric text throws NumberFormatException.
     */
    public long getLong(final String key, long defaultValue) {
        String result = getString2(key, "");
        if (result.isEmpty())
            return defaultValue;

        return Long.parseLong(result);
    }

    /**
     * Looks up the encrypted form of key and decrypts the stored value; a missing entry returns
     * defaultValue without any decryption.
     */
    public String getString2(final String key, String defaultValue) {
        synchronized (this) {
            try {

                if (prefs.contains(encryptString(key, kcipher))) {
                    final String encryptedVal = prefs.getString(encryptString(key, kcipher), defaultValue);

                    return decryptString(encryptedVal);
                } else {
                    return defaultValue;
                }
            } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
                // Checked crypto failures, rethrown unchanged by sneakyThrow, fall back to the
                // entry stored under the plain key, which is what putString2 writes on the same
                // failures.
                e.printStackTrace();
                TrtcLog.error("EncryptedPreferenceManager", e.toString());

                return prefs.getString(key, defaultValue);
            }
        }
    }

    public void putLong(final String key, long value) {
        // Stored as decimal text, for example 42 becomes "42".
        putString2(key, value + "");
    }

    public void putString2(final String key, final String value) {
        synchronized (this) {
            try {
                // A null value deletes the entry rather than storing it.
                if (value == null) {
                    prefs.edit().remove(encryptString(key, kcipher)).apply();
                } else {
                    putEncrypted(encryptString(key, kcipher), value);
                }
            } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
                TrtcLog.error("EncryptedPreferenceManager", e.toString());

                // On the same failures, the value is written unencrypted under the plain key,
                // which getString2's fallback reads.
                prefs.edit().putString(key, value).apply();
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is rethrown as is; callers
        // write throw sneakyThrow(t) only to satisfy the compiler.
        throw (T) thrown;
    }
}
