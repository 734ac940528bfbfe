/*
 * Keeps SSO tokens, local auto-login tokens, package names with versions, one access token and one
 * unified device id in an on-device SQLite database, with ids and token values encrypted by
 * AesCrypto. Each method that touches the database does so under the static dbLock: it opens the
 * database through a fresh DbHelper, does its work and closes it again, so all instances share one
 * open/close cycle at a time through the static database field. Opening the database runs
 * DbHelper's onCreate or onUpgrade. An upgrade from one older schema sets a shared-preference
 * flag, and checkUpgradeDB2 then reads rows encrypted with the serial-number key from createKey
 * and writes them back with the key from CommonUtil.deriveSecretKey. Failures are logged and
 * returned as null, false, zero or empty results rather than thrown.
 */
package tid.sktelecom.ssolib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.model.AccessTokenSet;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * TokenTank 저장소
 */
public class TokenStore {

	/**
	 * Used for both key derivations, for DbHelper and for SharedPrefStorage; DbHelper's onUpgrade
	 * also reads it through the enclosing instance.
	 */
	private Context context;

	/**
	 * Replaced with a new helper on every openDatabase call, so it holds no state between
	 * operations.
	 */
	private DbHelper dbHelper;

	/**
	 * Static, so every TokenStore instance shares this one handle; it is only valid between
	 * openDatabase and closeDatabase, which is why every use sits inside the static dbLock rather
	 * than the per-instance method lock.
	 */
	private static SQLiteDatabase database;

	/**
	 * Held only by checkUpgradeDB2, around the whole flag check and migration, so two callers
	 * cannot migrate at once while ordinary operations can still take dbLock between migration
	 * steps.
	 */
	private static Object upgradeLock = new Object();
	/**
	 * Static lock that serialises open, use and close of the shared database across all instances;
	 * it is reentrant, so a method holding it may call another method that takes it again.
	 */
	private static Object dbLock = new Object();

	/**
	 * TokenTank 저장소 생성자
	 *
	 * @param context
	 */
	public TokenStore(Context context) {
		this.context = context;
	}

	/**
	 * DB암호화를 위한 key를 생성
	 *
	 * @param pContext
	 * @return String
	 */
	private String createKey(Context pContext) {
		// 단말 식별값에 padding을 붙여 32자로 맞춘다.
		String temp = (CommonUtil.getSerialNumber(pContext) + "123456789012345678901234567890")
				.substring(0, 32);

		// The serial number plus padding is cut to 32 characters. For example, a 10-character
		// serial keeps its 10 characters and the first 22 padding characters. Those 32 ASCII bytes
		// Base64-encode to 44 characters, which become the key string. Only the first 32
		// characters of a longer serial are used.
		return new String(Base64.encodeBase64(temp.getBytes()));
	}

