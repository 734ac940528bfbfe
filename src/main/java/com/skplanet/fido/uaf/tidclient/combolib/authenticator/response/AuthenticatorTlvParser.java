/*
 * Turns FIDO UAF authenticator messages, encoded as little-endian TLV bytes, into command and
 * response objects. parseCommand and parseResponse run the bytes through one shared TlvParser and
 * take the first entry as the message tag. They then pass the same ListIterator to a reader for
 * that kind of message, which walks the remaining entries, fills fields and ORs one bit per
 * recognized tag into a mask. A reader throws AuthenticatorException when required bits are
 * missing, though the response readers, except the open-settings one, skip that check once a
 * non-OK status code has been read. Register and sign responses re-parse their embedded assertion
 * bytes and keep the raw key registration or signed data TLV beside the parsed fields. Some
 * sub-readers consume entries to the end of the iterator, and others step back one entry so that
 * their caller sees the tag that stopped them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.response;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthCmdTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthenticationAlgorithm;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.PubKeyRepresentationFormat;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.ByteUtils;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.TlvParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.TlvParser.TlvEntry;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.TlvParser.TlvHeader;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AuthAssertion;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.UsernameAndKeyHandle;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.CommandResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.DeregisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.GetInfoResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.OpenSettingsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.RegisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.RegAssertion;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.SignResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.BaseCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.DeregisterCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.GetInfoCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.OpenSettingsCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.RegisterCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.SignCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorMetaData;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.PngImageHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import lombok.SneakyThrows;

/**
 * Parser for FIDO UAF V1 authenticator TLV commands and responses
 */

public class AuthenticatorTlvParser {
	
