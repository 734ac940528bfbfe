/*
 * A plain stand-in for Google Block Store (com.google.android.gms.auth.blockstore), which needs
 * Google Play services: Blockstore.getClient gives a client that keeps the stored bytes of the
 * default key in memory for the process, as the device would for the app.
 */
package stub.phone;

import android.content.Context;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(Blockstore.class)
public class ShadowBlockstore {
    private static byte[] stored = new byte[0];

    @Implementation
    protected static BlockstoreClient getClient(Context context) {
        return (BlockstoreClient) Proxy.newProxyInstance(BlockstoreClient.class.getClassLoader(), new Class<?>[]{BlockstoreClient.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "storeBytes":
                            synchronized (ShadowBlockstore.class) {
                                stored = ((StoreBytesData) args[0]).getBytes().clone();
                                return Tasks.forResult(stored.length);
                            }
                        case "retrieveBytes":
                            if (args == null || args.length == 0) {
                                synchronized (ShadowBlockstore.class) {
                                    return Tasks.forResult(stored.clone());
                                }
                            }
                            return Tasks.forException(new UnsupportedOperationException("keyed retrieve"));
                        case "deleteBytes":
                            synchronized (ShadowBlockstore.class) {
                                stored = new byte[0];
                                return Tasks.forResult(true);
                            }
                        case "isEndToEndEncryptionAvailable":
                            return Tasks.forResult(false);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** What the app has backed up so far (for the phone and tests). */
    public static synchronized String storedText() {
        return new String(stored, java.nio.charset.StandardCharsets.UTF_8);
    }
}
