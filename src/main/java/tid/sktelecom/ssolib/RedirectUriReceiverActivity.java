package tid.sktelecom.ssolib;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity to handle the redirect from an OAuth provider that has gone
 * through a CustomTabs flow.
 */
public class RedirectUriReceiverActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards the redirect URI to the waiting auth activity, then finishes so this one leaves
        // no back-stack entry.
        startActivity(CustomTabAuthResultActivity.createRedirectIntent(
                this,
                getIntent().getData()));

        finish();
    }
}