	/**
	 * Built once in the constructor and reused by every parse call. Each call turns one whole byte
	 * array into a list of entries, which the readers below walk through a single shared
	 * ListIterator.
	 */
	private TlvParser tlvReader;
	/**
	 * Used both to build the TlvParser and to order the ByteBuffer reads of assertion info and
	 * counters. Multi-byte numbers in both places are therefore read low byte first.
	 */
	private static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

	
	public AuthenticatorTlvParser() {
		tlvReader = new TlvParser(byteOrder); // little endian
	}

	
	/**
	 * Reads the body of a register command. Each recognized tag sets one field and ORs one bit
	 * into tlvCheck, and a repeated tag overwrites the earlier value. An unrecognized tag throws,
	 * except for the final challenge, which is a UAFProtocolTag rather than an AuthCmdTag and is
	 * therefore caught in the default branch. SneakyThrows lets checked exceptions, such as the
	 * one new String(..., "UTF-8") declares, pass without a throws clause.
	 */
	@SneakyThrows
	private RegisterCommand readRegisterCommand(ListIterator<TlvEntry> itr)
	{
		RegisterCommand cmd = new RegisterCommand();
		
		int tlvCheck = 0;
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck =  entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum) {
				case TAG_APPID :
					cmd.setAppID(new String(entry.getValue(), "UTF-8"));
					// The command readers use the same bit for the same field: 0x800 for app ID,
					// 0x400 for authenticator index, 0x4000 for access token and 0x4 for final
					// challenge.
					tlvCheck = tlvCheck | 0x00000800;
					break;
				case TAG_AUTHENTICATOR_INDEX :
					cmd.setAuthenticatorIndex(ByteUtils.bufferFirstByteToShort(entry.getValue()));
					tlvCheck = tlvCheck | 0x00000400;
					break;
				case TAG_KEYHANDLE_ACCESS_TOKEN :
					cmd.setAccessToken(entry.getValue());
					tlvCheck = tlvCheck | 0x00004000;
					break;				
				case TAG_USERVERIFY_TOKEN :
					cmd.setUserVerifyToken(entry.getValue());
					tlvCheck = tlvCheck | 0x00020000;
					break;
				case TAG_USERNAME :
					cmd.setUsername(new String(entry.getValue(), "UTF-8"));
					tlvCheck = tlvCheck | 0x00001000;
					break;
				case TAG_ATTESTATION_TYPE :
					// little byte order 
					cmd.setAttestationType(ByteUtils.bytesToIntLE(entry.getValue()));
					tlvCheck = tlvCheck | 0x00002000;
					break;
				default :
					// AuthCmdTag has no case for this tag, so the raw tag is looked up again as a
					// UAFProtocolTag before the entry is rejected.
					if(UAFProtocolTag.toEnumType(tagCheck) == UAFProtocolTag.TAG_FINAL_CHALLENGE) {
						cmd.setFinalChallengeHash(entry.getValue());
						tlvCheck = tlvCheck | 0x00000004;
					} else {
						throw new AuthenticatorException("[Undefined] tag, invalid tag composition in TAG_UAFV1_REGISTER_CMD", 0);
					}
					break;
			}
		}
		
		// The mask 0x7404 requires access token (0x4000), attestation type (0x2000), username
		// (0x1000), authenticator index (0x400) and final challenge (0x4), while app ID (0x800)
		// and user verify token (0x20000) are optional. Example: a command with everything but the
		// username and app ID gives 0x6404, and 0x6404 & 0x7404 = 0x6404, which is not 0x7404, so
		// it throws.
		if((tlvCheck&0x00007404) != 0x00007404) {
			throw new AuthenticatorException("[Command] missing tag, invalid tag composition in TAG_UAFV1_REGISTER_CMD", 0);
		}

		return cmd;
	}
	
	
	
	/**
	 * Reads the fields of a TAG_UAFV1_SIGNED_DATA block into authAssertion.
	 */
	@SneakyThrows
	private void readAuthAssertionFields(ListIterator<TlvEntry> itr, AuthAssertion authAssertion)
	{
		// Reads until the iterator runs out, so every entry left after the signed-data tag passes
		// through here and parseAuthAssertion's loop ends when this returns. Unknown tags are
		// skipped without setting a bit.
		int tlvCheck = 0; 
		
		while ((itr.hasNext())){
			
			TlvEntry entry = itr.next();
			UAFProtocolTag tagEnum =  UAFProtocolTag.toEnumType(entry.getTag());
			
			switch(tagEnum) {				
			case TAG_AAID :
				authAssertion.setAaid(new String(entry.getValue()));
				tlvCheck = tlvCheck | 0x00000001;
				break;
				
			case TAG_ASSERTION_INFO :
				// The info value is read as a 2-byte authenticator version, a 1-byte
				// authentication mode and a 2-byte algorithm code, 5 bytes in all. Example: bytes
				// 01 00 01 02 00 give version 1, mode 1 and algorithm code 2.
				ByteBuffer bufAuth = ByteBuffer.wrap(entry.getValue());
				// ByteBuffer.wrap starts big-endian, so the order must be set before the reads.
				// Without it, the bytes 01 00 would read as 256 instead of 1.
				bufAuth.order(byteOrder);
				authAssertion.setAuthenticatorVersion(ByteUtils.unsignedShortToInt(bufAuth.getShort()));
				authAssertion.setAuthenticationMode(ByteUtils.byteToShortUnsigned(bufAuth.get()));
				authAssertion.setSignatureAlgAndEncoding(AuthenticationAlgorithm.toEnumType(ByteUtils.unsignedShortToInt(bufAuth.getShort())));
				
				tlvCheck = tlvCheck | 0x00000002;
				break;

			case TAG_FINAL_CHALLENGE :
				authAssertion.setFinalChallenge(entry.getValue());
				tlvCheck = tlvCheck | 0x00000004;
				break;
				
			case TAG_KEYID :
				authAssertion.setKeyId(entry.getValue());
				tlvCheck = tlvCheck | 0x00000008;
				break;
				
			case TAG_COUNTERS :
				ByteBuffer bufAuthCounts = ByteBuffer.wrap(entry.getValue());
				bufAuthCounts.order(byteOrder);
				// Only the first 4 bytes are read, as the sign counter. Any bytes after them are
				// left unread.
				authAssertion.setSignCounter(ByteUtils.unsignedIntToLong(bufAuthCounts.getInt()));
				
				tlvCheck = tlvCheck | 0x00000010;
				break;
				
			case TAG_AUTHENTICATOR_NONCE :
				authAssertion.setAuthenticatorNonce(entry.getValue());
				tlvCheck = tlvCheck | 0x00000040;
				break;
				
			case TAG_TRANSACTION_CONTENT_HASH :
				authAssertion.setTransactionContentHash(entry.getValue());
				tlvCheck = tlvCheck | 0x00000080;
				break;
				
			case TAG_SIGNATURE :
				authAssertion.setSignature(entry.getValue());
				tlvCheck = tlvCheck | 0x00000100;
				break;

			default :
				break;
			}
		}

		// 0x1df is the OR of all eight bits set above (0x1, 0x2, 0x4, 0x8, 0x10, 0x40, 0x80,
		// 0x100), so each of these tags, the transaction content hash included, must appear. A
		// repeated tag overwrites its field and leaves the mask unchanged, so repeats still pass.
		if(0x000001df != tlvCheck) 
			throw new AuthenticatorException("[AssertionTLVParser] missing auth assertion tag, invalid tag composition in TAG_UAFV1_SIGNED_DATA", 0);
	}
	
	
	
	/**
	 * Reads at most six entries of a TAG_UAFV1_KRD block into regAssertion.
	 */
	@SneakyThrows
	private void readRegAssertionFields(ListIterator<TlvEntry> itr, RegAssertion regAssertion)
	{
		// Unlike the signed-data reader, this one stops on a count rather than at the end of the
		// iterator. That leaves the attestation entries after the key registration data for
		// parseRegAssertion's loop.
		int tlvCheck = 0; 
		int counter = 0;	// entries read
		
		// Six is the number of tags the check below needs. Because all six bits are required, the
		// six entries read must be these six tags once each, in any order. A repeated or unknown
		// tag uses up a slot and leaves some bit unset, so the method throws.
		while ((itr.hasNext()) && (counter < 6)){
			
			TlvEntry entry = itr.next();
			UAFProtocolTag tagEnum =  UAFProtocolTag.toEnumType(entry.getTag());
			
			switch(tagEnum) {				
			case TAG_AAID :
				regAssertion.setAaid(new String(entry.getValue()));
				tlvCheck = tlvCheck | 0x00000001;
				break;
				
			case TAG_ASSERTION_INFO :
				// Same layout as the signed-data info plus a trailing 2-byte public key format, 7
				// bytes in all. Example: 01 00 01 02 00 03 00 gives version 1, mode 1, algorithm 2
				// and key format 3.
				ByteBuffer bufReg = ByteBuffer.wrap(entry.getValue());
				bufReg.order(byteOrder);
				regAssertion.setAuthenticatorVersion(ByteUtils.unsignedShortToInt(bufReg.getShort()));
				regAssertion.setAuthenticationMode(ByteUtils.byteToShortUnsigned(bufReg.get()));
				regAssertion.setSignatureAlgAndEncoding(AuthenticationAlgorithm.toEnumType(ByteUtils.unsignedShortToInt(bufReg.getShort())));
				regAssertion.setPublicKeyAlgAndEncoding(PubKeyRepresentationFormat.toEnumType(ByteUtils.unsignedShortToInt(bufReg.getShort())));

				tlvCheck = tlvCheck | 0x00000002;
				break;
				
			case TAG_FINAL_CHALLENGE :
				regAssertion.setFinalChallenge(entry.getValue());
				tlvCheck = tlvCheck | 0x00000004;
				break;
				
			case TAG_KEYID :
				regAssertion.setKeyId(entry.getValue());
				tlvCheck = tlvCheck | 0x00000008;
				break;
				
			case TAG_COUNTERS :
				ByteBuffer bufCounts = ByteBuffer.wrap(entry.getValue());
				bufCounts.order(byteOrder);
				// The counters value holds two 4-byte little-endian numbers, the sign counter and
				// then the registration counter, so 8 bytes are read.
				regAssertion.setSignCounter(ByteUtils.unsignedIntToLong(bufCounts.getInt()));
				regAssertion.setRegCounter(ByteUtils.unsignedIntToLong(bufCounts.getInt()));
				tlvCheck = tlvCheck | 0x00000010;
				break;
				
			case TAG_PUB_KEY :
				regAssertion.setPublicKey(entry.getValue());
				tlvCheck = tlvCheck | 0x00000020;
				break;

			default :
				break;
			}
			counter++;
		}

		// 0x3f is the OR of bits 0x1 through 0x20, one for each of the six tags above.
		if(0x0000003f != tlvCheck) 
			throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, invalid tag composition in TAG_UAFV1_KRD", 0);
	}
	
	
	
	/**
	 * Reads the body of a sign command. Unlike the register reader, an unrecognized tag is skipped
	 * rather than rejected. Key handle entries may repeat and are gathered into a list in the
	 * order they arrive.
	 */
	@SneakyThrows
	private SignCommand readSignCommand(ListIterator<TlvEntry> itr )
	{
		SignCommand cmd = new SignCommand();
		List<byte[]> keyhandleList = new ArrayList<byte[]>();
		
		int tlvCheck = 0;
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck =  entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);

			switch(tagEnum) {
			case TAG_APPID :
				cmd.setAppID(new String(entry.getValue(), "UTF-8"));
				tlvCheck = tlvCheck | 0x00000800;
				break;
			case TAG_AUTHENTICATOR_INDEX :
				cmd.setAuthenticatorIndex(ByteUtils.bufferFirstByteToShort(entry.getValue()));
				tlvCheck = tlvCheck | 0x00000400;
				break;
			case TAG_TRANSACTION_CONTENT :
				cmd.setTransactionContent(entry.getValue());
				tlvCheck = tlvCheck | 0x00008000;
				break;
			case TAG_KEYHANDLE_ACCESS_TOKEN :
				cmd.setAccessToken(entry.getValue());
				tlvCheck = tlvCheck | 0x00004000;
				break;
			case TAG_USERVERIFY_TOKEN :
				cmd.setUserVerifyToken(entry.getValue());
				tlvCheck = tlvCheck | 0x00020000;
				break;
			case TAG_KEYHANDLE :
				keyhandleList.add(entry.getValue());
				tlvCheck = tlvCheck | 0x00010000;
				break;
			default :
				// corner case TAG_FINAL_CHALLENGE
				if(UAFProtocolTag.toEnumType(tagCheck) == UAFProtocolTag.TAG_FINAL_CHALLENGE) {
					cmd.setFinalChallengeHash(entry.getValue());
					tlvCheck = tlvCheck | 0x00000004;
				} 
				// Since nothing follows the switch inside the loop, continue here has the same
				// effect as break: the next entry is read.
				continue;
			}
		}

		// The list is set only when at least one key handle arrived. A command without key handles
		// leaves SignCommand's key handle list as it was built.
		if (keyhandleList.size() > 0)
			cmd.setKeyHandleList(keyhandleList);

		// The mask 0x4c04 requires access token (0x4000), app ID (0x800), authenticator index
		// (0x400) and final challenge (0x4). Transaction content, user verify token and key
		// handles are optional.
		if((tlvCheck&0x00004c04) != 0x00004c04) {
			throw new AuthenticatorException("[Command] missing tag, invalid tag composition in TAG_UAFV1_SIGN_CMD", 0);
		}
		
		return cmd;
	}
	
	
	/**
	 * Reads the certificate and signature that follow a full basic attestation tag, in either
	 * order, until some other tag appears. Repeats overwrite the earlier value. Both bit 0x200 and
	 * bit 0x100 must end up set.
	 */
	@SneakyThrows
	private void readAttestationBasicFull(ListIterator<TlvEntry> itr, RegAssertion regAssertion)
	{
		int tlvCheck = 0;
		boolean done = false;
		
		while (itr.hasNext() && (done == false)) {
			TlvEntry entry = itr.next();
			UAFProtocolTag tagEnum = UAFProtocolTag.toEnumType(entry.getTag());
			
			switch(tagEnum) {
			case TAG_ATTESTATION_CERT : 
				regAssertion.setAttestationCert(entry.getValue());
				tlvCheck = tlvCheck | 0x00000200;
				break;
				
			case TAG_SIGNATURE :
				regAssertion.setSignature(entry.getValue());
				tlvCheck = tlvCheck | 0x00000100;
				break;

			default :
				itr.previous(); // step back so the caller reads this entry again
				done = true;
				break;
			}
		}
		
		// The check uses equality with 0x300, the only two bits this method can set, so it fails
		// if either the certificate or the signature is missing.
		if(0x00000300 != tlvCheck)
			throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, invalid tag composition in TAG_ATTESTATION_BASIC_FULL", 0);
	}

	
	/**
	 * Parses one registration assertion blob with its own fresh iterator. It expects a key
	 * registration data entry whose six fields follow it in the entry list, plus exactly one
	 * attestation section, either full basic or surrogate. Tags outside these cases are ignored.
	 */
	@SneakyThrows
	private RegAssertion parseRegAssertion(byte[] regAssertionDataObj)
	{
		// flags to determine existence
		boolean gotKey = false;
		boolean gotAttestation = false;
		// A second attestation tag is only recorded here, and the error is raised after the loop.
		// Because of that, a missing key section or missing attestation is reported ahead of the
		// duplicate.
		boolean duplicateTag = false;

		ListIterator<TlvEntry> itr = tlvReader.parse(4096, regAssertionDataObj).listIterator();
		
		RegAssertion regAssertion = new RegAssertion();
		
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			UAFProtocolTag tagEnum =  UAFProtocolTag.toEnumType(entry.getTag());
			
			switch(tagEnum) {
			case TAG_UAFV1_KRD :
				readRegAssertionFields(itr, regAssertion);
				gotKey = true;
				
				// keep the whole TAG_UAFV1_KRD TLV, its 4-byte header included
				TlvHeader tlvHeader = entry;
				// The stored block is the whole TLV, so 4 header bytes are added to the value
				// length.
				int lengthKRD = tlvHeader.getLength() + 4;
				byte[] TLVKRD = new byte[lengthKRD];
				// Copying starts 4 bytes before the value inside the original array. Example: a
				// value of 10 bytes at offset 4 copies bytes 0 through 13, 14 bytes in all, which
				// is the complete key registration data TLV.
				System.arraycopy(regAssertionDataObj, tlvHeader.getValueOffset() - 4, TLVKRD, 0, lengthKRD);
				regAssertion.setKeyRegistrationData(TLVKRD);

				break;
				
			case TAG_ATTESTATION_BASIC_FULL :
				if (gotAttestation == false) {
					// The attestation type is recorded before the entries are read, so it reflects
					// the tag seen even if the read that follows throws.
					regAssertion.setAttestationType(UAFProtocolTag.TAG_ATTESTATION_BASIC_FULL);
					this.readAttestationBasicFull(itr, regAssertion);
					gotAttestation = true;
				} else {
					duplicateTag = true;
				}
				break;
			case TAG_ATTESTATION_BASIC_SURROGATE :
				if (gotAttestation == false) {
					regAssertion.setAttestationType(UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE);
					this.readAttestationBasicSurrogate(itr, regAssertion);
					gotAttestation = true;
				} else {
					duplicateTag = true;
				}
				break;
			default :
				break;
			}
		} // end while
		
		// The checks run in order: missing key data, then missing attestation, then duplicate
		// attestation.
		if (gotKey == false)  
			throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, key data section", 0);
		
		if (gotAttestation == false) 
			throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, attestation section", 0);

		if (duplicateTag == true) 
			throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, duplicated attestation section", 0);
		
		return regAssertion;
	}
	
	
	
	/**
	 * Reads the body of a deregister command. Unrecognized tags are skipped, and the key ID, a
	 * UAFProtocolTag, is caught in the default branch. The key ID is decoded into a UTF-8 string,
	 * whereas the assertion readers keep it as raw bytes.
	 */
	@SneakyThrows
	private DeregisterCommand readDeregisterCommand(ListIterator<TlvEntry> itr )
	{
		DeregisterCommand cmd = new DeregisterCommand();
		
		int tlvCheck = 0;
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck =  entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum) {
			case TAG_APPID :
				cmd.setAppID(new String(entry.getValue(), "UTF-8"));
				tlvCheck = tlvCheck | 0x00000800;
				break;
			case TAG_AUTHENTICATOR_INDEX :
				cmd.setAuthenticatorIndex(ByteUtils.bufferFirstByteToShort(entry.getValue()));
				tlvCheck = tlvCheck | 0x00000400;
				break;
			case TAG_KEYHANDLE_ACCESS_TOKEN :
				cmd.setAccessToken(entry.getValue());
				tlvCheck = tlvCheck | 0x00004000;
				break;
			default :
				// corner case TAG_KEYID
				if(UAFProtocolTag.toEnumType(tagCheck) == UAFProtocolTag.TAG_KEYID) { 
					cmd.setKeyID(new String(entry.getValue(), "UTF-8"));
					tlvCheck = tlvCheck | 0x00000008;
				} 
				break;
			}
		}

		// The mask 0x4408 requires access token (0x4000), authenticator index (0x400) and key ID
		// (0x8). App ID is optional.
		if((tlvCheck&0x00004408) != 0x00004408) {
			throw new AuthenticatorException("[Command] missing tag, invalid tag composition in TAG_UAFV1_DEREGISTER_CMD", 0);
		}

		return cmd;
	}
	
	
	/**
	 * A surrogate attestation has no certificate, so exactly one entry is read and it must be the
	 * signature. Nothing is stepped back, and parseRegAssertion's loop resumes with the entry
	 * after it.
	 */
	@SneakyThrows
	private void readAttestationBasicSurrogate(ListIterator<TlvEntry> itr, RegAssertion RegAssertion)
	{
		UAFProtocolTag tagEnum = UAFProtocolTag.TAG_SIGNATURE;
		
		if (itr.hasNext()) {
			TlvEntry entry = itr.next();
			// The raw tag number is compared with the enum's value, so no enum lookup is needed
			// for this single expected tag.
			if (entry.getTag() == tagEnum.getValue()) {
				RegAssertion.setSignature(entry.getValue());
			} else {
				throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, invalid tag composition in TAG_ATTESTATION_BASIC_SURROGATE", 0);
			}
		} else {
			throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, "+tagEnum.name(), 0);
		}
	}
	
	
	/**
	 * Parses one authentication assertion blob with its own fresh iterator. Only the signed data
	 * tag is acted on, and any entries before it are ignored.
	 */
	@SneakyThrows
	private AuthAssertion parseAuthAssertion(byte[] authAssertionDataObj) 
	{
		// flags to determine existence
		boolean gotSignedData = false;
		
		ListIterator<TlvEntry> itr = tlvReader.parse(4096, authAssertionDataObj).listIterator();

		AuthAssertion authAssertion = new AuthAssertion();

		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			UAFProtocolTag tagEnum =  UAFProtocolTag.toEnumType(entry.getTag());
			
			switch(tagEnum) {
			case TAG_UAFV1_SIGNED_DATA :
				// readAuthAssertionFields consumes every remaining entry, so this loop ends after
				// this case. A second signed-data tag would be read there as an ignored field.
				readAuthAssertionFields(itr, authAssertion);
				gotSignedData = true;
				
				// keep the whole TAG_UAFV1_SIGNED_DATA TLV, its 4-byte header included
				TlvHeader tlvHeader = entry;
				// As with the key registration data, 4 header bytes are added so that the stored
				// signed data is the complete TLV, header included.
				int lengthSIGNED_DATA = tlvHeader.getLength() + 4;	
				byte[] TLVSIGNED_DATA = new byte[lengthSIGNED_DATA];
				System.arraycopy(authAssertionDataObj, tlvHeader.getValueOffset() - 4, TLVSIGNED_DATA, 0, lengthSIGNED_DATA);
				authAssertion.setSignedData(TLVSIGNED_DATA);
				
				break;
				
			default :
				break;
			}
		}
	
		if (gotSignedData == false)  
			throw new AuthenticatorException("[AssertionTLVParser] missing auth assertion tag, signed data section", 0);

		return authAssertion;
	}
	
	

	
	/**
	 * Only the authenticator index is read from an open-settings command, and every other tag is
	 * skipped. A repeated index overwrites the earlier one.
	 */
	@SneakyThrows
	private OpenSettingsCommand readOpenSettingsCommand(ListIterator<TlvEntry> itr )
	{
		OpenSettingsCommand cmd = new OpenSettingsCommand();

		int tlvCheck = 0;
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			AuthCmdTag tagEnum =  AuthCmdTag.toEnumType(entry.getTag());
			switch(tagEnum) {
			case TAG_AUTHENTICATOR_INDEX : 
				cmd.setAuthenticatorIndex(ByteUtils.bufferFirstByteToShort(entry.getValue()));
				tlvCheck = tlvCheck | 0x00000400;
				break;
			default :
				break;
			}
		}

		if((tlvCheck&0x00000400) != 0x00000400) { 
			throw new AuthenticatorException("[Command] missing tag, invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD", 0);
		}
		
		return cmd;
	}


	/**
	 * Wraps raw characteristics bytes in a PngImageHeader. Each such entry of an authenticator
	 * info gets its own header object.
	 */
	private PngImageHeader toPngImageHeader(byte[] pngCharacteristics){
		return new PngImageHeader(pngCharacteristics);
	}
	
	
	
        /**
         * Response TLV Parser
         */

	@SneakyThrows
	private GetInfoResponse readGetInfoResponse(ListIterator<TlvEntry> itr)
	{
		// statusCode starts as OK, so a response with no status entry still gets the required-tag
		// check below.
		int statusCode = AuthenticatorStatus.OK.getCode();
		int tlvCheck = 0;
		
		GetInfoResponse resp = new GetInfoResponse();
		List<AuthenticatorTlvInfo> authenticatorInfoList = new ArrayList<AuthenticatorTlvInfo>();
		
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck = entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum ) {
			case TAG_AUTHENTICATOR_INFO : 
				// readAuthenticatorInfo reads until the iterator is exhausted or the next
				// TAG_AUTHENTICATOR_INFO, so the entries after each info tag are taken as part of
				// it. This loop sees the status code and API version only when they come before
				// the first one.
				authenticatorInfoList.add(readAuthenticatorInfo(itr));		
				// One info entry sets all of the bits 0x01082401 together. With status (0x800000)
				// and API version (0x40000) added, the mask reaches 0x018c2401. Example: status,
				// then version, then one info entry gives 0x00800000 | 0x00040000 | 0x01082401 =
				// 0x018c2401, which passes.
				tlvCheck = tlvCheck | 0x01082401;
				break;
			case TAG_STATUS_CODE :
				statusCode = ByteUtils.bytesToIntLE(entry.getValue());  
				resp.setStatusCode(statusCode);
				tlvCheck = tlvCheck | 0x00800000;
				break;
			case TAG_API_VERSION :
				resp.setApiVersion(ByteUtils.bufferFirstByteToShort(entry.getValue()));
				tlvCheck = tlvCheck | 0x00040000;
				break;
			default :
				throw new AuthenticatorException("[Undefined] tag, ("+tagCheck+")invalid tag composition in TAG_UAFV1_GETINFO_CMD_RESPONSE", 0);
			}
		}
		// The check is skipped when the status code read is not OK. A failing response carrying
		// only its status code therefore returns without error and with no authenticator infos
		// set.
		if((tlvCheck&0x018c2401) != 0x018c2401 && AuthenticatorStatus.OK.getCode() == statusCode) {
			throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_GETINFO_CMD_RESPONSE", 0);
		}
		
		// The info list is set only when at least one info entry was read.
		if (authenticatorInfoList.size() > 0)
			resp.setAuthenticatorInfos(authenticatorInfoList);

		return resp;
	}	

	
	/**
	 * Reads a register response. Every tag in the body must be an assertion, a key handle or a
	 * status code, and any other tag throws at once.
	 */
	@SneakyThrows
	private RegisterResponse readRegisterResponse(ListIterator<TlvEntry> itr)
	{
		int statusCode = AuthenticatorStatus.OK.getCode();
		int tlvCheck = 0;
		RegisterResponse resp = new RegisterResponse();

		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck = entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum) {
			case TAG_AUTHENTICATOR_ASSERTION : 
				// The assertion is parsed before its raw bytes are stored, so a malformed
				// assertion throws before either field is set on the response.
				resp.setRegAssertion(parseRegAssertion(entry.getValue()));
				resp.setAssertion(entry.getValue());
				tlvCheck = tlvCheck | 0x04000000;
				break;
			case TAG_KEYHANDLE :
				resp.setKeyHandle(entry.getValue());
				tlvCheck = tlvCheck | 0x00010000;
				break;
			case TAG_STATUS_CODE :
				statusCode = ByteUtils.bytesToIntLE(entry.getValue());
				resp.setStatusCode(statusCode);
				tlvCheck = tlvCheck | 0x00800000;
				break;
			default :
				throw new AuthenticatorException("[Undefined] tag, ("+tagCheck+")invalid tag composition in TAG_UAFV1_REGISTER_CMD_RESPONSE", 0);
			}
		}
		// The mask 0x04800000 requires the assertion (0x04000000) and the status code
		// (0x00800000), while the key handle is optional. It is enforced only while the status is
		// OK.
		if((tlvCheck&0x04800000) != 0x04800000 && AuthenticatorStatus.OK.getCode() == statusCode) {
			throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_REGISTER_CMD_RESPONSE", 0);
		}
		
		return resp;
	}
	
	
	@SneakyThrows
	private SignResponse readSignResponse(ListIterator<TlvEntry> itr)
	{
		int statusCode = AuthenticatorStatus.OK.getCode();
		int tlvCheck = 0;
		// Marks that the one allowed result, either an assertion or a username and key handle
		// list, has been seen. A second result of either kind throws.
		boolean signValueCheck = false;
		
		SignResponse resp = new SignResponse();
		
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck = entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum) {
			case TAG_AUTHENTICATOR_ASSERTION : 
				if (signValueCheck == true)
					throw new AuthenticatorException("[AlternativeSelection] tag, "+tagCheck+"invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
				
				resp.setAuthAssertion(parseAuthAssertion(entry.getValue()));
				resp.setAssertion(entry.getValue());
				tlvCheck = tlvCheck | 0x04000000;
				signValueCheck = true;
				break;
			case TAG_STATUS_CODE :
				statusCode = ByteUtils.bytesToIntLE(entry.getValue()); 
				resp.setStatusCode(statusCode);
				tlvCheck = tlvCheck | 0x00800000;
				break;
			case TAG_USERNAME_AND_KEYHANDLE :
				if (signValueCheck == true)
					throw new AuthenticatorException("[AlternativeSelection] tag, "+tagCheck+"invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
				
				// readUsernameAndKeyHandles reads to the end of the iterator, so a status code
				// placed after this tag would be taken as an invalid pair entry and throw. The
				// status code must come first.
				resp.setUsernameAndKeyHandles(readUsernameAndKeyHandles(itr));
				tlvCheck = tlvCheck | 0x02000000;
				signValueCheck = true;
				break;
			default :
				throw new AuthenticatorException("[Undefined] tag, ("+tagCheck+")invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
			}
		}
		// The check passes when the status arrives with either the username list (0x02800000) or
		// the assertion (0x04800000), or when the status is not OK. Example: a status OK plus an
		// assertion gives 0x04800000 and passes.
		if( (tlvCheck&0x02800000) != 0x02800000 &&        
			(tlvCheck&0x04800000) != 0x04800000 &&        
			AuthenticatorStatus.OK.getCode() == statusCode) 
		{
			throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
		}
		
		return resp;
	}
	
	
	/**
	 * Only status code entries are accepted in a deregister response. Any other tag throws.
	 */
	@SneakyThrows
	private DeregisterResponse readDeregisterResponse(ListIterator<TlvEntry> itr)
	{
		int statusCode = AuthenticatorStatus.OK.getCode();
		int tlvCheck = 0;
		
		DeregisterResponse resp = new DeregisterResponse();
		
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck = entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum) {
			case TAG_STATUS_CODE :
				statusCode = ByteUtils.bytesToIntLE(entry.getValue()); 
				resp.setStatusCode(statusCode);
				tlvCheck = tlvCheck | 0x00800000;
				break;
			default :
				throw new AuthenticatorException("[Undefined] tag, ("+tagCheck+")invalid tag composition in TAG_UAFV1_DEREGISTER_CMD_RESPONSE", 0);
			}
		}
		// With no status entry, the bit stays clear and statusCode keeps its OK start value, so an
		// empty body throws.
		if((tlvCheck&0x00800000) != 0x00800000 && AuthenticatorStatus.OK.getCode() == statusCode) {
			throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_DEREGISTER_CMD_RESPONSE", 0);
		}

		return resp;
	}
	

	/**
	 * The status code is required whatever its value. Unlike the other response readers, the value
	 * read does not decide whether the check runs.
	 */
	@SneakyThrows
	private OpenSettingsResponse readOpenSettingsResponse(ListIterator<TlvEntry> itr)
	{
		boolean tlvCheck = false;

		OpenSettingsResponse resp = new OpenSettingsResponse();

		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			int tagCheck = entry.getTag();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(tagCheck);
			switch(tagEnum) {
			case TAG_STATUS_CODE :
				resp.setStatusCode(ByteUtils.bytesToIntLE(entry.getValue()));
				tlvCheck = true;
				break;
			default :
				throw new AuthenticatorException("[Undefined] tag, ("+tagCheck+")invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE", 0);
			}
		}
		if(tlvCheck == false) {
			throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE", 0);
		}
		
		return resp;
	}
	
	
	

	/**
	 * Reads the fields of one authenticator info until the iterator ends or the next info tag
	 * appears. Characteristics, attestation types and extension IDs may repeat and are collected
	 * into lists. Other values overwrite on repeat.
	 */
	@SneakyThrows
	private AuthenticatorTlvInfo readAuthenticatorInfo(ListIterator<TlvEntry> itr)
	{

		AuthenticatorTlvInfo authenticatorInfo = new AuthenticatorTlvInfo();
		List<PngImageHeader> pngCharacteristicsList = new ArrayList<PngImageHeader>();
		List<String> supportedExtentionIdList = new ArrayList<String>();
		List<Integer> attestationList = new ArrayList<Integer>();
		
		boolean done = false;
		while (itr.hasNext() && (done == false)) {
			TlvEntry entry = itr.next();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(entry.getTag());
			// tags are told apart by their position in AuthCmdTag
			switch(tagEnum.ordinal()) {
			case 13:
				// The value is read as a little-endian int and then narrowed to short, so only its
				// low 16 bits are kept. Example: 0x00010001 becomes 1.
				authenticatorInfo.setAuthenticatorIndex((short)ByteUtils.bytesToIntLE(entry.getValue()));
				break;
			case 9:
				authenticatorInfo.setAuthenticatorMetaData(new AuthenticatorMetaData(entry.getValue()));
				break;
			case 10:
				authenticatorInfo.setAssertionScheme(new String(entry.getValue(), "UTF-8"));
				break;
			case 11:
				pngCharacteristicsList.add(toPngImageHeader(entry.getValue()));
				break;
			case 12:
				authenticatorInfo.setContentType(new String(entry.getValue(), "UTF-8"));
				break;
			case 7:
				attestationList.add(ByteUtils.bytesToIntLE(entry.getValue()));
				break;
			case 18:
				supportedExtentionIdList.add(new String(entry.getValue(), "UTF-8"));
				break;
			default : // TAG_AAID
				// The next info tag belongs to the caller, so the iterator is stepped back one
				// entry before stopping and readGetInfoResponse's loop reads that tag itself.
				if(tagEnum == AuthCmdTag.TAG_AUTHENTICATOR_INFO) {
					itr.previous(); // step back so the caller reads the next info entry
					done = true;
					break;
				}
				// Any other tag must be the AAID, compared by raw tag number. Anything else
				// throws.
				if(entry.getTag() != UAFProtocolTag.TAG_AAID.getValue())
					throw new AuthenticatorException("[Undefined] tag, ("+ entry.getTag() + ")invalid tag composition in TAG_AUTHENTICATOR_INFO", 0);
				
				authenticatorInfo.setAaid(new String(entry.getValue(), "UTF-8"));	
				break;
			}
		}
		
		// Each list is set only when it is non-empty, so a missing field keeps
		// AuthenticatorTlvInfo's own value.
		if(pngCharacteristicsList.size() > 0)
			authenticatorInfo.setPngCharacteristics(pngCharacteristicsList);
		if(attestationList.size() > 0)
			authenticatorInfo.setAttestationTypes(attestationList);
		if(supportedExtentionIdList.size() > 0)
			authenticatorInfo.setSupportedExtensionIDs(supportedExtentionIdList);

		return authenticatorInfo;
	}
	

	@SneakyThrows
	private List<UsernameAndKeyHandle> readUsernameAndKeyHandles(ListIterator<TlvEntry> itr)
	{
		// Consumes every remaining entry of the iterator, and any tag other than username or key
		// handle throws. Both values are stored as raw bytes.
		List<UsernameAndKeyHandle> usernameAndKeyHandles = new ArrayList<UsernameAndKeyHandle>();

		int count = 0;
		while (itr.hasNext()) {
			TlvEntry entry = itr.next();
			AuthCmdTag tagEnum = AuthCmdTag.toEnumType(entry.getTag());
			
			// Every second entry starts a new UsernameAndKeyHandle, so usernames and key handles are
			// paired by position, in either order within a pair. Example: four entries give two
			// results, and an odd count leaves the last result with one field set. Two usernames
			// in a row fill the same result, the second overwriting the first.
			if (count % 2 == 0 )
				usernameAndKeyHandles.add(new UsernameAndKeyHandle());
			
			switch(tagEnum) {
			case TAG_USERNAME:
				usernameAndKeyHandles.get(usernameAndKeyHandles.size()-1).setUsername(entry.getValue());				
				break;
			case TAG_KEYHANDLE:
				usernameAndKeyHandles.get(usernameAndKeyHandles.size()-1).setKeyHandle(entry.getValue());				
				break;
			default :
				throw new AuthenticatorException("[Undefined] tag, ("+ entry.getTag() + ")invalid tag composition in TAG_USERNAME_AND_KEYHANDLE", 0);
			}
			count++;
		}
		return usernameAndKeyHandles;
	}
	

	/**
	 * Command Parser
	 */
	@SneakyThrows
	public BaseCommand parseCommand(byte[] cmdObj) 
	{
		// The message is parsed in full up front. The first entry is its command tag, and the rest
		// are the fields handed to the matching reader.
		ListIterator<TlvEntry> itr = tlvReader.parse(4096, cmdObj).listIterator();
	
		TlvHeader tlvHeader = null;
		BaseCommand commObj = null;
				
		if (itr.hasNext()) {
			TlvEntry entry = itr.next();
			tlvHeader = entry;
			CommandTag.isCommandTag(tlvHeader.getTag());
		}
			
		// The command tag decides which reader receives the iterator, which is already positioned
		// just after that tag.
		CommandTag tag = CommandTag.toEnumType(tlvHeader.getTag());
		switch(tag)
		{
		case TAG_UAFV1_REGISTER_CMD : 
			commObj = readRegisterCommand(itr);
			break;
		case TAG_UAFV1_SIGN_CMD :
			commObj = readSignCommand(itr);
			break;
		case TAG_UAFV1_DEREGISTER_CMD: 		
			commObj = readDeregisterCommand(itr);
			break;		
		case TAG_UAFV1_OPEN_SETTINGS_CMD :
			commObj = readOpenSettingsCommand(itr);
			break;
		// A get-info command carries no fields, so any entries after its tag are left unread.
		case TAG_UAFV1_GETINFO_CMD : 
			commObj = new GetInfoCommand();
			break;
		// A tag that is not one of the five command tags is rejected here.
		default : 
			throw new AuthenticatorException("[Undefined] tag, invalid tag composition in AUTH CMD", 0);
		}
		
		return commObj;
	}
	
	
	@SneakyThrows
	public CommandResponse parseResponse(byte[] cmdRespObj) 
	{
		// Same flow as parseCommand, but the first entry is matched against the five response
		// tags.
		ListIterator<TlvEntry> itr = tlvReader.parse(4096, cmdRespObj).listIterator();
		CommandResponse commRespObj = null;
		
		TlvHeader tlvHeader = null;

		if (itr.hasNext()) {
			TlvEntry entry = itr.next();
			tlvHeader = entry;

			CommandTag.isCommandResponseTag(tlvHeader.getTag());
		}	
		
		// The chosen reader continues from the entry after the response tag and reads until it
		// throws or the iterator runs out.
		CommandTag tag = CommandTag.toEnumType(tlvHeader.getTag());
		switch(tag)
		{
		case TAG_UAFV1_GETINFO_CMD_RESPONSE:
			commRespObj = readGetInfoResponse(itr);
			break;
		case TAG_UAFV1_REGISTER_CMD_RESPONSE :
			commRespObj = readRegisterResponse(itr);
			break;
		case TAG_UAFV1_SIGN_CMD_RESPONSE: 		
			commRespObj = readSignResponse(itr);
			break;	
		case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
			commRespObj = readDeregisterResponse(itr);
			break;
		case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE :
			commRespObj = readOpenSettingsResponse(itr);
			break; 	
		// Any first tag other than these five response tags throws.
		default : 
			throw new AuthenticatorException("[Undefined] tag, invalid tag composition in AUTH CMD RESP", 0);				
		}
	
		return commRespObj;
	}
}
