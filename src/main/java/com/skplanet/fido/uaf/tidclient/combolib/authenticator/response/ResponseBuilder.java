/*
 * Encodes UAF authenticator commands and responses as nested tag-length-value byte arrays through
 * one little-endian TlvBuilder held by the instance. Each builder method opens an outer
 * constructed tag, adds child entries in a fixed order, closes every tag it opened and then calls
 * build, so calls on one instance should run one at a time rather than interleave. Register and
 * sign responses drop the first four bytes of a supplied KRD or signed-data blob and wrap the rest
 * again under the same tag. Methods that encode strings as UTF-8 or write to a stream pass checked
 * exceptions through sneakyThrow, so they need no throws clause for them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.response;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.UsernameAndKeyHandle;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.ByteUtils;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.TlvBuilder;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.PngImageHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

public class ResponseBuilder {
	/**
	 * Shared by every builder method; multi-byte values go out in little-endian order, matching
	 * the LE helpers from ByteUtils used for status codes and types.
	 */
	private TlvBuilder writer = new TlvBuilder(ByteOrder.LITTLE_ENDIAN); 
	
	public ResponseBuilder() {}
	
	/**
	 * No children are added, so the command is only its tag with an empty body.
	 */
	public byte[] buildGetInfoCommand() {
		writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD.getValue());
		writer.endConstructed();
		
		return writer.build();
	}
	
	/**
	 * Delegates to buildStatusResponse, so the deregister response holds nothing but the status
	 * code.
	 */
	public byte[] buildDeregisterResponse(int statusCode) {
		return buildStatusResponse(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, statusCode);
	}
	
	/**
	 * Writes status code and API version first, then one authenticator-info block per list entry;
	 * an empty list yields a response with just those two entries.
	 */
	public byte[] buildGetInfoResponse(int statusCode, List<AuthenticatorTlvInfo> authenticatorInfoList) throws IOException {
		try {
			writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue());
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtils.intToBytesLE16(statusCode));
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_API_VERSION.getValue(), ByteUtils.shortToByte(CommonConstants.AUTHENTICATOR_API_VERSION));
			
			// Each entry gets its own constructed block, closed before the next starts, so entries
			// never nest inside each other.
			for(AuthenticatorTlvInfo info : authenticatorInfoList) {
				this.writer.beginConstructed(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INFO.getValue());
				this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtils.shortToByte(info.getAuthenticatorIndex()));
				this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_AAID.getValue(), info.getAaid().getBytes("UTF-8"));
				
				// The metadata object serializes itself; its bytes become one opaque value under
				// the metadata tag.
				this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_METADATA.getValue(), info.getAuthenticatorMetaData().serialize());
				
				// Display content type and PNG characteristics only for authenticators with a transaction confirmation display
				if(info.getAuthenticatorMetaData().getTransactionConfirmationDisplay() > 0) {
					this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_TC_DISPLAY_CONTENT_TYPE.getValue(), info.getContentType().getBytes("UTF-8"));
					if(info.getPngCharacteristics() != null) {
						// Each PNG header becomes a separate entry under the same repeated tag
						// rather than one combined value.
						for(PngImageHeader png : info.getPngCharacteristics()) {
							byte[] b = png.serialize();
							this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS.getValue(), b);
						}
					}
				}
				
				this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_ASSERTION_SCHEME.getValue(), info.getAssertionScheme().getBytes("UTF-8"));
				
				// One entry per attestation type, each encoded with the same LE helper as the
				// status code.
				for(int at : info.getAttestationTypes()) {
					this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), ByteUtils.intToBytesLE16(at));
				}
				
				// A null extension list writes no entries, the same as an empty one.
				if(info.getSupportedExtensionIDs() != null) {
					for(String exid : info.getSupportedExtensionIDs()) {
						this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_SUPPORTED_EXTENSION_ID.getValue(), exid.getBytes("UTF-8"));
					}
				}
				
				this.writer.endConstructed();
			}
			
			this.writer.endConstructed();
			
			return this.writer.build();
		} catch(Throwable e) {
			// The original throwable, including UnsupportedEncodingException from getBytes,
			// reaches the caller unchanged.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Answers a sign command either with the user's username and key-handle pairs or with a signed
	 * assertion, never both.
	 */
	public byte[] buildSignResponse(int statusCode, List<UsernameAndKeyHandle> userNameAndKeyHandleList, byte[] rawSignedData, byte[] signature) {
		writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.getValue());
		writer.addTlv(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtils.intToBytesLE16(statusCode));
		// A null or empty list takes the assertion branch, which then requires rawSignedData and
		// signature.
		if(userNameAndKeyHandleList != null && userNameAndKeyHandleList.size() > 0) {
			this.writer.beginConstructed(CommonConstants.AuthCmdTag.TAG_USERNAME_AND_KEYHANDLE.getValue());
			for(UsernameAndKeyHandle auth : userNameAndKeyHandleList) {
				this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_USERNAME.getValue(), auth.getUsername());
				this.writer.addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE.getValue(), auth.getKeyHandle());
			}
			this.writer.endConstructed();
		} else {
			// Skip the 4-byte tag/length header of the signed data
			int len   = rawSignedData.length - 4;
			// For a 100-byte blob len is 96 and bytes 4 through 99 are copied; a blob shorter than
			// four bytes makes len negative and the allocation throws NegativeArraySizeException.
			byte[] b  = new byte[len];
			System.arraycopy(rawSignedData, 4, b, 0, len);
			
			writer.beginConstructed(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue());
			{
				writer.beginConstructed(CommonConstants.UAFProtocolTag.TAG_UAFV1_AUTH_ASSERTION.getValue());
				{
					// addTlv writes a fresh tag and length here, so the stripped body ends up
					// under exactly one signed-data header.
					this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue(), b);
					this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_SIGNATURE.getValue(), signature);
				}
				writer.endConstructed();
			}
			writer.endConstructed();
		}
		this.writer.endConstructed();
		
		return this.writer.build();
	}
	
	/**
	 * Appends version, authentication mode and signature algorithm in that order, then the
	 * public-key format unless it is NONE, so callers must know which case was used to read the
	 * bytes back.
	 */
	public byte[] encodeAuthenticatorSpec(int version, short authenticationMode, CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding, CommonConstants.PubKeyRepresentationFormat publicKeyAlgAndEncoding) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // OutputStream.write(byte[]) declares IOException, which is why this block routes
            // through sneakyThrow.
            os.write(ByteUtils.intToBytesLE16(version));
            os.write(ByteUtils.shortToByte(authenticationMode));
            os.write(ByteUtils.intToBytesLE16(signatureAlgAndEncoding.getValue()));

            if(publicKeyAlgAndEncoding != CommonConstants.PubKeyRepresentationFormat.NONE) {            	
            	os.write(ByteUtils.intToBytesLE16(publicKeyAlgAndEncoding.getValue()));
            }
            
            return os.toByteArray();
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }
	
	/**
	 * Wraps the stripped KRD and an attestation block inside an assertion, then optionally appends
	 * the key handle inside the outer response tag.
	 */
	public byte[] buildRegisterResponse(
			int statusCode, byte[] rawKRD, byte[] signature, 
			List<byte[]> certificateList, byte[] certificateSignature, byte[] keyHandle) {
		// Skip the 4-byte tag/length header of the KRD
		int len   = rawKRD.length - 4;
		// As with signed data, a 70-byte KRD yields 66 bytes copied from offset 4.
		byte[] b  = new byte[len];
		System.arraycopy(rawKRD, 4, b, 0, len);
		
		writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE.getValue());
		{
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtils.intToBytesLE16(statusCode));
			writer.beginConstructed(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue());
			{
				writer.beginConstructed(CommonConstants.UAFProtocolTag.TAG_UAFV1_REG_ASSERTION.getValue());
				{
					writer.addTlv(CommonConstants.UAFProtocolTag.TAG_UAFV1_KRD.getValue(), b);
					
					// A non-empty certificate list selects full attestation signed with
					// certificateSignature; otherwise surrogate attestation uses signature
					// instead.
					if(certificateList != null && certificateList.size() > 0) {
						writer.beginConstructed(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_FULL.getValue());
						{
							writer.addTlv(CommonConstants.UAFProtocolTag.TAG_SIGNATURE.getValue(), certificateSignature);
							// Each certificate is its own entry, written in list order after the
							// signature.
							for(byte[] c : certificateList) {
								writer.addTlv(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_CERT.getValue(), c);
							}
						}
						writer.endConstructed();
					} else {
						writer.beginConstructed(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue());
						{
							writer.addTlv(CommonConstants.UAFProtocolTag.TAG_SIGNATURE.getValue(), signature);
						}
						writer.endConstructed();
					}
				}
				writer.endConstructed();
			}
			writer.endConstructed();
			
			// Placed after the assertion block closes, so the key handle is a direct child of the
			// response, not of the assertion.
			if(keyHandle != null && keyHandle.length > 0) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE.getValue(), keyHandle);
			}
		}
		writer.endConstructed();
		
		return writer.build();
	}

	/**
	 * Produces a response holding only the status code under whichever command tag the caller
	 * passes.
	 */
	public byte[] buildStatusResponse(CommonConstants.CommandTag commandTag, int statusCode) {
		return writer.beginConstructedUnchecked(commandTag.getValue())
			.addTlv(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtils.intToBytesLE16(statusCode))
			.endConstructed()
			.build();
	}
	
	/**
	 * Carries only the authenticator index inside the open-settings command tag.
	 */
	public byte[] buildOpenSettingsCommand(short authenticatorIndex) {
		return writer
			.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD.getValue())
				.addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtils.shortToByte(authenticatorIndex))
			.endConstructed()
			.build();
	}

	/**
	 * Child order is fixed: index, optional app ID, final challenge, username, attestation type,
	 * key-handle access token, optional user-verification token.
	 */
	public byte[] buildRegisterCommand(short authenticatorIndex, String appID,
			String username, int attestationType, byte[] kHAccessToken, 
			byte[] userVerificationToken, byte[] finalChallengeHash) {
		try {
			writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD.getValue());
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtils.shortToByte(authenticatorIndex));
			// A null app ID omits the entry; username has no such check and is always encoded.
			if(appID != null) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_APPID.getValue(), appID.getBytes("UTF-8"));
			}
			writer.addTlv(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallengeHash);
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_USERNAME.getValue(), username.getBytes("UTF-8"));
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), ByteUtils.intToBytesLE16(attestationType));
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), kHAccessToken);

			if(userVerificationToken != null) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_USERVERIFY_TOKEN.getValue(), userVerificationToken);
			}
			writer.endConstructed();
			
			return writer.build();
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Encodes index, optional app ID, key ID as UTF-8 text and the access token, in that order.
	 */
	public byte[] buildDeregisterCommand(short authenticatorIndex,
			String appID, String keyID, byte[] kHAccessToken) {
		try {
			writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD.getValue());
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtils.shortToByte(authenticatorIndex));
			if(appID != null) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_APPID.getValue(), appID.getBytes("UTF-8"));
			}
			writer.addTlv(CommonConstants.UAFProtocolTag.TAG_KEYID.getValue(), keyID.getBytes("UTF-8"));
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), kHAccessToken);
			writer.endConstructed();
			
			return writer.build();
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Every key handle in the list becomes a separate entry at the end; transaction content
	 * appears only when non-empty.
	 */
	public byte[] buildSignCommand(short authenticatorIndex, String appID,
			byte[] kHAccessToken, byte[] userVerificationToken, byte[] finalChallengeHash, 
			byte[] transactionContent, List<byte[]> keyHandles) {
		try {
			writer.beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD.getValue());
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtils.shortToByte(authenticatorIndex));
			if(appID != null) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_APPID.getValue(), appID.getBytes("UTF-8"));
			}
			writer.addTlv(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallengeHash);

			// Null and zero-length content are treated the same and leave the tag out entirely.
			if(transactionContent != null && transactionContent.length > 0) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_TRANSACTION_CONTENT.getValue(), transactionContent);
			}
			
			writer.addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), kHAccessToken);
			
			if(userVerificationToken != null) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_USERVERIFY_TOKEN.getValue(), userVerificationToken);
			}
			
			for(byte[] kh : keyHandles) {
				writer.addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE.getValue(), kh);
			}
			writer.endConstructed();
			
			return writer.build();
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Six children in fixed order under the KRD tag; buildRegisterResponse later drops the first
	 * four bytes of such a blob and re-wraps the rest.
	 */
	public byte[] buildKrd(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge,
			byte[] keyID, byte[] counters, byte[] pubKey) {
		return writer.beginConstructed(CommonConstants.UAFProtocolTag.TAG_UAFV1_KRD.getValue())
				.addTlv(CommonConstants.UAFProtocolTag.TAG_AAID.getValue(), aaid)
				.addTlv(CommonConstants.UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), assertionInfo)
				.addTlv(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge)
				.addTlv(CommonConstants.UAFProtocolTag.TAG_KEYID.getValue(), keyID)
				.addTlv(CommonConstants.UAFProtocolTag.TAG_COUNTERS.getValue(), counters)
				.addTlv(CommonConstants.UAFProtocolTag.TAG_PUB_KEY.getValue(), pubKey)
				.endConstructed()
				.build();
	}

	/**
	 * Seven children in fixed order under the signed-data tag; the hash slot is always present, so
	 * readers can rely on its position.
	 */
	public byte[] buildSignedData(byte[] aaid, byte[] assertionInfo,
			byte[] authenticatorNonce, byte[] finalChallenge, byte[] transactionContentHash,
			byte[] keyID, byte[] counters) {
		writer.beginConstructed(CommonConstants.UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue());
		{
			this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_AAID.getValue(), aaid);
			this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), assertionInfo);
			this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_AUTHENTICATOR_NONCE.getValue(), authenticatorNonce);
			this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge);
			// A null or empty hash is written as an empty entry for the tag.
			if(transactionContentHash != null && transactionContentHash.length > 0) {
				this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue(), transactionContentHash);
			} else {
				this.writer.addEmpty(CommonConstants.UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue());
			}
			this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_KEYID.getValue(), keyID);
			this.writer.addTlv(CommonConstants.UAFProtocolTag.TAG_COUNTERS.getValue(), counters);
		}
		writer.endConstructed();
		
		return writer.build();
	}

	// Rethrows any throwable unchanged without declaring checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic casts are erased, so no cast check runs here; callers infer T as
		// RuntimeException, letting checked exceptions escape without a throws clause.
		throw (T) thrown;
	}
}
