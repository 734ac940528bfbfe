/*
 * Fixed properties of the authenticator (icon header, signing algorithm, its hash name, public key
 * format, attestation tags), plus lookups between authenticator index, AAID string and type name.
 * Index 0 goes with "CD01#07D2" and "FPT", and index 1 with "CD01#07D1" and "PIN". Unknown input
 * yields -1 from getIndexByAaid and an empty string from the other three lookups.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.PngImageHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Authenticator 정보
 */
public final class AuthenticatorConstants {

    /**
     * Authenticator 아이콘
     */
    public static final List<PngImageHeader> PNG_CHARACTERISTICS = new ArrayList<PngImageHeader>() {
        {
            // One header entry describing a 320 by 240 image with bit depth 16, colour type 2, and
            // compression, filter and interlace all 0.
            PngImageHeader info = new PngImageHeader();
            info.setWidth(320L);
            info.setHeight(240L);
            info.setBitDepth((short) 16);
            info.setColorType((short) 0x02);
            info.setCompression((short) 0x00);
            info.setFilter((short) 0x00);
            info.setInterlace((short) 0x00);
            add(info);
        }
    };

    /**
     * 인증 알고리즘
     */
    public static final CommonConstants.AuthenticationAlgorithm ALGORITHM = CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER;

    /**
     * 암호화에 사용되는 해쉬 알고리즘
     */
    public static final String HASH_ALGORITHM = CommonConstants.AuthenticationAlgorithm.getHashAlgorithm(ALGORITHM);

    /**
     * 공개키의 생성 포멧
     */
    public static final CommonConstants.PubKeyRepresentationFormat PUB_KEY_FORMAT = CommonConstants.PubKeyRepresentationFormat.UAF_ALG_KEY_ECC_X962_DER;

    /**
     * TLV 구조의 Authenticator 정보 파라미터
     */
    public static final List<Integer> ATTESTATION_TAGS = new ArrayList<Integer>() {
        {
            // The list holds a single attestation tag, the basic surrogate one.
            add(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue());
        }
    };

    /**
     * The match is exact and case-sensitive; null or any other string returns -1.
     */
    public static int getIndexByAaid(String aAaid) {
        int index = -1;
        if (TextUtils.equals(aAaid, "CD01#07D2")) {
            index = 0;
        } else if (TextUtils.equals(aAaid, "CD01#07D1")) {
            index = 1;
        }

        return index;
    }

    /**
     * Only 0 and 1 map to an AAID; any other index falls through the switch and returns "".
     */
    public static String getAaidByIndex(int anIndex) {
        String aaid = "";
        switch (anIndex) {
            case 0: {
                aaid = "CD01#07D2";
                break;
            }
            case 1: {
                aaid = "CD01#07D1";
                break;
            }
        }
        return aaid;
    }

    /**
     * Same index set as getAaidByIndex, so the two lookups agree on each index.
     */
    public static String getTypeByIndex(int anIndex) {
        String type = "";
        switch (anIndex) {
            case 0: {
                type = "FPT";
                break;
            }
            case 1: {
                type = "PIN";
                break;
            }
        }
        return type;
    }

    /**
     * Case is ignored: "pin" gives "CD01#07D1", and "fpt" or "Bio-FPT" gives "CD01#07D2". Null,
     * empty or unmatched types give "".
     */
    public static String getAaidByType(String aType) {
        String aaid = "";
        if (TextUtils.isEmpty(aType)) {
            return aaid;
        } else if (TextUtils.equals(aType.toUpperCase(), "PIN")) {
            aaid = "CD01#07D1";
        } else if (TextUtils.equals(aType.toUpperCase(), "FPT") || TextUtils.equals(aType.toLowerCase(), "bio-fpt")) {
            aaid = "CD01#07D2";
        }
        return aaid;
    }
}
