/*
 * Holds the shared constants for the UAF authenticator code: intent action and MIME type, the
 * Base64 flags, bit masks for authenticator traits, and integer tag codes. Each tag enum maps
 * numbers to constants through toEnumType, which fills a static HashMap the first time it is
 * called and returns NONE for a number with no constant. The masks are plain ints, meant to be
 * combined with bitwise OR and tested with AND.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator;

import android.util.Base64;

import java.util.HashMap;

public final class CommonConstants {
    public static final String FIDO_INTENT_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    public static final String FIDO_ASM_MIME_TYPE = "application/fido.uaf_asm+json";

    /**
     * URL-safe alphabet with no '=' padding and no line breaks, so 32 bytes encode to 43
     * characters.
     */
    public static final int BASE64_FLAG = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    public static final short AUTHENTICATOR_API_VERSION = 1;

    public final class TCDisplayContentType {
        public static final String TEXT_PLAIN = "text/plain";
        public static final String IMAGE_PNG  = "image/png";
    }

    /**
     * Bit flags: for example INTERNAL | READY gives 0x81, and (hint & NFC) != 0 tests a single
     * flag.
     */
    public final class AttachmentHintMask {
        public static final int INTERNAL   = 0x01;
        public static final int EXTERNAL   = 0x02;
        public static final int WIRED      = 0x04;
        public static final int WIRELESS   = 0x08;
        public static final int NFC        = 0x10;
        public static final int BLUETOOTH  = 0x20;
        public static final int NETWORK    = 0x40;
        public static final int READY      = 0x80;
    }

    public final class TransactionConfirmationDisplayMask {
        public static final int TRANSACTION_CONFIRMATION_DISPLAY_ANY                  = 0x01;
        public static final int TRANSACTION_CONFIRMATION_DISPLAY_PRIVILEGED_SOFTWARE  = 0x02;
        public static final int TRANSACTION_CONFIRMATION_DISPLAY_TEE                  = 0x04;
        public static final int TRANSACTION_CONFIRMATION_DISPLAY_HARDWARE             = 0x08;
        public static final int TRANSACTION_CONFIRMATION_DISPLAY_REMOTE               = 0x10;
    }

    public final class MatcherProtection {
        public static final int MATCHER_PROTECTION_SOFTWARE  = 0x1;
        public static final int MATCHER_PROTECTION_TEE       = 0x2;
        public static final int MATCHER_PROTECTION_ON_CHIP   = 0x4;
    }

    public final class KeyProtectionMask {
        public static final int KEY_PROTECTION_SOFTWARE        = 0x01;
        public static final int KEY_PROTECTION_HARDWARE        = 0x02;
        public static final int KEY_PROTECTION_TEE             = 0x04;
        public static final int KEY_PROTECTION_SECURE_ELEMENT  = 0x08;
        public static final int KEY_PROTECTION_REMOTE_HANDLE   = 0x10;
    }

    /**
     * These eleven flags take bits 0x001 to 0x400, so a full combination needs more than one byte.
     */
    public final class UserVerificationMask {
        public static final int USER_VERIFY_PRESENCE    = 0x001;
        public static final int USER_VERIFY_FINGERPRINT    = 0x002;
        public static final int USER_VERIFY_PASSCODE    = 0x004;
        public static final int USER_VERIFY_VOICEPRINT  = 0x008;
        public static final int USER_VERIFY_FACEPRINT   = 0x010;
        public static final int USER_VERIFY_LOCATION    = 0x020;
        public static final int USER_VERIFY_EYEPRINT    = 0x040;
        public static final int USER_VERIFY_PATTERN     = 0x080;
        public static final int USER_VERIFY_HANDPRINT   = 0x100;
        public static final int USER_VERIFY_NONE        = 0x200;
        public static final int USER_VERIFY_ALL         = 0x400;
    }

    public final class AuthenticatorTypeMask {
        public static final int SECOND_FACTOR                        =    0x01;
        public static final int ROAMING_AUTHENTICATOR                =    0x02;
        public static final int KEYHANDLES_STORED_INSIDE_AUTHENTICATOR =  0x04;
        public static final int HAS_BUILTIN_UI_ENROLL_VERIFICATION   =    0x08;
        public static final int HAS_BUILTIN_UI_SETTINGS              =    0x10;
        public static final int EXPECTS_TAG_APPID_IN_COMMANDS        =    0x20;
        public static final int HAS_AT_LEAST_ONE_USER                =    0x40;
    }

    /**
     * Plain result codes, not bit flags; exactly one value applies at a time.
     */
    public final class UserVerificationResult {
        public static final int VERIFY_SUCCESS        = 0;
        public static final int VERIFY_FAIL           = 1;
        public static final int VERIFY_HELP           = 2;
        public static final int VERIFY_ERROR          = 3;
        public static final int VERIFY_ERROR_LOCK_OUT = 4;
    }


    public static enum CommandTag {
        NONE(-1),

        /**
         * The range bounds are ordinary constants and are added to the lookup map too, so
         * toEnumType(0x3400) returns TAG_CMD_MIN, not NONE.
         */
        TAG_CMD_MIN(0x3400),
        TAG_CMD_MAX(0x34ff),
        TAG_CMD_RESPONSE_MIN(0x3600),
        TAG_CMD_RESPONSE_MAX(0x36ff),

        TAG_UAFV1_GETINFO_CMD(0x3401),
        TAG_UAFV1_GETINFO_CMD_RESPONSE(0x3601),
        TAG_UAFV1_REGISTER_CMD(0x3402),
        TAG_UAFV1_REGISTER_CMD_RESPONSE(0x3602),
        TAG_UAFV1_SIGN_CMD(0x3403),
        TAG_UAFV1_SIGN_CMD_RESPONSE(0x3603),
        TAG_UAFV1_DEREGISTER_CMD(0x3404),
        TAG_UAFV1_DEREGISTER_CMD_RESPONSE(0x3604),
        TAG_UAFV1_OPEN_SETTINGS_CMD(0x3406),
        TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE(0x3606);

        /**
         * Starts empty and is filled on the first toEnumType call, which also puts NONE under -1.
         */
        private static HashMap<Integer, CommandTag> valueMap = new HashMap<Integer, CommandTag>();
        private int value = -1;

        private CommandTag(int typeId) {
            this.value = typeId;
        }

        /**
         * For example toEnumType(0x3403) gives TAG_UAFV1_SIGN_CMD, while toEnumType(0x3405) gives
         * NONE because no constant has that value.
         */
        public static CommandTag toEnumType(int typeID) {
            if (valueMap.isEmpty()) {
                for (CommandTag type : CommandTag.values()) {
                    valueMap.put(type.getValue(), type);
                }
            }

            CommandTag type = valueMap.get(typeID);
            return (type == null) ? NONE : type;
        }

        /**
         * Tests a numeric range, 0x3401 to 0x3406 inclusive, not the constants, so 0x3405 counts
         * as a command tag even though toEnumType maps it to NONE.
         */
        public static boolean isCommandTag(int typeID) {
            return (typeID >= TAG_UAFV1_GETINFO_CMD.getValue() && typeID <= TAG_UAFV1_OPEN_SETTINGS_CMD
                    .getValue());
        }

        /**
         * Same range test for responses, 0x3601 to 0x3606 inclusive.
         */
        public static boolean isCommandResponseTag(int typeID) {
            return (typeID >= TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue() && typeID <= TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE
                    .getValue());
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum UAFProtocolTag {
        NONE(-1),
        /**
         * TAG_MIN is 0x2e00 and TAG_MAX is 0x3eff; the members lie in both the 0x2eXX and 0x3eXX
         * bands, which differ by bit 0x1000.
         */
        TAG_MIN(0x2e00),
        TAG_UAFV1_REG_ASSERTION(0x3e01),
        TAG_UAFV1_AUTH_ASSERTION(0x3e02),
        TAG_UAFV1_KRD(0x3e03),
        TAG_UAFV1_SIGNED_DATA(0x3e04),
        TAG_ATTESTATION_CERT(0x2e05),
        TAG_SIGNATURE(0x2e06),
        TAG_ATTESTATION_BASIC_FULL(0x3e07),
        TAG_ATTESTATION_BASIC_SURROGATE(0x3e08),
        TAG_KEYID(0x2e09),
        TAG_FINAL_CHALLENGE(0x2e0a),
        TAG_AAID(0x2e0b),
        TAG_PUB_KEY(0x2e0c),
        TAG_COUNTERS(0x2e0d),
        TAG_ASSERTION_INFO(0x2e0e),
        TAG_AUTHENTICATOR_NONCE(0x2e0f),
        TAG_TRANSACTION_CONTENT_HASH(0x2e10),
        TAG_EXTENSION_1(0x3e11),
        TAG_EXTENSION_2(0x3e12),
        TAG_EXTENSION_ID(0x2e13),
        TAG_EXTENSION_DATA(0x2e14),
        TAG_MAX(0x3eff);

        private static HashMap<Integer, UAFProtocolTag> valueMap = new HashMap<Integer, UAFProtocolTag>();
        private int value = -1;

        private UAFProtocolTag(int typeId) {
            this.value = typeId;
        }

        /**
         * The lookup also holds TAG_MIN and TAG_MAX, so their exact values map to those constants.
         */
        public static UAFProtocolTag toEnumType(int typeID) {
            if (valueMap.isEmpty()) {
                for (UAFProtocolTag type : UAFProtocolTag.values()) {
                    valueMap.put(type.getValue(), type);
                }
            }

            UAFProtocolTag type = valueMap.get(typeID);
            return (type == null) ? NONE : type;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum AuthCmdTag {
        NONE(-1),
        /**
         * Values fall in both 0x28XX and 0x38XX; toEnumType looks up the exact number and does no
         * range check.
         */
        TAG_KEYHANDLE(0x2801),
        TAG_USERNAME_AND_KEYHANDLE(0x3802),
        TAG_USERVERIFY_TOKEN(0x2803),
        TAG_APPID(0x2804),
        TAG_KEYHANDLE_ACCESS_TOKEN(0x2805),
        TAG_USERNAME(0x2806),
        TAG_ATTESTATION_TYPE(0x2807),
        TAG_STATUS_CODE(0x2808),
        TAG_AUTHENTICATOR_METADATA(0x2809),
        TAG_ASSERTION_SCHEME(0x280a),
        TAG_TC_DISPLAY_PNG_CHARACTERISTICS(0x280b),
        TAG_TC_DISPLAY_CONTENT_TYPE(0x280c),
        TAG_AUTHENTICATOR_INDEX(0x280d),
        TAG_API_VERSION(0x280e),
        TAG_AUTHENTICATOR_ASSERTION(0x280f),
        TAG_TRANSACTION_CONTENT(0x2810),
        TAG_AUTHENTICATOR_INFO(0x3811),
        TAG_SUPPORTED_EXTENSION_ID(0x2812);

        private static HashMap<Integer, AuthCmdTag> valueMap = new HashMap<Integer, AuthCmdTag>();
        private int value = -1;

        private AuthCmdTag(int typeId) {
            this.value = typeId;
        }

        public static AuthCmdTag toEnumType(int typeID) {
            if (valueMap.isEmpty()) {
                for (AuthCmdTag type : AuthCmdTag.values()) {
                    valueMap.put(type.getValue(), type);
                }
            }

            AuthCmdTag type = valueMap.get(typeID);
            return (type == null) ? NONE : type;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum PubKeyRepresentationFormat {
        NONE(-1),
        /**
         * Key formats use 0x100 to 0x103, apart from the signing algorithm numbers 0x01 to 0x06.
         */
        UAF_ALG_KEY_ECC_X962_RAW(0x100), UAF_ALG_KEY_ECC_X962_DER(0x101),
        UAF_ALG_KEY_RSA_2048_PSS_RAW(0x102), UAF_ALG_KEY_RSA_2048_PSS_DER(0x103);

        private static HashMap<Integer, PubKeyRepresentationFormat> valueMap = new HashMap<Integer, PubKeyRepresentationFormat>();
        private int value = -1;

        private PubKeyRepresentationFormat(int typeId) {
            this.value = typeId;
        }

        public static PubKeyRepresentationFormat toEnumType(int typeID) {
            if (valueMap.isEmpty()) {
                for (PubKeyRepresentationFormat type : PubKeyRepresentationFormat.values()) {
                    valueMap.put(type.getValue(), type);
                }
            }

            PubKeyRepresentationFormat type = valueMap.get(typeID);
            return (type == null) ? NONE : type;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum AuthenticationAlgorithm {
        NONE(-1),
        UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW(0x01), UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER(0x02),
        UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW(0x03), UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER(0x04),
        UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW(0x05), UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER(0x06);

        private static HashMap<Integer, AuthenticationAlgorithm> valueMap = new HashMap<Integer, AuthenticationAlgorithm>();
        private int value = -1;

        private AuthenticationAlgorithm(int typeId) {
            this.value = typeId;
        }

        /**
         * All six signing algorithms give "SHA-256"; NONE gives null, and a null argument throws
         * NullPointerException in the switch.
         */
        public static String getHashAlgorithm(AuthenticationAlgorithm alg) {
            switch (alg) {
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER:
            case UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER:
            case UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW:
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER:
            case UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW:
                return "SHA-256";

            default:
                return null;
            }
        }

        public static AuthenticationAlgorithm toEnumType(int typeID) {
            if (valueMap.isEmpty()) {
                for (AuthenticationAlgorithm type : AuthenticationAlgorithm.values()) {
                    valueMap.put(type.getValue(), type);
                }
            }

            AuthenticationAlgorithm type = valueMap.get(typeID);
            return (type == null) ? NONE : type;
        }

        public int getValue() {
            return this.value;
        }
    }
}
