/*
 * Holds authorize request data parsed from a JSON string: the operation, app id, transaction id, a
 * space-separated AMR string and a list of username/display pairs. The AMR string is split once
 * into a queue of pending entries, which callers walk through with checkNextAmr, getNextAmr and
 * popAmr. That queue is separate from amrType, so setAmrType does not change it. toJson writes the
 * fields back under the same keys the constructor reads, but not the queue's progress.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FidoAuthorizeData {

    /**
     * A non-static inner class, so each instance is tied to an enclosing FidoAuthorizeData.
     */
    public class Authenticator {
        /**
         * Display Name
         */
        private String display;
        private String userName;

        public Authenticator(String username, String display) {
            this.userName = username;
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }

        public String getUserName() {
            return userName;
        }

        public void setDisplay(String display) {
            this.display = display;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }

    /**
     * Starts as an empty string, which stays when the input is null; parsing replaces it with
     * whatever JsonUtils returns.
     */
    private String operation = "";
    private String appId;
    private String transactionId;
    private String amrType = "";
    private List<Authenticator> authenticators = new ArrayList<Authenticator>();
    /**
     * Filled only by the constructor and consumed from the front by popAmr.
     */
    private ArrayList<String> pendingAmrs = new ArrayList<String>();

    /**
     * Parses the authorize data from its JSON form.
     *
     * @param responseData JSON data
     */
    public FidoAuthorizeData(String responseData) {
        // A null input leaves every field at its initial value: empty strings for operation and
        // amrType, null appId and transactionId, and empty lists.
        if (responseData != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                operation = JsonUtils.getStringValue(jsonObject, "op");
                appId = JsonUtils.getStringValue(jsonObject, "app_id");
                transactionId = JsonUtils.getStringValue(jsonObject, "transaction_id");
                amrType = JsonUtils.getStringValue(jsonObject, "amr");
                // Splits on single spaces: "fido pin" gives ["fido", "pin"], and "a  b" gives
                // ["a", "", "b"]. An empty amr gives one "" entry, so checkNextAmr is then true.
                pendingAmrs.addAll(Arrays.asList(amrType.split(" ")));

                JSONArray authenticatorJsonArray = JsonUtils.getJsonArray(jsonObject, "authenticators");
                // Each array member becomes an Authenticator with its "username" and "display"
                // values, kept in array order.
                for (int i = 0; i < authenticatorJsonArray.length(); i++) {
                    JSONObject member = authenticatorJsonArray.getJSONObject(i);
                    Authenticator authenticator = new Authenticator(JsonUtils.getStringValue(
                            member,
                            "username"),
                            JsonUtils.getStringValue(
                                    member, "display"));
                    authenticators.add(authenticator);
                }
            } catch (JSONException e) {
                // The error is logged, not rethrown, so the caller gets a partly filled object:
                // fields set before the failure keep their parsed values and the rest keep their
                // initial values.
                DebugLog.logError("Json Parsing error : " + e.getMessage());
            }
        }
    }

    /**
     * True while pending entries remain; it looks only at the queue, not at amrType.
     */
    public boolean checkNextAmr() {
        return (pendingAmrs.size() > 0);
    }

    public String getAmrType() {
        return amrType;
    }

    public String getAppId() {
        return appId;
    }

    public List<Authenticator> getAuthenticators() {
        return authenticators;
    }

    /**
     * Index counts from the current front, so each popAmr shifts which entry an index names. Out
     * of range gives "".
     */
    public String getNextAmr(int pendingAmrsIndex) {
        if (pendingAmrs.size() > pendingAmrsIndex) {
            return pendingAmrs.get(pendingAmrsIndex);
        }
        return "";
    }

    public String getOp() {
        return operation;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the first authenticator's user name; a null or empty list gives "".
     */
    public String getUserName() {
        if (authenticators == null || authenticators.size() == 0) {
            return "";
        }
        return authenticators.get(0).userName;
    }

    /**
     * Removes and returns the front entry. After parsing "fido pin", the first call gives "fido",
     * the second "pin", and the third "".
     */
    public String popAmr() {
        if (pendingAmrs.size() == 0) {
            return "";
        }

        String ret = pendingAmrs.get(0);
        pendingAmrs.remove(0);
        return ret;
    }

    public void setAmrType(String amrType) {
        this.amrType = amrType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Stores the reference that is passed in; a null is handled by getUserName and toJson.
     */
    public void setAuthenticators(List<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    public void setOp(String op) {
        this.operation = op;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * amr is written as the whole original string, even after popAmr calls. With org.json, putting
     * a null value removes the key, so a null appId or transactionId leaves that key out. A
     * JSONException is swallowed and whatever was put so far is returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("op", operation);
            jsonObject.put("app_id", appId);
            jsonObject.put("transaction_id", transactionId);
            jsonObject.put("amr", amrType);
            if (authenticators != null) {
                JSONArray authenticatorJsonArray = new JSONArray();
                for (int i = 0; i < authenticators.size(); i++) {
                    JSONObject authenticator = new JSONObject();
                    authenticator.put("username", authenticators.get(i).getUserName());
                    authenticator.put("display", authenticators.get(i).getDisplay());
                    authenticatorJsonArray.put(authenticator);
                }
                jsonObject.put("authenticators", authenticatorJsonArray);
            }
        } catch (JSONException e) {
        }

        return jsonObject.toString();
    }

    /**
     * Authenticator does not override toString, so the list prints each element's default object
     * text.
     */
    @Override
    public String toString() {
        StringBuilder debugString = new StringBuilder();
        debugString.append("op").append(" : ").append(operation).append("\n");
        debugString.append("appId").append(" : ").append(appId).append("\n");
        debugString.append("transactionId").append(" : ").append(transactionId).append("\n");
        debugString.append("amrType").append(" : ").append(amrType).append("\n");
        debugString.append("Authenticator").append(" : ").append(authenticators)
                .append("\n");
        return debugString.toString();
    }

}
