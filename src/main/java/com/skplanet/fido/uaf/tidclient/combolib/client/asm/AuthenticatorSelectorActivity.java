/*
 * Builds a plain ListView from the authenticatorTitles string-list extra, using an empty list when
 * the extra is missing. The activity finishes on the first tap or on a back press, both through
 * finishWith. The caller therefore always receives RESULT_OK and must read selectedIndex to tell a
 * real choice from -1.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lets the user pick one of the matched authenticator groups. The result carries selectedIndex,
 * or -1 when the user backs out.
 */
public class AuthenticatorSelectorActivity extends Activity {

    private void finishWith(int selectedIndex) {
        Intent data = new Intent();
        data.putExtra("selectedIndex", selectedIndex);
        // RESULT_OK is returned for -1 as well, so the result code alone does not show a
        // cancellation.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> titles = getIntent().getStringArrayListExtra("authenticatorTitles");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                titles != null ? titles : new ArrayList<String>()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into the titles list, so the caller has to pass titles
                // in the same order as its groups.
                finishWith(position);
            }
        });
        setContentView(list);
    }

    @Override
    public void onBackPressed() {
        finishWith(-1);
    }
}
