/*
 * The phone's FIDO setup: installs the stand-in AndroidKeyStore (FidoKeyStore) before the app
 * starts, and adds the command "finger enroll|ok|fail": enroll reports the fingerprint hardware
 * present with one enrolled finger (Robolectric's fingerprint shadow); ok / fail then answer the
 * fingerprint prompt that is waiting.
 */
package stub.phone;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Map;
import java.util.function.Consumer;

public final class FidoCommands {
    private FidoCommands() {
    }

    public static void register(Map<String, Consumer<String[]>> commands) {
        FidoKeyStore.install();
        commands.put("finger", args -> {
            FingerprintManager fm = (FingerprintManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.FINGERPRINT_SERVICE);
            ((ShadowFingerprintManager) Shadow.extract(fm)).setIsHardwareDetected(true);
            ((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
            String what = args.length > 1 ? args[1] : "ok";
            if (what.equals("fail")) {
                ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationFails();
            } else if (what.equals("ok")) {
                ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
            }
            System.out.println("finger " + what);
        });
    }
}
