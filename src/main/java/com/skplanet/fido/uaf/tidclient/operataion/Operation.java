package com.skplanet.fido.uaf.tidclient.operataion;

import android.content.Intent;

/**
 * One FIDO client intent operation: started with execute, answered through setResult.
 */
public interface Operation {
    boolean execute();

    Operation setRequestCode(int requestCode);

    void setResult(int requestCode, int resultCode, Intent intentData);
}
