/*
 * Tests the session crypto and the persistent stores on the Robolectric runtime. The first test
 * builds an RSA key pair playing the server, wraps the client's AES key text with its public key
 * through RsaUtil, and checks that the private key recovers the key text, which then decrypts a
 * token field. The remaining tests save through TokenStore or SharedPrefStorage and read through a
 * freshly constructed instance, so the data has to come from the database or the preferences file
 * rather than from an object in memory. A fixed ANDROID_ID is written before each test so every
 * test runs with the same device id.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.db.TokenStore;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * The session crypto (AES key wrapped with the server's RSA key, AES token fields) and the
 * encrypted stores that keep a login across a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Turns a positive BigInteger into unpadded base64url of its magnitude bytes, the form
     * createPublicKey is given here.
     */
    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray is two's complement and adds a leading zero byte when the top bit is set, as
        // it is for a 2048-bit modulus (257 bytes, trimmed to 256); the exponent 65537 gives three
        // bytes with no zero to drop.
        if (bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Test
    public void sessionKeyUnwrappedByTheServerDecryptsTheTokenFields() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) server.getPublic();

        // With null, AesCrypto works with a key of its own, read back as text through getKeyText.
        AesCrypto client = new AesCrypto(null);
        String sessionKey = RsaUtil.encryptRsa(client.getKeyText(), RsaUtil.createPublicKey(unsigned(pub.getModulus()), unsigned(pub.getPublicExponent())));
        String encryptedToken = client.encrypt("sso-token-1");

        // The server side uses PKCS#1 v1.5 padding, and the wrapped key is base64url text, hence
        // the URL decoder before decrypting.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        String keyText = new String(rsa.doFinal(Base64.getUrlDecoder().decode(sessionKey)), StandardCharsets.UTF_8);
        assertEquals(client.getKeyText(), keyText);
        // A new AesCrypto built from the recovered key text decrypts the field encrypted by the
        // first one.
        assertEquals("sso-token-1", new AesCrypto(keyText).decrypt(encryptedToken));
        // A second instance made with null does not produce the same ciphertext for the same plain
        // text.
        assertNotEquals(encryptedToken, new AesCrypto(null).encrypt("sso-token-1"));
    }

    @Test
    public void tokensSurviveANewStoreAndStaySeparateByAutoLoginKind() {
        // false selects the non-auto-login kind of entry, the same kind the lookups below ask for.
        new TokenStore(app).saveTokenEntry("minji.kim", "ss-1", "token-1", "Y", 1700000000000L, false, "", "Y", "Y");

        // A new store reads the row back from the database, not from the instance that saved it.
        TokenStore afterRestart = new TokenStore(app);
        SSOToken token = afterRestart.getTokenInfo("minji.kim", false);
        assertEquals("token-1", token.getSSOToken());
        assertEquals("ss-1", token.getSessionID());
        // The same user under the other kind has no entry, so the two kinds are kept apart.
        assertNull(afterRestart.getTokenInfo("minji.kim", true));

        // The deletion is checked through yet another instance, so the row must be gone from the
        // database itself.
        afterRestart.deleteToken("minji.kim", false);
        assertNull(new TokenStore(app).getTokenInfo("minji.kim", false));
    }

    @Test
    public void aStoreFromTheFirstSchemaKeepsTakingTokensAfterTheUpgrade() {
        // Builds _SSO.db with the first schema's tables, a TokenTank with only the columns listed
        // here and a Packages table, before any TokenStore has opened it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("_SSO.db"), null);
        old.execSQL("CREATE TABLE TokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, createDate INTEGER);");
        old.execSQL("CREATE TABLE Packages (_ID INTEGER PRIMARY KEY AUTOINCREMENT, version VARCHAR(20), name VARCHAR(100) NOT NULL UNIQUE);");
        // The old version number makes the next open treat the file as the first schema, so saving
        // through a new TokenStore only succeeds once its upgrade has run.
        old.setVersion(20150912);
        old.close();

        new TokenStore(app).saveTokenEntry("minji.kim", "ss-1", "token-1", "Y", 1700000000000L, false, "", "Y", "Y");
        assertEquals("token-1", new TokenStore(app).getTokenInfo("minji.kim", false).getSSOToken());
    }

    @Test
    public void preferencesAreStoredEncryptedAndReadBack() {
        // The raw preference value read straight from the file differs from the plain text, while
        // a new SharedPrefStorage decrypts it back.
        new SharedPrefStorage(app).saveEncrypted("PREF_RSA_KID", "kid-1");
        assertNotEquals("kid-1", app.getSharedPreferences("com.sktelecom.pref", 0).getString("PREF_RSA_KID", null));
        assertEquals("kid-1", new SharedPrefStorage(app).getDecrypted("PREF_RSA_KID", null));
    }
}