	/**
	 * package delete
	 *
	 * @param name
	 * @return boolean
	 */
	private synchronized boolean deletePackage(String name) {
		// Deletes the Packages row whose name was encrypted with the serial-number key, not the
		// device key, so it only reaches rows written before migration. It returns true only when
		// at least one row was removed, and it returns false before touching the database when the
		// cipher cannot be built.
		int affectRowCount = 0;
		AesCrypto pAes = null;

		try {
			pAes = new AesCrypto(this.createKey(this.context));
		} catch (NoSuchAlgorithmException e) {
			SsoLog.error(e.getMessage());
		}

		if (pAes == null) {
			return false;
		}

		synchronized (dbLock) {
			try {
				openDatabase();

				try {
					// The row is found by comparing ciphertext, so it matches only if encrypt
					// gives the same output for the same name and key as when the row was written.
					String uid = pAes.encrypt(name);
					affectRowCount = database.delete("Packages", "name=?",
							new String[] { uid });

				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * token entry 삭제 (userId)
	 *
	 * @param userId
	 * @return boolean
	 */
	private synchronized boolean deleteTokensForUser(String userId) {
		// Same pattern as deletePackage, applied to TokenTank by userID, and likewise using the
		// serial-number key.
		int affectRowCount = 0;
		AesCrypto pAes = null;

		try {
			pAes = new AesCrypto(this.createKey(this.context));
		} catch (NoSuchAlgorithmException e) {
			SsoLog.error(e.getMessage());
		}

		if (pAes == null) {
			return false;
		}

		synchronized (dbLock) {
			try {
				openDatabase();

				try {
					// saveTokenEntry writes its new rows into this same TokenTank table. As long
					// as the two keys differ, the old-key ciphertext of the user id is what
					// singles out the row being replaced.
					String uid = pAes.encrypt(userId);
					affectRowCount = database.delete("TokenTank", "userID=?",
							new String[] { uid });

				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * TokenTank 저장소 Migration
	 *
	 * @return
	 */
	private int migrateLegacyData() {
		// Returns -1 when phone-state permission is denied, -2 when no serial number is available
		// and 0 otherwise, including when some entries failed. Packages are migrated before
		// tokens.
		SsoLog.debug("_SSO_MIG_");
		if (CommonUtil.isReadPhoneStateDenied(context)) {
			SsoLog.debug("_SSO_MIG_, needReadPhoneStatePermission");
			return -1;
		}

		// createKey builds the old key from this serial number, so without it none of the old rows
		// could be decrypted.
		if (CommonUtil.getSerialNumber(context) == null) {
			SsoLog.debug("_SSO_MIG_, imei is null");
			return -2;
		}

		String packageResult = null;
		String[] legacyPackageEntryArr = null;
		// readLegacyPackages yields "name:version|" per row. String.split drops the trailing empty
		// piece, so "a:1|b:2|" gives two entries.
		packageResult = this.readLegacyPackages();
		if (packageResult != null && packageResult.length() > 0) {
			legacyPackageEntryArr = packageResult.split("\\|");
		}

		if (legacyPackageEntryArr != null && legacyPackageEntryArr.length > 0) {
			for (String packageName : legacyPackageEntryArr) {
				String[] legacyPackageEntryInfoArr = packageName.split(":");
				// Entries with fewer than two parts are skipped. For the rest, the old-key row is
				// deleted first and then a device-key row is written through savePackage.
				if (legacyPackageEntryInfoArr.length >= 2) {
					SsoLog.debug("_SSO_MIG_, delete old=" + legacyPackageEntryInfoArr[0]);
					this.deletePackage(legacyPackageEntryInfoArr[0]);

					SsoLog.debug("_SSO_MIG_, put=" + legacyPackageEntryInfoArr[0] + ", " + legacyPackageEntryInfoArr[1]);
					this.savePackage(legacyPackageEntryInfoArr[0], legacyPackageEntryInfoArr[1]);
				}
			}
		}

		String[] legacyTokenEntryArr = null;
		String result = null;
		boolean allMigrated = true;

		// Each entry here has five fields, "userId:sessionId:token:realYn:createDate", newest
		// first.
		result = this.readLegacyTokens();

		if (result != null && result.length() > 0) {
			legacyTokenEntryArr = result.split("\\|");
		}

		if (legacyTokenEntryArr != null) {
			for (String legacyTokenEntry : legacyTokenEntryArr) {
				try {
					String[] tokenEntry = legacyTokenEntry.split(":");

					if (tokenEntry == null) {
						continue;
					}
					if (tokenEntry.length <= 0) {
						continue;
					}

					// The old-key row is deleted only after the entry is saved, so an entry that
					// fails (for example a createDate that Long.parseLong rejects) stays in
					// TokenTank and is tried again on the next migration.
					boolean saved;

					// Only an entry with exactly eight parts carries the mdn fields. The
					// five-field entries from readLegacyTokens take the else branch, so
					// "u:s:t:Y:1700" is saved with createDate 1700 and empty mdn fields. An entry
					// with fewer than five parts throws ArrayIndexOutOfBoundsException, which the
					// catch below counts as not migrated.
					if (tokenEntry.length == 8) {
						saved = saveTokenEntry(tokenEntry[0], tokenEntry[1], tokenEntry[2], tokenEntry[3], Long.parseLong(tokenEntry[4]), false,
								tokenEntry[5], tokenEntry[6], tokenEntry[7]);

						SsoLog.debug("_SSO_MIG_, put new=" + tokenEntry[0] + ", " + tokenEntry[3] + ", "
								+ tokenEntry[4] + ", " + tokenEntry[5] + ", " + tokenEntry[6] + ", " + tokenEntry[7]);
					} else {
						saved = saveTokenEntry(tokenEntry[0], tokenEntry[1], tokenEntry[2], tokenEntry[3], Long.parseLong(tokenEntry[4]), false, "", "",
								"");

						SsoLog.debug("_SSO_MIG_, put new=" + tokenEntry[0] + ", " + tokenEntry[3] + ", "
								+ tokenEntry[4]);
					}

					// saveTokenEntry also returns true when a newer row already exists for the
					// user, so the old-key row is removed in that case too.
					if (saved) {
						deleteTokensForUser(tokenEntry[0]);
						SsoLog.debug("_SSO_MIG_, delete old=" + tokenEntry[0]);
					} else {
						allMigrated = false;
					}

				} catch (Exception e) {
					// 잘못된 항목은 건너뛴다.
					allMigrated = false;
				}
			}
		}

		SharedPrefStorage spm = new SharedPrefStorage(this.context);
		// Clearing the flag stops later checkUpgradeDB2 calls from migrating again. It stays set
		// while some token entry has not been saved, so that entry is tried again.
		if (allMigrated) {
			spm.savePlain("PREF_IS_DB_UPGRADE", "false");
		}

		// Failures are reported only through the preference flag staying set, not through this
		// return value.
		return 0;
	}

	/**
	 * DB OPEN (token)
	 *
	 * @return
	 */
	private TokenStore openDatabase() {

		// The version number passed here is compared with the one stored in the database file.
		// When the stored one is lower, SQLiteOpenHelper runs onUpgrade inside
		// getWritableDatabase; a new file gets onCreate.
		this.dbHelper = new DbHelper(this.context, "_SSO.db", null,
				20190630);
		database = this.dbHelper.getWritableDatabase();

		return this;
	}

	/**
	 * DB CLOSE
	 */
	private void closeDatabase() {
		// Closes the shared static handle, so no code may use database after this without calling
		// openDatabase again.
		database.close();
	}

	/**
	 * AES 암호와 클래스
	 *
	 * @return
	 */
	private AesCrypto createDeviceCipher() {

		// Builds the cipher used for every current read and write, keyed from
		// CommonUtil.deriveSecretKey. It returns null when AES is unavailable, and callers skip
		// their database work in that case.
		AesCrypto pAes = null;

		try {
			pAes = new AesCrypto(CommonUtil.deriveSecretKey(context));
		} catch (NoSuchAlgorithmException e) {
			SsoLog.error(e.getMessage());
		}

		return pAes;
	}

	/**
	 * package 목록 읽어옴 (migration)
	 *
	 * @return
	 */
	private synchronized String readLegacyPackages() {
		// Reads every Packages row with the serial-number key. Names are decrypted and versions
		// kept as stored, and a row whose name fails to decrypt is left out. The result is "" when
		// the cipher could not be built or the table is empty.
		StringBuilder result = new StringBuilder();
		AesCrypto pAes = null;

		try {
			pAes = new AesCrypto(this.createKey(this.context));
		} catch (NoSuchAlgorithmException e) {
			SsoLog.error(e.getMessage());
		}

		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					try {
						Cursor cursor = database.query("Packages", new String[] { "name", "version" }, null, null, null, null, null);
						if (cursor.moveToFirst()) {
							do {
								try {
									result.append(pAes.decrypt(cursor.getString(cursor.getColumnIndex("name"))) + ":"
													+ cursor.getString(cursor.getColumnIndex("version")));
									result.append("|");
									SsoLog.debug("_SSO_MIG_, result=" + result);
								} catch (Exception e) {
									SsoLog.error(e.getMessage());
									SsoLog.debug("_SSO_MIG_, exception=" + e.getMessage());
								}
							} while (cursor.moveToNext());
						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}
				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result.toString();
	}

	/**
	 * token 목록 읽어옴 (migration)
	 *
	 * @return
	 */
	private synchronized String readLegacyTokens() {
		StringBuilder result = new StringBuilder();
		AesCrypto pAes = null;

		try {
			pAes = new AesCrypto(this.createKey(this.context));
		} catch (NoSuchAlgorithmException e) {
			SsoLog.error(e.getMessage());
		}

		synchronized (dbLock) {
			try {
				openDatabase();

				if (pAes != null) {
					Cursor cursor = database.query("TokenTank", new String[] { "userID", "sessionID", "token", "realYn", "createDate" }, null, null,
							null, null, "createDate DESC");
					if (cursor.moveToFirst()) {
						do {
							try {

								// Only userID, sessionID and token are decrypted. A value that
								// itself contains ':' would split into more than five parts in
								// migrateLegacyData.
								result.append(pAes.decrypt(cursor.getString(cursor.getColumnIndex("userID")))
										+ ":" + pAes.decrypt(cursor.getString(cursor.getColumnIndex("sessionID")))
										+ ":" + pAes.decrypt(cursor.getString(cursor.getColumnIndex("token")))
										+ ":" + cursor.getString(cursor.getColumnIndex("realYn"))
										+ ":" + cursor.getString(cursor.getColumnIndex("createDate")));

								result.append("|");
							} catch (Exception e) {
								SsoLog.error(e.getMessage());
								SsoLog.debug("_SSO_MIG_, excption=" + e.getMessage());
							}
						} while (cursor.moveToNext());
					}

					cursor.close();
				}
				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result.toString();
	}

	/**
	 * DB 버젼 확인 (Migration)
	 * 
	 * @return
	 */
	public int checkUpgradeDB2() {
		SsoLog.debug("_SSO_MIG_, checkUpgradeDB()");
		// upgradeLock is static, so only one caller in the process can check the flag and migrate
		// at a time. migrateLegacyData clears the flag at its end once every token entry is saved,
		// so a second caller then sees "false" and returns 0.
		synchronized (upgradeLock) {
			boolean mUpgradeDB = false;

			try {
				// onUpgrade가 호출되도록 강제로 db openhelper를 기동 시켜준다.
				synchronized (dbLock) {
					// getWritableDatabase inside openDatabase is what runs onUpgrade, and
					// onUpgrade may set PREF_IS_DB_UPGRADE, so the flag must be read only after
					// this open.
					openDatabase();
					closeDatabase();
				}

				SharedPrefStorage spm = new SharedPrefStorage(this.context);
				// Defaults to "false" when the flag was never written, so a fresh install never
				// migrates.
				String result = spm.getPlain("PREF_IS_DB_UPGRADE", "false");

				if ("true".equalsIgnoreCase(result)) {
					mUpgradeDB = true;
				}
				SsoLog.debug("_SSO_MIG_, mUpgradeDB=" + mUpgradeDB);

				if (!mUpgradeDB) {
					return 0;
				}

				// Passes migrateLegacyData's -1, -2 or 0 straight to the caller.
				return this.migrateLegacyData();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}

			// Reached only when opening the database or reading the preference throws.
			return 0;
		}
	}

	/**
	 * Token 저장
	 * 
	 * @param tokens
	 * @return
	 */
	public synchronized int saveTokens(String[] tokens) {
		// Each element is "userId:sessionId:token:realYn:createDate", optionally followed by
		// ":ssoMdnId:emailVerifiedYn:mdnVerifiedYn". The result is the number of rows written; for
		// example, {"a:s:t:Y:100", "bad"} returns 1 because the second element throws and is
		// skipped. Unlike saveTokenEntry, no createDate comparison is made, so an older entry
		// overwrites a newer one.
		AesCrypto pAes = this.createDeviceCipher();
		int result = 0;
		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					for (String token : tokens) {
						try {
							String[] tempArr = token.split(":");
							ContentValues tempValues = new ContentValues();
							tempValues.put("userID", pAes.encrypt(tempArr[0].trim()));
							tempValues.put("sessionID", pAes.encrypt(tempArr[1].trim()));
							tempValues.put("token", pAes.encrypt(tempArr[2].trim()));
							tempValues.put("realYn", tempArr[3].trim());
							// createDate is stored untrimmed, exactly as given.
							tempValues.put("createDate", tempArr[4]);
							tempValues.put("encryptedType", 1001);
							// Only exactly eight parts fill the mdn columns. Because replace
							// deletes the conflicting row and inserts a new one, a five-part entry
							// leaves those columns null even if the user's earlier row had values.
							if (tempArr.length == 8) {
								// 새롭게 추가되었기 때문에 예외처리함.
								tempValues.put("ssoMdnId", pAes.encrypt(tempArr[5].trim()));
								tempValues.put("emailVerifiedYn", tempArr[6].trim());
								tempValues.put("mdnVerifiedYn", tempArr[7].trim());
							}
							// userID is UNIQUE, so replace swaps out an existing row for the same
							// encrypted user id; it returns -1 only on failure.
							if (database.replace("TokenTank", null, tempValues) > -1) {
								result++;
							}

						} catch (Exception e) {
							SsoLog.error(e.getMessage());
						}
					}
				}
				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * token을 불러온다.
	 * 
	 * @param userId
	 * @param isLocalAutoLogin
	 * @return
	 */
	public synchronized SSOToken getTokenInfo(String userId, boolean isLocalAutoLogin) {
		SSOToken token = null;
		// isLocalAutoLogin selects the local auto-login table; every other read here except
		// getLocalTokenList uses TokenTank.
		String tableName = isLocalAutoLogin ? "LocalTokenTank" : "TokenTank";

		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					try {
						// The lookup uses the encrypted, trimmed id. Since userID is UNIQUE, at
						// most one row matches.
						Cursor cursor = database.query(tableName, new String[] { "userID", "sessionID", "token", "realYn", "createDate",
								"ssoMdnId", "mdnVerifiedYn", "emailVerifiedYn" }, "userID=?", new String[] { pAes.encrypt(userId.trim()) }, null,
								null, null);
						if (cursor.moveToFirst()) {
							token = new SSOToken();
							// If any decrypt below throws, the token created above is still
							// returned, with the fields after the failing one left unset.
							token.setLoginID(pAes.decrypt(cursor.getString(cursor.getColumnIndex("userID"))));
							token.setSessionID(pAes.decrypt(cursor.getString(cursor.getColumnIndex("sessionID"))));
							token.setSSOToken(pAes.decrypt(cursor.getString(cursor.getColumnIndex("token"))));
							token.setRealYN(cursor.getString(cursor.getColumnIndex("realYn")));
							token.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
							token.setSsoMdnId(pAes.decrypt(cursor.getString(cursor.getColumnIndex("ssoMdnId"))));
							token.setMdnVerifiedYn(cursor.getString(cursor.getColumnIndex("mdnVerifiedYn")));
							token.setEmailVerifiedYn(cursor.getString(cursor.getColumnIndex("emailVerifiedYn")));
						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return token;
	}

	/**
	 * unified ID 저장
	 * 
	 * @param unifiedDeviceId
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public synchronized boolean saveUnifiedDeviceId(String unifiedDeviceId) {
		SsoLog.debug("_DASTI_TOKEN_, unifiedDeviceId=" + unifiedDeviceId);
		boolean result = false;
		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();

				// 클라이언트에서는 최신값을 읽어서 사용하는 구조로 일단 한개 레코드를 생성하고 replace 한다.
				String query = "CREATE TABLE IF NOT EXISTS UnifiedDeviceTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, unifiedDeviceId VARCHAR(50) NOT NULL, createDate INTEGER);";
				// onCreate never creates UnifiedDeviceTank, so it is created here on first use.
				database.execSQL(query);

				if (pAes != null) {
					try {
						ContentValues tempValues = new ContentValues();
						// The fixed _ID of 1 makes every save replace the same row, so the table
						// holds at most one row.
						tempValues.put("_ID", "1");
						tempValues.put("unifiedDeviceId", pAes.encrypt(unifiedDeviceId.trim()));
						// getUnifiedDeviceId orders by this timestamp in milliseconds.
						tempValues.put("createDate", System.currentTimeMillis());

						if (database.replace("UnifiedDeviceTank", null, tempValues) > -1) {
							result = true;
						}

						tempValues.clear();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * package 저장
	 * 
	 * @param name
	 * @param version
	 * @return boolean
	 */
	public synchronized boolean savePackage(String name, String version) {
		boolean result = false;
		synchronized (dbLock) {
			// The cipher is built inside the lock, and the name is encrypted before the database
			// is opened.
			AesCrypto pAes = this.createDeviceCipher();
			try {
				// When the cipher is null, this encrypt call throws and the catch below returns
				// false.
				name = pAes.encrypt(name.trim());
				openDatabase();

				if (pAes != null) {
					ContentValues tempValues = new ContentValues();
					tempValues.put("name", name);
					tempValues.put("version", version.trim());
					tempValues.put("encryptedType", 1001);

					// name is UNIQUE, so saving a package again replaces its row and updates the
					// version.
					if (database.replace("Packages", null, tempValues) > -1) {
						result = true;
					}
				}

				closeDatabase();

			} catch (Exception ex) {
				SsoLog.error(ex.getMessage());
			}

			return result;
		}
	}

	/**
	 * Token 개별 저장
	 * 
	 * @param userId
	 * @param sessionId
	 * @param ssoToken
	 * @param realYn
	 * @param createDt
	 * @param isLocalAutoLogin
	 * @param ssoMdnId
	 * @param emailVerifiedYn
	 * @param mdnVerifiedYn
	 * @return
	 */
	public synchronized boolean saveTokenEntry(String userId, String sessionId, String ssoToken, String realYn, long createDt, boolean isLocalAutoLogin,
			String ssoMdnId, String emailVerifiedYn, String mdnVerifiedYn) {

		// When isLocalAutoLogin is true, the log shows only "Y" and leaves out the mdn fields.
		SsoLog.debug("_DASTI_TOKEN_" + ", userID=" + userId + ", realYn=" + realYn
				+ ", createDate=" + createDt + ", isLocalAutoLogin=" + (isLocalAutoLogin == true ? "Y"
				: "N, ssoMdnId=" + ssoMdnId + ", emailVerifiedYn=" + emailVerifiedYn + ", mdnVerifiedYn=" + mdnVerifiedYn));

		boolean result = false;
		String tableName = isLocalAutoLogin ? "LocalTokenTank" : "TokenTank";

		try {

			// Keeps the newer record. If the stored createDate is 2000 and createDt is 1500, the
			// method returns true without writing; with equal dates or an older stored row, the
			// write goes ahead. A failed lookup is only logged, and the write still proceeds.
			SSOToken tanka = getTokenInfo(userId, isLocalAutoLogin);
			if (tanka != null) {
				if (tanka.getCreateDate() != null && Long.parseLong(tanka.getCreateDate()) > createDt) {
					return true;
				}
			}

		} catch (Exception e) {
			SsoLog.debug(e.getMessage());
		}

		// getTokenInfo has already opened and closed the database under dbLock, so the write below
		// opens it again.
		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					try {
						ContentValues tempValues = new ContentValues();
						// Any null argument makes trim throw; the catch below then leaves the
						// result false.
						tempValues.put("userID", pAes.encrypt(userId.trim()));
						tempValues.put("sessionID", pAes.encrypt(sessionId.trim()));
						tempValues.put("token", pAes.encrypt(ssoToken.trim()));
						tempValues.put("realYn", realYn.trim());
						tempValues.put("createDate", createDt);
						tempValues.put("encryptedType", 1001);
						// ssoMdnId is encrypted even when empty, as migration passes "", so
						// decrypting it later works on a non-null value.
						tempValues.put("ssoMdnId", pAes.encrypt(ssoMdnId.trim()));
						tempValues.put("emailVerifiedYn", emailVerifiedYn.trim());
						tempValues.put("mdnVerifiedYn", mdnVerifiedYn.trim());

						if (database.replace(tableName, null, tempValues) > -1) {
							result = true;
						}

						tempValues.clear();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Package 저장
	 * 
	 * @param version
	 * @param packages
	 * @return
	 */
	public synchronized boolean savePackages(String version,
			String[] packages) {

		// Writes all names with the same version. The result is true when packages or the cipher
		// is null, and false at the first entry that fails.
		synchronized (dbLock) {
			try {
				openDatabase();
				AesCrypto pAes = this.createDeviceCipher();
				if (packages != null && pAes != null) {
					for (int i = 0; i < packages.length; i++) {
						// Null and empty names are skipped without failing the call.
						if (packages[i] != null && packages[i].length() > 0) {
							try {
								ContentValues tempValues = new ContentValues();
								tempValues.put("version", version.trim());
								tempValues.put("name", pAes.encrypt(packages[i].trim()));
								tempValues.put("encryptedType", 1001);

								// No transaction wraps the loop, so rows written before a failure
								// stay in the table.
								if (database.replace("Packages", null, tempValues) == -1) {
									closeDatabase();
									return false;
								}

								tempValues.clear();
							} catch (Exception e) {
								return false;
							}
						}
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Token 삭제
	 * 
	 * @param isLocalAutoLogin
	 * @return
	 */
	public synchronized boolean clearTokens(boolean isLocalAutoLogin) {
		int affectRowCount = 0;
		// Deletes every row of the chosen table; the result is true only when at least one row
		// went away.
		String tableName = isLocalAutoLogin ? "LocalTokenTank" : "TokenTank";

		synchronized (dbLock) {
			try {
				openDatabase();

				try {
					affectRowCount = database.delete(tableName, null, null);

				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		// 처음부터 디비가 없는 경우는 0 보다 크지 않은 경우도 있다.
		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Read accessToken
	 * 
	 * @param adId
	 * @return
	 */
	public synchronized String getAccessToken(String adId) {

		String result = null;
		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();

				if (pAes != null) {
					try {
						String adIdText = pAes.encrypt(adId.trim());
						Cursor cursor = database.query("AccessTokenTank", new String[] { "accessToken" }, "userID=?", new String[] { adIdText },
								null, null, "createDate DESC", "1");
						if (cursor.moveToFirst()) {
							result = pAes.decrypt(cursor.getString(cursor.getColumnIndex("accessToken")));
						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}
				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Save access token
	 * 
	 * @param adId
	 * @param accessToken
	 */
	@SuppressWarnings("deprecation")
	public synchronized boolean saveAccessToken(String adId, String accessToken) {
		SsoLog.debug("_DASTI_TOKEN_, userID=" + adId);
		boolean result = false;
		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();

				// onUpgrade never creates AccessTokenTank, so on a database that was upgraded
				// rather than created, this statement is what makes it exist.
				String query = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
				database.execSQL(query);

				if (pAes != null) {
					try {
						ContentValues tempValues = new ContentValues();
						tempValues.put("userID", pAes.encrypt(adId.trim()));
						// The fixed _ID of 1, together with the UNIQUE userID, makes each save
						// replace whatever row is there, so the table keeps at most one row.
						tempValues.put("_ID", "1");
						tempValues.put("accessToken", pAes.encrypt(accessToken.trim()));
						tempValues.put("createDate", System.currentTimeMillis());

						if (database.replace("AccessTokenTank", null, tempValues) > -1) {
							result = true;
						}

						tempValues.clear();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * token 삭제 (userId)
	 * 
	 * @param userId
	 * @param isLocalAutoLogin
	 * @return
	 */
	public synchronized boolean deleteToken(String userId, boolean isLocalAutoLogin) {
		int affectRowCount = 0;
		// userId is encrypted as given, without the trim that saveTokenEntry applies, so callers
		// must pass an already trimmed id for it to match.
		String tableName = isLocalAutoLogin ? "LocalTokenTank" : "TokenTank";
		AesCrypto pAes = this.createDeviceCipher();

		if (pAes == null) {
			return false;
		}

		synchronized (dbLock) {
			try {
				openDatabase();

				try {
					String uid = pAes.encrypt(userId);
					affectRowCount = database.delete(tableName, "userID=?", new String[] { uid });
				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * package 이름 목록을 읽어 온다.
	 * 
	 * @return
	 */
	public synchronized String[] getPackageNames() {
		// Returns null, not an empty array, when the table is empty, the cipher is null or the
		// query fails.
		String[] pNames = null;

		synchronized (dbLock) {
			try {
				openDatabase();
				AesCrypto pAes = this.createDeviceCipher();

				if (pAes != null) {
					Cursor cursor = database.query("Packages", new String[] { "name" }, null, null, null, null, null);
					if (cursor.moveToFirst()) {
						// The array is sized to the row count before decrypting. Rows that fail to
						// decrypt leave null slots at the end: with three rows and one failure,
						// the result is {a, b, null}.
						pNames = new String[cursor.getCount()];
						int i = 0;
						do {
							String encryptedPackageName = null;

							try {
								encryptedPackageName = cursor.getString(cursor.getColumnIndex("name"));
								String package_name = pAes.decrypt(encryptedPackageName);

								if (package_name != null) {
									pNames[i] = package_name;
									i++;
								}

							} catch (Exception e) {
								SsoLog.error("encryptedPackageName=" + encryptedPackageName + ":" + e.getMessage());
							}
						} while (cursor.moveToNext());
					}

					cursor.close();
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return pNames;
	}

	/**
	 * get requestToken or accessToken (single token)
	 * 
	 * @return
	 */
	public synchronized String getFirstAccessToken() {
		String result = null;
		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();

				if (pAes != null) {
					try {
						// No ordering and no CREATE TABLE here. With at most one row, the limit
						// returns the saved token; if the table does not exist, the query throws
						// and null is returned.
						Cursor cursor = database.query("AccessTokenTank", new String[] { "accessToken" }, null, null, null, null, null, "1");
						if (cursor.moveToFirst()) {
							result = pAes.decrypt(cursor.getString(cursor.getColumnIndex("accessToken")));

						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * get token value
	 * 
	 * @param loginId
	 * @return
	 */
	public synchronized String getTokenValue(String loginId) {
		String token = null;

		AesCrypto pAes = this.createDeviceCipher();
		synchronized (dbLock) {
			try {
				openDatabase();

				if (pAes != null) {
					try {
						// Reads only TokenTank, never LocalTokenTank, and returns the decrypted
						// token string or null.
						String encryptedID = pAes.encrypt(loginId.trim());
						Cursor cursor = database.query("TokenTank", new String[] { "token" }, "userID=?", new String[] { encryptedID }, null, null,
								null);
						if (cursor.moveToFirst()) {
							token = pAes.decrypt(cursor.getString(cursor.getColumnIndex("token")));
						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return token;
	}

	/**
	 * get AccessTokenSet
	 */
	public synchronized AccessTokenSet getAccessTokenSet() {
		AccessTokenSet ats = null;

		AesCrypto pAes = this.createDeviceCipher();
		synchronized (dbLock) {
			try {
				openDatabase();

				String query = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
				// Created if missing for the same reason as in saveAccessToken, so the query below
				// works on an upgraded database.
				database.execSQL(query);

				if (pAes != null) {
					try {
						// No ordering is needed because saveAccessToken keeps at most one row.
						Cursor cursor = database.query("AccessTokenTank", new String[] { "accessToken", "userID", "createDate" }, null, null, null,
								null, null, "1");
						if (cursor.moveToFirst()) {
							ats = new AccessTokenSet();
							String accessToken = pAes.decrypt(cursor.getString(cursor.getColumnIndex("accessToken")));
							String loginId = pAes.decrypt(cursor.getString(cursor.getColumnIndex("userID")));
							// createDate is the millisecond timestamp saved by saveAccessToken,
							// returned as a string.
							String createDate = cursor.getString(cursor.getColumnIndex("createDate"));
							ats.setAccessToken(accessToken);
							ats.setLoginId(loginId);
							ats.setCreateDate(createDate);

						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}
				closeDatabase();
			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return ats;
	}

	/**
	 * delete access token (adid)
	 * 
	 * @param adId
	 * @return
	 */
	public synchronized boolean deleteAccessToken(String adId) {
		int affectRowCount = 0;
		AesCrypto pAes = this.createDeviceCipher();

		if (pAes == null) {
			return false;
		}

		synchronized (dbLock) {
			try {
				openDatabase();

				try {
					String uid = pAes.encrypt(adId);
					affectRowCount = database.delete("AccessTokenTank", "userID=?", new String[] { uid });
				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * get accessToken list (Always single token)
	 * 
	 * @return
	 */
	public synchronized String getAccessTokenSummary() {

		// Builds a comma-separated list, but with the limit of 1 it holds at most one token.
		StringBuilder result = new StringBuilder();

		AesCrypto pAes = this.createDeviceCipher();
		synchronized (dbLock) {
			try {
				openDatabase();

				String query = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";

				database.execSQL(query);

				if (pAes != null) {
					try {
						Cursor cursor = database.query("AccessTokenTank", new String[] { "accessToken", "userID", "createDate" }, null, null, null,
								null, null, "1");
						if (cursor.moveToFirst()) {
							result.append(pAes.decrypt(cursor.getString(cursor.getColumnIndex("accessToken"))));
							result.append(",");
						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (TextUtils.isEmpty(result)) {
			return "";
		} else {
			// Removes the trailing comma, so "abc," becomes "abc".
			return result.substring(0, result.length() - 1);
		}

	}

	/**
	 * get unified device Id
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public synchronized String getUnifiedDeviceId() {
		String result = null;
		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();

				// 클라이언트에서는 최신값을 읽어서 사용하는 구조로 일단 한개 레코드를 생성하고 replace 한다.
				String query = "CREATE TABLE IF NOT EXISTS UnifiedDeviceTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, unifiedDeviceId VARCHAR(50) NOT NULL, createDate INTEGER);";
				// Created on first use, because onCreate does not create UnifiedDeviceTank.
				database.execSQL(query);

				if (pAes != null) {
					try {
						// Newest by createDate; with the fixed _ID used in saveUnifiedDeviceId,
						// there is at most one row.
						Cursor cursor = database.query("UnifiedDeviceTank", new String[] { "unifiedDeviceId" }, null, null, null, null,
								"createDate DESC", "1");
						if (cursor.moveToFirst()) {
							result = pAes.decrypt(cursor.getString(cursor.getColumnIndex("unifiedDeviceId")));
						}

						cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * unified device Id 삭제
	 * 
	 * @return
	 */
	public synchronized boolean clearUnifiedDeviceId() {
		int affectRowCount = 0;

		synchronized (dbLock) {
			try {
				openDatabase();

				try {

					String query = "CREATE TABLE IF NOT EXISTS UnifiedDeviceTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, unifiedDeviceId VARCHAR(50) NOT NULL, createDate INTEGER);";
					// Creating the table first keeps the delete from failing on a database that
					// never had it; in that case the result is false.
					database.execSQL(query);

					affectRowCount = database.delete("UnifiedDeviceTank", null, null);

				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 모든 토큰 리스트를 문자열로 출력
	 *
	 * @return
	 */
	public synchronized String getTokensSerialized() {
		// Each row becomes
		// "userId:sessionId:token:realYn:createDate:ssoMdnId:emailVerifiedYn:mdnVerifiedYn|",
		// newest first. That is the eight-part entry form saveTokens parses once the string is
		// split on "|". Rows that fail to decrypt are left out.
		StringBuilder result = new StringBuilder();

		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					Cursor cursor = database.query("TokenTank", new String[] { "userID", "sessionID", "token", "realYn", "encryptedType",
							"createDate", "ssoMdnId", "emailVerifiedYn", "mdnVerifiedYn" }, null, null, null, null, "createDate DESC");
					if (cursor.moveToFirst()) {
						do {
							try {
								result.append(pAes.decrypt(cursor.getString(cursor.getColumnIndex("userID")))
										+ ":" + pAes.decrypt(cursor.getString(cursor.getColumnIndex("sessionID")))
										+ ":" + pAes.decrypt(cursor.getString(cursor.getColumnIndex("token")))
										+ ":" + cursor.getString(cursor.getColumnIndex("realYn"))
										+ ":" + cursor.getString(cursor.getColumnIndex("createDate"))
										+ ":" + pAes.decrypt(cursor.getString(cursor.getColumnIndex("ssoMdnId")))
										+ ":" + cursor.getString(cursor.getColumnIndex("emailVerifiedYn"))
										+ ":" + cursor.getString(cursor.getColumnIndex("mdnVerifiedYn")));

								result.append("|");
							} catch (Exception e) {
								SsoLog.error(e.getMessage());
							}
						} while (cursor.moveToNext());
					}

					cursor.close();
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return result.toString();
	}

	/**
	 * 로컬 자동로그인 토큰을 제외한 전체 토큰 목록을 반환한다.
	 *
	 * @return list
	 */
	public synchronized ArrayList<SSOToken> getTokenList() {
		// Returns an empty list, never null, when nothing can be read.
		ArrayList<SSOToken> list = new ArrayList<SSOToken>();
		SSOToken token = null;

		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					try {
					Cursor cursor = database.query("TokenTank", new String[] { "userID", "sessionID", "token", "realYn", "createDate", "ssoMdnId",
							"mdnVerifiedYn", "emailVerifiedYn" }, null, null, null, null, "createDate DESC");
					if (cursor.moveToFirst()) {
						do {
							try {
								token = new SSOToken();

								token.setLoginID(pAes.decrypt(cursor.getString(cursor.getColumnIndex("userID"))));
								token.setSessionID(pAes.decrypt(cursor.getString(cursor.getColumnIndex("sessionID"))));
								token.setSSOToken(pAes.decrypt(cursor.getString(cursor.getColumnIndex("token"))));
								token.setRealYN(cursor.getString(cursor.getColumnIndex("realYn")));
								// Rows from TokenTank are marked "N" so callers can tell them from
								// getLocalTokenList's "Y" rows.
								token.setLocalAutoLoginYn("N");
								token.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
								token.setSsoMdnId(pAes.decrypt(cursor.getString(cursor.getColumnIndex("ssoMdnId"))));
								token.setMdnVerifiedYn(cursor.getString(cursor.getColumnIndex("mdnVerifiedYn")));
								token.setEmailVerifiedYn(cursor.getString(cursor.getColumnIndex("emailVerifiedYn")));

								list.add(token);
							} catch (Exception e) {
								SsoLog.error(e.getMessage());
							}
						} while (cursor.moveToNext());
					}

					cursor.close();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return list;
	}

	/**
	 * 로컬 자동로그인 토큰 목록을 반환 한다.
	 *
	 * @return list
	 */
	public synchronized ArrayList<SSOToken> getLocalTokenList() {
		// Reads LocalTokenTank without its mdn columns, so those fields stay unset on the returned
		// tokens.
		ArrayList<SSOToken> list = new ArrayList<SSOToken>();
		SSOToken token = null;

		AesCrypto pAes = this.createDeviceCipher();

		synchronized (dbLock) {
			try {
				openDatabase();
				if (pAes != null) {
					Cursor cursor = database.query("LocalTokenTank", new String[] { "userID", "sessionID", "token", "realYn", "createDate" }, null,
							null, null, null, "createDate DESC");
					if (cursor.moveToFirst()) {
						do {
							try {
								token = new SSOToken();

								token.setLoginID(pAes.decrypt(cursor.getString(cursor.getColumnIndex("userID"))));
								token.setSessionID(pAes.decrypt(cursor.getString(cursor.getColumnIndex("sessionID"))));
								token.setSSOToken(pAes.decrypt(cursor.getString(cursor.getColumnIndex("token"))));
								token.setRealYN(cursor.getString(cursor.getColumnIndex("realYn")));
								token.setLocalAutoLoginYn("Y");
								token.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));

								list.add(token);
							} catch (Exception e) {
								SsoLog.error(e.getMessage());
							}
						} while (cursor.moveToNext());
					}

					cursor.close();
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		return list;
	}

	/**
	 * token DB 레코드 개수 반환
	 *
	 * @return int
	 */
	public synchronized int getTokenCount() {
		int result = 0;

		synchronized (dbLock) {
			try {
				openDatabase();
				// COUNT(*) returns a single row whose only column is the count, read at index 0.
				Cursor cursor = database.query("TokenTank", new String[] { "COUNT(*)" }, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}

				cursor.close();
				closeDatabase();
			} catch (Exception ex) {
				SsoLog.error(ex.getMessage());
			}
		}

		return result;
	}

	/**
	 * AccessToken 삭제
	 * 
	 * @return
	 */
	public synchronized boolean clearAccessTokens() {
		// Creates AccessTokenTank if missing, then deletes all its rows; the result is true only
		// when a row was removed.
		int affectRowCount = 0;

		synchronized (dbLock) {
			try {
				openDatabase();

				try {
					String query = "CREATE TABLE IF NOT EXISTS AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";

					database.execSQL(query);

					affectRowCount = database.delete("AccessTokenTank", null, null);

				} catch (Exception e) {
					SsoLog.error(e.getMessage());
				}

				closeDatabase();

			} catch (Exception e) {
				SsoLog.error(e.getMessage());
			}
		}

		if (affectRowCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates or upgrades the schema when openDatabase calls getWritableDatabase, and uses the
	 * enclosing instance's context for SharedPrefStorage.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			SsoLog.debug("_SSO_MIG_, DB Create");

			// Creates four tables. UnifiedDeviceTank is created on first use by the methods that
			// need it.
			String query = "CREATE TABLE TokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));";
			db.execSQL(query);

			query = "CREATE TABLE LocalTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));";
			db.execSQL(query);

			query = "CREATE TABLE Packages (_ID INTEGER PRIMARY KEY AUTOINCREMENT, version VARCHAR(20), encryptedType INTEGER DEFAULT 0, name VARCHAR(100) NOT NULL UNIQUE);";
			db.execSQL(query);

			query = "CREATE TABLE AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );";
			db.execSQL(query);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int mewVersion) {
			SsoLog.debug("_SSO_MIG_, DB Upgrade, old=" + oldVersion + ", new=" + mewVersion);

			// Only this old version sets PREF_IS_DB_UPGRADE to "true", which makes the next
			// checkUpgradeDB2 run the migration.
			if (oldVersion == 20150912) {

				try {
					String query;

					boolean result1 = false;
					boolean result2 = false;

					// Calling endTransaction without setTransactionSuccessful rolls back
					// everything since beginTransaction, so the column additions are kept only
					// when both groups below succeed.
					db.beginTransaction();
					try {
						query = "ALTER TABLE TokenTank ADD COLUMN encryptedType INTEGER DEFAULT 0;";
						db.execSQL(query);
						query = "ALTER TABLE TokenTank ADD COLUMN ssoMdnId VARCHAR(20); ";
						db.execSQL(query);
						query = "ALTER TABLE TokenTank ADD COLUMN mdnVerifiedYn VARCHAR(1); ";
						db.execSQL(query);
						query = "ALTER TABLE TokenTank ADD COLUMN emailVerifiedYn VARCHAR(1); ";
						db.execSQL(query);
						// Set only after all four ALTER statements run; if one throws, the ones
						// after it are skipped.
						result1 = true;
					} catch (Exception ex) {
						SsoLog.warn(ex.getMessage());
					}

					try {
						query = "ALTER TABLE Packages ADD COLUMN encryptedType INTEGER DEFAULT 0;";
						db.execSQL(query);
						result2 = true;
					} catch (Exception ex) {
						SsoLog.warn(ex.getMessage());
					}

					// A failure here is only logged and does not block the commit below.
					try {
						query = "CREATE TABLE LocalTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));";
						db.execSQL(query);
					} catch (Exception ex) {
						SsoLog.warn(ex.getMessage());
					}

					if (result1 && result2) {
						db.setTransactionSuccessful();

						SharedPrefStorage spm = new SharedPrefStorage(context);
						spm.savePlain("PREF_IS_DB_UPGRADE", "true");

						SsoLog.debug("_SSO_MIG_, upgradeDB");
					}
					db.endTransaction();

					SsoLog.debug("_SSO_MIG_, ALTER Table OK");

				} catch (Exception e) {
					SsoLog.warn(e.getMessage());
					SsoLog.debug("_SSO_MIG_, " + e.getMessage());
				}

			}

			// Runs on every upgrade, whatever the old version; any old version other than the two
			// handled here gets only this preference.
			try {
				SharedPrefStorage spm = new SharedPrefStorage(context);
				spm.savePlain("PREF_IS_FIRST_TIME_V4", "true");
			} catch (Exception e) {
				SsoLog.warn(e.getMessage());
			}


			// DB VERSION 20160130 에서의 업그레이드
			if(oldVersion == 20160130){
				try {
					String query;

					boolean result1 = false;
					boolean result2 = false;

					// Adds the mdn columns to both token tables in one transaction and sets
					// PREF_IS_DB_UPGRADE to "false", so no migration follows this path.
					db.beginTransaction();
					try {
						query = "ALTER TABLE TokenTank ADD COLUMN ssoMdnId VARCHAR(20); ";
						db.execSQL(query);
						query = "ALTER TABLE TokenTank ADD COLUMN mdnVerifiedYn VARCHAR(1); ";
						db.execSQL(query);
						query = "ALTER TABLE TokenTank ADD COLUMN emailVerifiedYn VARCHAR(1); ";
						db.execSQL(query);

						result1 = true;
					} catch (Exception ex) {
						SsoLog.warn(ex.getMessage());
					}

					try {
						query = "ALTER TABLE LocalTokenTank ADD COLUMN ssoMdnId VARCHAR(20); ";
						db.execSQL(query);
						query = "ALTER TABLE LocalTokenTank ADD COLUMN mdnVerifiedYn VARCHAR(1); ";
						db.execSQL(query);
						query = "ALTER TABLE LocalTokenTank ADD COLUMN emailVerifiedYn VARCHAR(1); ";
						db.execSQL(query);

						result2 = true;
					} catch (Exception ex) {
						SsoLog.warn(ex.getMessage());
					}

					if (result1 && result2) {
						db.setTransactionSuccessful();

						SharedPrefStorage spm = new SharedPrefStorage(context);
						spm.savePlain("PREF_IS_DB_UPGRADE", "false");

						SsoLog.debug("_SSO_MIG_2, upgradeDB");
					}
					db.endTransaction();

					SsoLog.debug("_SSO_MIG_2, ALTER Table OK");

				} catch (Exception e) {
					SsoLog.warn(e.getMessage());
					SsoLog.debug("_SSO_MIG_2, " + e.getMessage());
				}
			}
		}
	}
}
