/*
 * Holds one public string used as a log tag; it is not final.
 */
package zalvitia.client;

public class ClientConstants {
    public static String tag = "ZalviTiaClientAndroid";
}
