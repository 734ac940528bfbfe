/*
 * Collects network and cell-radio diagnostics on Android: the active connection type, Wi-Fi SSID
 * and BSSID, airplane mode, and a map of cell signal metrics. collectCellSignalInfo is the central
 * path. It classifies the network through getNetworkTypeName and describeNetworkType, merges OEM
 * fields that buildOemFields reads by reflection, and walks the registered cells from
 * TelephonyManager. It then adds static state such as the handover count and network state, and
 * logs large dBm jumps measured against lastDbm. getCellDbm reduces that map to a single dBm value
 * or the 1000 sentinel. Two time-keyed static stores, LTE samples and network-type history, are
 * read only after pruneOldSamples has dropped entries more than 20 seconds from the current time.
 */
package com.skt.trtc.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.EngineFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NetworkUtils {

  /**
   * LTE signal values keyed by epoch milliseconds; getAverageLteSignalStrength averages whatever
   * survives pruning.
   */
  private static ConcurrentHashMap<Long, Integer> lteSignalSamples =
      new ConcurrentHashMap<>();
  /**
   * Sorted by timestamp, so getNetworkTypeHistory lists entries oldest first; the values use the
   * same "class,name" form that describeNetworkType produces.
   */
  private static SortedMap<Long, String> networkTypeHistory =
      Collections.synchronizedSortedMap(new TreeMap<Long, String>());
  /**
   * Guards every read and write of networkChangeListeners.
   */
  private static final Object listenerLock = new Object();
  /**
   * Holds no duplicates, because addListener checks contains() before adding.
   */
  private static final ArrayList<NetworkChangeListener> networkChangeListeners =
      new ArrayList<NetworkChangeListener>();
  /**
   * A value above zero means a handover is in progress; resetHandover sets it back to zero, and
   * collectCellSignalInfo reports it when it is positive.
   */
  private static int handoverCount;
  /**
   * Used only as the leading text of the dBm-jump log line in collectCellSignalInfo.
   */
  private static String listeners;
  private static String networkState;
  /**
   * Zero means no sample time has been recorded, and getTimeSinceLastSample then returns 0.
   */
  private static long lastSampleTime;
  /**
   * The reference dBm for jump detection. It starts at 0 and changes only when
   * collectCellSignalInfo writes a jump log line.
   */
  private static int lastDbm;

  /**
   * Maps a TelephonyManager network-type code to a "class,name" string such as "4G,LTE".
   * collectCellSignalInfo splits the result on the comma and reads index 1, so every value here
   * must contain a comma.
   */
  private static String describeNetworkType(int type) {
    String desp;
    switch (type) {
      case TelephonyManager.NETWORK_TYPE_UMTS:
        desp = "3G,UMTS";
        break;
      case TelephonyManager.NETWORK_TYPE_GPRS:
        desp = "2G,GPRS";
        break;
      case TelephonyManager.NETWORK_TYPE_EDGE:
        desp = "2G,EDGE";
        break;
      case TelephonyManager.NETWORK_TYPE_CDMA:
        desp = "2G,CDMA";
        break;
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        desp = "2G,1xRTT";
        break;
      case TelephonyManager.NETWORK_TYPE_IDEN:
        desp = "2G,IDEN";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        desp = "3G,EVDO_0";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        desp = "3G,EVDO_A";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
        desp = "3G,EVDO_B";
        break;
      case TelephonyManager.NETWORK_TYPE_LTE:
        desp = "4G,LTE";
        break;
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        desp = "3G,EHRPD";
        break;
      case TelephonyManager.NETWORK_TYPE_HSUPA:
        desp = "3G,HSUPA";
        break;
      case TelephonyManager.NETWORK_TYPE_HSPA:
        desp = "3G,HSPA";
        break;
      case TelephonyManager.NETWORK_TYPE_HSDPA:
        desp = "3G,HSDPA";
        break;
      case TelephonyManager.NETWORK_TYPE_GSM:
        desp = "2G,GSM";
        break;
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        desp = "Unknown,Unknown";
        break;
      case 15:
        desp = "3G,HSPAP";  // TelephonyManager.NETWORK_TYPE_HSPAP
        break;
      case 17:
        desp = "3G,TD_SCDMA"; // TelephonyManager.NETWORK_TYPE_TD_SCDMA
        break;
      case 18:
        desp = "4G,IWLAN"; // TelephonyManager.NETWORK_TYPE_IWLAN
        break;
      case 19:
        desp = "4G,LTE_CA"; // TelephonyManager.NETWORK_TYPE_LTE_CA
        break;
      case 20:
        desp = "5G,NR"; // TelephonyManager.NETWORK_TYPE_NR
        break;
      // Any code not listed gives "Wrong,Wrong", which callers then report as network class
      // "Wrong".
      default:
        desp = "Wrong,Wrong";
    }
    return (desp);
  }

  public static boolean isHandingOver() {
    boolean is_handing_over = false;
    if (NetworkUtils.handoverCount > 0) {
      is_handing_over = true;
    }
    return (is_handing_over);
  }

  /**
   * Prunes first, so only samples within 20 s count. Example: samples of -90 and -100 give a sum
   * of -190 and a count of 2, so the result is -95.
   */
  public static float getAverageLteSignalStrength() {
    long now = Calendar.getInstance().getTime().getTime();

    pruneOldSamples(now);

    float sum = 0;
    int count = 0;
    for (Long when : lteSignalSamples.keySet()) {
      float value = lteSignalSamples.get(when);
      sum += value;
      count++;
    }

    TrtcLog.verbose(String.format("trtc.sdk.%s", "NetworkUtils"), String.format("getAVGLteSignalStrengthTimeSlice:sum(%s)/count(%s)", sum, count));

    // With no samples the method returns 0 instead of dividing 0 by 0, which would give NaN.
    if (count == 0) {
      return sum;
    }

    return sum / count;
  }

  /**
   * Returns the ConnectivityManager type of the active network, or TYPE_DUMMY when there is no
   * active network or it is neither connected nor connecting.
   */
  public static int getActiveNetworkType(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

    boolean isNetworkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();

    return isNetworkAvailable ? networkInfo.getType() : ConnectivityManager.TYPE_DUMMY;
  }

  // get BSSid
  public static String getWifiBssid(Context context)
  {
    // There are two kinds of "absent" result: a Java null when there is no active network, and the
    // string "null" when it is not connected or Wi-Fi reports no BSSID. Callers must handle both.
    // The type of the active network is not checked before WifiManager is queried.
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();

    if (active_network_info == null) {
      // no connection
      return null;
    }

    if (!active_network_info.isConnected()) {
      return "null";
    }

    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null) {
      return "null";
    }

    if (TextUtils.isEmpty(wifiInfo.getBSSID())) {
      return "null";
    }

    // Any double quotes are stripped from the returned value.
    return wifiInfo.getBSSID().replaceAll("\"", "");
  }

  public static String getWifiSsid(Context context)
  {
    // Follows the same contract as getWifiBssid: null for no active network and the string "null"
    // for the other missing cases.
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();

    if (active_network_info == null) {
      // no connection
      return null;
    }

    if (!active_network_info.isConnected()) {
      return "null";
    }

    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null) {
      return "null";
    }

    if (TextUtils.isEmpty(wifiInfo.getSSID())) {
      return "null";
    }

    // The platform usually reports the SSID wrapped in double quotes, so removing every quote
    // returns the bare name.
    return wifiInfo.getSSID().replaceAll("\"", "");
  }

  public static int getCellDbm(Context context) {

    // Returns the 1000 sentinel, which lies outside any real dBm range, when coarse location
    // permission is missing, so getAllCellInfo is never reached without it.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {

      int dbm = 1000;
      return (dbm);
    }

    // Below JELLY_BEAN_MR1 the method also returns 1000 without collecting anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      int dbm = 1000;
      return (dbm);
    }
    // Calls the full collection, including its OEM reflection, logging and possible lastDbm
    // update, just to read one value. The value comes from the last registered cell that reported
    // a dBm.
    HashMap<String, Object> meta_info = collectCellSignalInfo(context);
    Object dbm_me = meta_info.get("dbm");

    if (dbm_me != null) {
      return (Integer.valueOf((Integer) dbm_me));
    }

    return (1000);
  }

  public static long getTimeSinceLastSample() {
    long delta_ms = 0;
    // Returns 0 both when no sample time was ever set and when the sample time equals the current
    // time.
    if (lastSampleTime > 0) {
      long now = Calendar.getInstance().getTime().getTime();
      delta_ms = now - lastSampleTime;
    }
    return (delta_ms);
  }

  /**
   * Joins the history entries from the last 20 s with ">", each prefixed by its local time as
   * "[HH:mm:ss]". An example is "[hh:mm:ss]4G,LTE>[hh:mm:ss]5G,NR". When nothing remains, it
   * returns only the current type, such as "4G,LTE".
   */
  public static String getNetworkTypeHistory(Context context) {
    StringBuilder buf = new StringBuilder();
    long now = Calendar.getInstance().getTime().getTime();
    pruneOldSamples(now);

    int x = 0;
    for (Long when : networkTypeHistory.keySet()) {
      if (x > 0) {
        buf.append(">");
      }
      Date us = new Date(when);
      SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss");

      buf.append(String.format("[%s]", ft.format(us)));

      String type = networkTypeHistory.get(when);
      buf.append(type);

      x++;
    }

    // x counts the emitted entries; zero means the history was empty after pruning, so the live
    // type is used instead.
    if (x > 0) {
      return buf.toString();
    }

    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    return getNetworkTypeName(telephonyManager);
  }

  // Calls the OEM-specific TelephonyManager method through reflection
  private static HashMap<String, Object> fetchMobileQualityInfo(TelephonyManager telephonyManager) {
    HashMap<String, Object> tempHashMapMobileInfo;

    try {
      // Looks up a no-argument declared method by name on the platform TelephonyManager class and
      // invokes it on the given instance. If the method does not exist on the device,
      // NoSuchMethodException is caught and the result is null.
      Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
      Class<?>[] paramsClass = new Class[0];
      Object[] inObjects = new Object[0];
      Method getMobileQualityInformation2 =
          telephonyManagerClass.getDeclaredMethod("getMobileQualityInformation2", paramsClass);
      getMobileQualityInformation2.setAccessible(true);
      tempHashMapMobileInfo =
          (HashMap<String, Object>) getMobileQualityInformation2.invoke(telephonyManager, inObjects);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
        | InvocationTargetException e) {
      // Reflection failures are logged only in debug mode and are otherwise silent; callers see
      // just a null map.
      if (EngineFactory.debugMode) {
        TrtcLog.verbose("NetworkUtils", e.toString());
      }
      tempHashMapMobileInfo = null;
    }
    return tempHashMapMobileInfo;
  }

  /**
   * Reads the current network type and formats it as "class,name", for example "4G,LTE".
   */
  public static String getNetworkTypeName(TelephonyManager telephonyManager) {
    int network_type = telephonyManager.getNetworkType();
    String networkTypeName = describeNetworkType(network_type);
    return (networkTypeName);
  }

  /**
   * Always returns a map with oem_getMobileQualityInformation2_hashmapsize, which is 0 when the
   * OEM call returns null. When OEM data exists, the whole map is also stored as a JSON string.
   * Only for 3G and 4G are individual keys copied under an "oem_" prefix, and only when their
   * values are non-null.
   */
  private static HashMap<String, Object> buildOemFields(TelephonyManager telephonyManager, String networkClass) {
    HashMap<String, Object> out_map = new HashMap<>();

    HashMap<String, Object> mobileInfo = fetchMobileQualityInfo(telephonyManager);
    out_map.put("oem_getMobileQualityInformation2_hashmapsize", (mobileInfo == null ? 0 : mobileInfo.size()));


    if (mobileInfo != null) {
      JSONObject mobileInfoJson = new JSONObject(mobileInfo);

      String oem_info = mobileInfoJson.toString();
      if (oem_info != null) {
        out_map.put("oem_getMobileQualityInformation2_hashmapdata", oem_info);
      }

      // A 2G network adds nothing beyond the size and the JSON data.
      if (TextUtils.equals("2G", networkClass)) {
      } else if (TextUtils.equals("3G", networkClass) || (TextUtils.equals("4G", networkClass))) {

        // network_mode is the one field that always appears for 3G and 4G, defaulting to the
        // string "unknown".
        out_map.put("oem_network_mode", (mobileInfo.get("network_mode") == null ? "unknown" : mobileInfo.get("network_mode")));

        if (mobileInfo.get("mcc") != null) {
          out_map.put("oem_mcc", mobileInfo.get("mcc"));
        }
        if (mobileInfo.get("mnc") != null) {
          out_map.put("oem_mnc", mobileInfo.get("mnc"));
        }
        if (mobileInfo.get("cell_id") != null) {
          out_map.put("oem_cell_id", mobileInfo.get("cell_id"));
        }
        if (mobileInfo.get("rssi") != null) {
          out_map.put("oem_rssi", mobileInfo.get("rssi"));
        }

        if (mobileInfo.get("tx_power") != null) {
          out_map.put("oem_tx_power", mobileInfo.get("tx_power"));
        }

        // cqi is copied only when it is not a String, so a textual CQI value is dropped.
        if (mobileInfo.get("cqi") != null) {
          if (!(mobileInfo.get("cqi") instanceof String)) {
            out_map.put("oem_cqi", mobileInfo.get("cqi"));
          }
        }

        // The 3G-only fields are the active-set PSC and RSCP and the uplink channel; the LTE-only
        // fields in the branch below are PCI, TAC, RSRP, RSRQ, SINR, EARFCNs, band, bandwidth and
        // IP.
        if (TextUtils.equals("3G", networkClass)) {
          if (mobileInfo.get("activeset_psc") != null) {
            out_map.put("oem_activeset_psc", mobileInfo.get("activeset_psc"));
          }

          if (mobileInfo.get("uplink_channel") != null) {
            out_map.put("oem_uplink_channel", mobileInfo.get("uplink_channel"));
          }

          if (mobileInfo.get("activeset_rscp") != null) {
            out_map.put("oem_activeset_rscp", mobileInfo.get("activeset_rscp"));
          }

        } else if (TextUtils.equals("4G", networkClass)) {

          if (mobileInfo.get("pci") != null) {
            out_map.put("oem_pci", mobileInfo.get("pci"));
          }
          if (mobileInfo.get("tac") != null) {
            out_map.put("oem_tac", mobileInfo.get("tac"));
          }
          if (mobileInfo.get("rsrp") != null) {
            out_map.put("oem_rsrp", mobileInfo.get("rsrp"));
          }
          if (mobileInfo.get("rsrq") != null) {
            out_map.put("oem_rsrq", mobileInfo.get("rsrq"));
          }
          if (mobileInfo.get("sinr") != null) {
            // This key ends in ".float", unlike its siblings, so readers must use the exact name
            // "oem_sinr.float".
            out_map.put("oem_sinr.float", mobileInfo.get("sinr"));
          }
          if (mobileInfo.get("earfcn_uplink") != null) {
            out_map.put("oem_earfcn_uplink", mobileInfo.get("earfcn_uplink"));
          }
          if (mobileInfo.get("band") != null) {
            out_map.put("oem_band", mobileInfo.get("band"));
          }

          if (mobileInfo.get("bandwidth") != null) {
            out_map.put("oem_bandwidth", mobileInfo.get("bandwidth"));
          }

          if (mobileInfo.get("ip") != null) {
            out_map.put("oem_ip", mobileInfo.get("ip"));
          }

          if(mobileInfo.get("earfcn_downlink") != null) {
            out_map.put("oem_earfcn_downlink", mobileInfo.get("earfcn_downlink"));
          }

        }
      }
    }

    return (out_map);
  }

  @SuppressLint("MissingPermission")
  public static HashMap<String, Object> collectCellSignalInfo(Context context) {
    int sdk_ver = Build.VERSION.SDK_INT;
    HashMap<String, Object> meta_info = new HashMap<>();
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    String networkTypeName = getNetworkTypeName(telephonyManager);
    // "4G,LTE" splits into class "4G" and name "LTE"; describeNetworkType always returns two
    // parts, so index 1 exists.
    String networkClass = networkTypeName.split(",")[0];
    String networkClassName = networkTypeName.split(",")[1];

    // OEM-specific quality fields
    meta_info.putAll(buildOemFields(telephonyManager, networkClass));

    // getAllCellInfo may return null, and then no cell fields are added and dbm stays 0. When
    // several cells are registered, later cells overwrite the same keys, so the map and dbm
    // reflect the last one.
    List<CellInfo> infos = telephonyManager.getAllCellInfo();
    int dbm = 0;

    if (infos != null) {
      for (int i = 0; i < infos.size(); i++) {
        // Only the serving cells the device is registered on are used; neighbour cells are
        // skipped.
        if (infos.get(i).isRegistered() == false) {
          continue;
        }
        int asulvl;
        if (infos.get(i) instanceof CellInfoLte) {
          meta_info.put("celltype", "lte");
          CellSignalStrengthLte lte_strength = ((CellInfoLte) infos.get(i)).getCellSignalStrength();
          if (lte_strength != null) {
            meta_info.put("cellSignalStrength", lte_strength.toString());
          }
          asulvl = lte_strength.getAsuLevel();
          // Integer.MAX_VALUE is the platform's value for an unavailable field, so such fields are
          // left out of the map.
          if (asulvl != Integer.MAX_VALUE) {
            meta_info.put("asu", asulvl);
          }

          // dbm keeps its raw value even when it is MAX_VALUE. The jump check below rejects that
          // value because it exceeds 80.
          dbm = lte_strength.getDbm();
          if (dbm != Integer.MAX_VALUE) {
            meta_info.put("dbm", dbm);
          }

          int level = lte_strength.getLevel();
          if (level != Integer.MAX_VALUE) {
            meta_info.put("level", level);
          }

          int timing_advance = lte_strength.getTimingAdvance();
          if (timing_advance != Integer.MAX_VALUE) {
            meta_info.put("timingadvance", timing_advance);
          }
          // CQI, RSRP, RSRQ and RSSNR are read only on Android O and later.
          if (sdk_ver >= Build.VERSION_CODES.O)
          {
            int cqi = lte_strength.getCqi();
            if (cqi != Integer.MAX_VALUE) {
              meta_info.put("cqi", cqi);
            }

            int rsrp = lte_strength.getRsrp();
            if (rsrp != Integer.MAX_VALUE) {
              meta_info.put("rsrp", rsrp);
            }

            // The LTE dBm is compared with RSRP, and a mismatch is logged as an error without
            // changing either stored value.
            if (lte_strength.getRsrp() != Integer.MAX_VALUE) {
              if (dbm != lte_strength.getRsrp()) {
                TrtcLog.error(String.format("trtc.sdk.%s", "NetworkUtils"), String.format("dbm(%s) is not equal to rsrp(%s)", dbm, lte_strength.getRsrp()));
              }
            }

            int rsrq = lte_strength.getRsrq();
            if (rsrq != Integer.MAX_VALUE) {
              meta_info.put("rsrq", rsrq);
            }

            int rssnr = lte_strength.getRssnr();
            if (rssnr != Integer.MAX_VALUE) {
              meta_info.put("rssnr", rssnr);
            }
          }

        } else if (infos.get(i) instanceof CellInfoWcdma) {
          meta_info.put("celltype", "wcdma");
          CellInfoWcdma cdma_info = (CellInfoWcdma) infos.get(i);
          // On versions below JELLY_BEAN_MR2, a WCDMA cell records only its celltype.
          if (sdk_ver >= Build.VERSION_CODES.JELLY_BEAN_MR2)
          {
            CellSignalStrengthWcdma wcdma_strength = cdma_info.getCellSignalStrength();
            if (wcdma_strength != null) {
              meta_info.put("cellSignalStrength", wcdma_strength.toString());
            }

            asulvl = wcdma_strength.getAsuLevel();
            if (asulvl != Integer.MAX_VALUE) {
              meta_info.put("asu", asulvl);
            }

            dbm = wcdma_strength.getDbm();
            if (dbm != Integer.MAX_VALUE) {
              meta_info.put("dbm", dbm);
            }

            int level = wcdma_strength.getLevel();
            if (level != Integer.MAX_VALUE) {
              meta_info.put("level", level);
            }
          }

        } else if (infos.get(i) instanceof CellInfoGsm) {
          meta_info.put("celltype", "gsm");
          CellSignalStrengthGsm gsm_strength = ((CellInfoGsm) infos.get(i)).getCellSignalStrength();
          if (gsm_strength != null) {
            meta_info.put("cellSignalStrength", gsm_strength.toString());
          }

          asulvl = gsm_strength.getAsuLevel();
          if (asulvl != Integer.MAX_VALUE) {
            meta_info.put("asu", asulvl);

          }

          dbm = gsm_strength.getDbm();
          if (dbm != Integer.MAX_VALUE) {
            meta_info.put("dbm", dbm);

          }

          int level = gsm_strength.getLevel();
          if (level != Integer.MAX_VALUE) {
            meta_info.put("level", level);
          }

          if (sdk_ver >= Build.VERSION_CODES.O) {
            // asulvl is reused here to hold the GSM timing advance; it is not an ASU value at this
            // point.
            asulvl = gsm_strength.getTimingAdvance();
            if (asulvl != Integer.MAX_VALUE) {
              meta_info.put("timingadvance", asulvl);
            }

          }

        } else if (infos.get(i) instanceof CellInfoCdma) {
          meta_info.put("celltype", "cdma");
          CellInfoCdma cdma_info = (CellInfoCdma) infos.get(i);
          // As with WCDMA, a CDMA cell on older versions records only its celltype.
          if (sdk_ver >= Build.VERSION_CODES.JELLY_BEAN_MR2)
          {
            CellSignalStrengthCdma cdma_strength = cdma_info.getCellSignalStrength();
            if (cdma_strength != null) {
              meta_info.put("cellSignalStrength", cdma_strength.toString());
            }

            asulvl = cdma_strength.getAsuLevel();
            if (asulvl != Integer.MAX_VALUE) {
              meta_info.put("asu", asulvl);
            }

            dbm = cdma_strength.getDbm();
            if (dbm != Integer.MAX_VALUE) {
              meta_info.put("dbm", dbm);
            }

            int level = cdma_strength.getLevel();
            if (level != Integer.MAX_VALUE) {
              meta_info.put("level", level);
            }
          }
        } else {
          // Any other CellInfo subclass gets only celltype "unknown" and leaves dbm unchanged.
          meta_info.put("celltype", "unknown");
        }
      }
    }

    if (NetworkUtils.handoverCount > 0) {
      meta_info.put("networkclassname_handover", NetworkUtils.handoverCount);
    }
    if (networkClass != null) {
      meta_info.put("networkclass", networkClass);
    }
    if (networkClassName != null) {
      meta_info.put("networkclassname", networkClassName);
    }

    // networkState is copied as it stands; it is left out while it is null.
    if (NetworkUtils.networkState != null) {
      meta_info.put("networkstate", NetworkUtils.networkState);
    }

    boolean lastdbm_log = false;

    // A log line is written only when both the stored and the new dBm lie within [-200, 80] and
    // differ by more than 20. Example: with lastDbm at -100 and dbm at -75, the difference is 25,
    // so a line is logged and lastDbm becomes -75. With the initial lastDbm of 0, a first reading
    // of -90 logs "unknown > -90".
    if (80 >= NetworkUtils.lastDbm && NetworkUtils.lastDbm >= -200) {
      if (80 >= dbm && dbm >= -200) {
        // log dbm
        if (Math.abs(NetworkUtils.lastDbm - dbm) > 20) {
          lastdbm_log = true;
        }
      }
    }

    if (lastdbm_log) {
      String log_str = String.format("%s(%s): dbm(%s > %s)",
              NetworkUtils.listeners,
              (meta_info.get("oem_network_mode") == null
                      ? "null"
                      : meta_info.get("oem_network_mode")),
              NetworkUtils.lastDbm == 0 ? "unknown" : NetworkUtils.lastDbm,
              (dbm == 0 ? "unknown" : dbm)
      );

      // For 3G the line adds the OEM RSSI and RSCP; for 4G it adds the platform RSRP and the OEM
      // RSRP; for any other class the base line stands alone.
      if (TextUtils.equals("3G", networkClass)) {
        log_str = String.format("%s//%s(%s),%s(%s)",
            log_str,
            "oem_rssi",
            (meta_info.get("oem_rssi") == null ? "null" : meta_info.get("oem_rssi")),
            "oem_rscp",
            (meta_info.get("oem_activeset_rscp") == null ? "null" : meta_info.get("oem_activeset_rscp"))
        );
      } else if (TextUtils.equals("4G", networkClass)) {
        log_str = String.format("%s//%s(%s),%s(%s)",
            log_str,
            "rsrp",
            (meta_info.get("rsrp") == null ? "null" : meta_info.get("rsrp")),
            "oem_rsrp",
            (meta_info.get("oem_rsrp") == null ? "null" : meta_info.get("oem_rsrp"))
        );
      }


      TrtcLog.verbose(String.format("trtc.sdk.%s", "NetworkUtils"), log_str);

      // lastDbm moves only when a line is logged, so slow drift is still measured from the old
      // reference. For example, -100, then -90, then -79 logs on the third call because the
      // difference is 21.
      NetworkUtils.lastDbm = dbm;
    }

    return meta_info;
  }

  /**
   * Clears the handover state read by isHandingOver and collectCellSignalInfo.
   */
  public static void resetHandover() {
    NetworkUtils.handoverCount = 0;
  }

  public static boolean isAirplaneModeOn(Context context) {
    // Any nonzero value means airplane mode is on; a missing setting falls back to 0, which counts
    // as off.
    return Settings.System.getInt(context.getContentResolver(),
        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }

  /**
   * Declares no methods; in this file instances serve only as entries added to and removed from
   * the registration list.
   */
  public interface NetworkChangeListener 
  {
    
  }

  // will always remove so that quality is 'current' and not overly delayed
  private static void pruneOldSamples(long now) {
    // Uses the absolute difference, so entries stamped more than 20 s in the future are dropped as
    // well; an age of exactly 20000 ms is kept. Both stores are pruned together, so reading either
    // one trims the other.
    for (Iterator<Long> it = lteSignalSamples.keySet().iterator(); it.hasNext();) {
      Long when = it.next();
      long delta = Math.abs(now - when);
      if (delta > 20000) {
        it.remove();
      }
    }

    for (Iterator<Long> it = networkTypeHistory.keySet().iterator(); it.hasNext();) {
      Long when = it.next();
      long delta = Math.abs(now - when);
      if (delta > 20000) {
        it.remove();
      }
    }
  }

  public static void addListener(NetworkChangeListener listener) {
    synchronized (listenerLock) {
      // A listener already present, as judged by equals, is not added twice.
      if (NetworkUtils.networkChangeListeners.contains(listener) == false) {
        NetworkUtils.networkChangeListeners.add(listener);
      }
    }
  }

  public static void removeListener(NetworkChangeListener listener) {
    synchronized (listenerLock) {
      // Removing a listener that is not registered does nothing.
      if (NetworkUtils.networkChangeListeners.contains(listener) == true) {
        NetworkUtils.networkChangeListeners.remove(listener);
      }
    }
  }
}
