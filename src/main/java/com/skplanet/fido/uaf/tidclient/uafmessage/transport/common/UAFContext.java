/*
 * Carries the values of one UAF request, such as app ID, user name, policy, device, transaction
 * and authenticator IDs, as a Serializable bean. Its constructors form a chain in which each adds
 * one field to the one before it. Every other field is read and written through plain getters and
 * setters, with no checks or copying.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Request context passed between UAF steps. The constructors set only some fields; matchCriteria,
 * packageName and transactions are set through setters, and any field may be null.
 */
public class UAFContext implements Serializable {
  private String appID;
  /**
   * Holds the list reference exactly as passed in, so changes the caller makes to that list show
   * up here.
   */
  private ArrayList<String> aaid;
  private DeviceInfo deviceInfo;
  private List<FidoKeyData> matchCriteria;
  private String packageName;
  /**
   * Is boxed, so the policy can be absent (null) as well as any int.
   */
  private Integer policyID;
  private String transactionData;
  private String transactionID;
  private List<Transactions> transactions;
  private String username;

  public UAFContext() {
  }

  /**
   * 각각 입력 대응됨.
   * 
   * @param appID
   * @param username
   * @param policyID
   * @param deviceInfo
   * @param transactionData
   */
  public UAFContext(String appID, String username, Integer policyID, DeviceInfo deviceInfo, String transactionData) {
    this.appID = appID;
    this.username = username;
    this.policyID = policyID;
    this.deviceInfo = deviceInfo;
    this.transactionData = transactionData;
  }

  /**
   * 각각 입력 대응됨.
   * 
   * @param appID
   * @param username
   * @param policyID
   * @param deviceInfo
   * @param transactionData
   * @param transactionID
   */
  public UAFContext(String appID, String username, Integer policyID, DeviceInfo deviceInfo, String transactionData,
      String transactionID) {
    // Reuses the five-argument constructor and then adds the transaction ID.
    this(appID, username, policyID, deviceInfo, transactionData);
    this.transactionID = transactionID;
  }

  public UAFContext(String appID, String username, Integer policyID, DeviceInfo deviceInfo, String transactionData,
      String transactionID, ArrayList<String> aaid) {
    // Chains through the six-argument constructor, so all seven arguments end up set.
    this(appID, username, policyID, deviceInfo, transactionData, transactionID);
    this.aaid = aaid;
  }

  public ArrayList<String> getAaid() {
    return aaid;
  }

  public String getAppID() {
    return appID;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public List<FidoKeyData> getMatchCriteria() {
    return matchCriteria;
  }

  public String getPackageName() {
    return packageName;
  }

  public Integer getPolicyID() {
    return policyID;
  }

  public String getTransactionData() {
    return transactionData;
  }

  public String getTransactionID() {
    return transactionID;
  }

  public List<Transactions> getTransactions() {
    return transactions;
  }

  public String getUsername() {
    return username;
  }

  public void setAaid(ArrayList<String> aaid) {
    this.aaid = aaid;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public void setMatchCriteria(List<FidoKeyData> matchCriteria) {
    this.matchCriteria = matchCriteria;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setPolicyID(Integer policyID) {
    this.policyID = policyID;
  }

  public void setTransactionData(String transactionData) {
    this.transactionData = transactionData;
  }

  public void setTransactionID(String transactionID) {
    this.transactionID = transactionID;
  }

  public void setTransactions(List<Transactions> transactions) {
    this.transactions = transactions;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public String toString() {
    // Leaves out appID and matchCriteria. deviceInfo is printed through DeviceInfo.toString and
    // each list through its own toString.
    return "UAFContext{" + "username='" + username + '\'' + ", policyID=" + policyID + ", transactionData='"
        + transactionData + '\'' + ", deviceInfo='" + deviceInfo + '\'' + ", transactionID='" + transactionID + '\''
        + ", transactions='" + transactions + '\'' + ", aaid='" + aaid + '\'' + ", packageName='" + packageName + '\''
        + '}';
  }
}
