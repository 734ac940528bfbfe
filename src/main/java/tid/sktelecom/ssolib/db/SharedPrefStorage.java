/*
 * Reads and writes string values in one private preferences file, either as plain text or
 * encrypted with an AesCrypto built from a key that CommonUtil derives from the context. A new
 * cipher is built on each encrypted call. Failures are logged rather than thrown: writes are
 * skipped and reads fall back to the default value.
 */
package tid.sktelecom.ssolib.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.SsoLog;

/**
 * <pre>
 * &lt;클래스명&gt;
 * SharedPreferences 저장 클래스
 *
 * &lt;클래스설명&gt;
 * 암호화 방식 : AES
 *
 * &lt;클래스기능&gt;
 * 1. saveEncrypted : 암호화 데이터 입력
 * 2. getDecrypted : 암호화 데이터 복호화
 * 3. savePlain : 평문 데이터 입력
 * 4. getPlain : 평문 데이터 읽기
 * </pre>
 */
public class SharedPrefStorage {
	Context context = null;
	
	private final String prefFileName = "com.sktelecom.pref";

	public SharedPrefStorage(Context ctx) {
		this.context = ctx;
	}

	private AesCrypto getCipher() {
		AesCrypto cipher = null;
		try {
			// On NoSuchAlgorithmException the cipher stays null, and the encrypted save and read
			// then skip their work.
			cipher = new AesCrypto(CommonUtil.deriveSecretKey(context));
		} catch (NoSuchAlgorithmException e) {
			SsoLog.error(e.getMessage());
		}

		return cipher;
	}
	public void saveEncrypted(String key, String dataValue){
		AesCrypto cipher = getCipher();
		if(cipher != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(prefFileName, 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(key, cipher.encrypt(dataValue));
				// commit writes synchronously, so the value is stored when this method returns.
				edit.commit();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}
	}

	public String getDecrypted(String key, String defValue) {
		AesCrypto cipher = getCipher();
		if(cipher != null) {
			SharedPreferences prefs = context.getSharedPreferences(prefFileName, 0);

			try {
				// The default is also passed through decrypt, so for an absent key the result is
				// whatever decrypt makes of defValue; if decrypt throws, defValue itself is
				// returned.
				return cipher.decrypt(prefs.getString(key, defValue));

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}
		return defValue;
	}

	public void savePlain(String key, String dataValue) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefFileName, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, dataValue);
			edit.commit();
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
		}
	}

	public String getPlain(String key, String defValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefFileName, 0);

		try {
			return prefs.getString(key, defValue);
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
		}
		return defValue;
	}
}
