package app.util2;

/**
 * The SDK's decoder of its hidden configuration values. Those values stay hidden: this build has
 * no decoder, so every call fails and ZalviTiaClient.getConfigValue answers null.
 */
public class CryptoHelper {
    public static String decrypt(String value) throws Exception {
        throw new UnsupportedOperationException("no decoder for hidden values in this build");
    }
}
