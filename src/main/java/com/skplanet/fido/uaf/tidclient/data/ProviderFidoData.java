/*
 * Holds the authenticator key records a provider returned (userData) and a filtered list
 * (aliveUserData) of the records whose authenticator types are currently usable. setKeyInformation
 * appends a record and marks the result successful. updateAliveUser maps each type string through
 * AuthenticatorConstants to an authenticator index and rebuilds aliveUserData from the matching
 * records. getUserName and isCheckSync identify a user by comparing a caller-supplied value with
 * the SHA-256 Base64 digest of each record's Base64-decoded stored name. isPossilbeUseFido needs
 * both success and a non-empty alive list, so records must be added and updateAliveUser run before
 * it can return true.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorConstants;
import com.skplanet.fido.uaf.tidclient.combolib.crypto.DigestCodec;

import java.util.ArrayList;
import java.util.List;

public class ProviderFidoData {
	private boolean success = false;
	private String sdkVersion = "";
	private ArrayList<ProviderAuthenticatorVo> userData = new ArrayList<ProviderAuthenticatorVo>();
	private ArrayList<ProviderAuthenticatorVo> aliveUserData = new ArrayList<ProviderAuthenticatorVo>();
	
	public ProviderFidoData(){
		
	}
	
	public ProviderFidoData(boolean success){
		this.success = success;
	}
	
	public ArrayList<ProviderAuthenticatorVo> getAliveUserData() {
		return aliveUserData;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public ArrayList<ProviderAuthenticatorVo> getUserData() {
		return userData;
	}
	
	/**
	 * Matches userName against the SHA-256 Base64 digest of each alive entry's decoded stored name and
	 * returns that stored name Base64-decoded. The first match wins. Returns "" when nothing
	 * matches.
	 */
	public String getUserName(String userName){
		
		// setAliveUserData can store null, so this guard keeps the loop from dereferencing it.
		if(getAliveUserData() == null)
			return "";
		
		for (int i = 0; i < getAliveUserData().size(); i++) {
			if (TextUtils.equals(userName,
					DigestCodec.sha256Base64(DigestCodec.base64Decode(getAliveUserData().get(i).getUserName())))) {
				return DigestCodec.base64Decode(getAliveUserData().get(i)
						.getUserName());
			}
		}
		
		return "";
	}
	
	/**
	 * This method counts every pair of a userData record and an amrList entry where the record's
	 * authenticator index equals the index mapped from that entry and the record's hashed decoded
	 * name equals targetUserName. It returns true only when that count equals the size of amrList.
	 * For example, amrList ["x","y"] with one matching record for each type gives a count of 2, so
	 * the result is true.
	 */
	public boolean isCheckSync(String targetUserName, List<String> amrList){
		boolean isSync = false;
		
		int syncCount = 0;
		
		// An empty or null type list, or an empty record list, gives false and is never treated as
		// in sync.
		if(amrList == null || amrList.size() == 0)
			return isSync;
		
		if(userData == null || userData.size() == 0)
			return isSync;
		
		for(int i=0; i<userData.size(); i++){
			for(int j=0; j<amrList.size(); j++){
				
				int authentcatonIndex = AuthenticatorConstants.getIndexByAaid(AuthenticatorConstants.getAaidByType(amrList.get(j)));
				
				if((userData.get(i).getAuthenticatorIndex() == authentcatonIndex) && TextUtils.equals(DigestCodec.sha256Base64(DigestCodec.base64Decode(userData.get(i).getUserName())), targetUserName))
					syncCount++;
			}
		}
		
		if(amrList.size() == syncCount)
			isSync = true;
		
		return isSync;
	}
	
	/**
	 * Each type string is mapped to an index, and every userData record with that index is
	 * appended to aliveUserData, in amr order. A type listed twice therefore adds its records
	 * twice. The method returns true when at least one record was added.
	 */
	public boolean updateAliveUser(List<String> amr) {
		boolean result = false;
		
		// These early returns come before the clear, so an empty or null amr, or no stored
		// records, leaves the previous alive list untouched.
		if(amr == null || amr.size() == 0)
			return result;
		
		if(userData == null || userData.size() == 0)
			return result;
		
		// The old list is cleared before rebuilding, so records from an earlier call never carry
		// over.
		aliveUserData.clear();
		
		for (int i = 0; i < amr.size(); i++) {

			int index = AuthenticatorConstants.getIndexByAaid(AuthenticatorConstants.getAaidByType(amr.get(i)));
			
			for (int j = 0; j < userData.size(); j++) {
				if (userData.get(j).getAuthenticatorIndex() == index)
					aliveUserData.add(userData.get(j));
			}
		}
		
		if(aliveUserData.size() > 0)
			result = true;
		
		return result;
	}
	
	public boolean isPossilbeUseFido(){
		return success && (aliveUserData.size() > 0);
	}

	public boolean isSuccess() {
		return success;
	}
	
	public void setAliveUserData(ArrayList<ProviderAuthenticatorVo> aliveUserData) {
		this.aliveUserData = aliveUserData;
	}

	/**
	 * Adding any record also sets success to true, whatever success was set to before.
	 */
	public void setKeyInformation(ProviderAuthenticatorVo userData) {
		this.success = true;
		this.userData.add(userData);
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String toString(){
		String info = "";
		
		// aliveUserData is not included in this text.
		info += "isSuccess : "+success+" / userData : "+userData+" / " + getSdkVersion();
		
		return info;
		
	}
	
}
