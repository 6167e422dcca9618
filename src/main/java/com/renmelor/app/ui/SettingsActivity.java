/*
 * Settings screen: binds an alerts switch to Store, answers the password item with a note that
 * sign-in uses email codes, clears recent searches on request and shows a fixed version string.
 */
package com.renmelor.app.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.renmelor.app.R;
import com.renmelor.app.data.Store;
import com.renmelor.app.util.Ui;

public class SettingsActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        Ui.bar(this, "Settings");

        SwitchCompat sw = findViewById(R.id.alerts);
        // The saved value is set before the listener is attached, so showing it does not write
        // back to Store.
        sw.setChecked(Store.alerts());
        sw.setOnCheckedChangeListener((v,c) -> Store.setAlerts(c));

        findViewById(R.id.pw).setOnClickListener(v -> Ui.toast(this, "Accounts use email login codes — no password to change."));
        findViewById(R.id.clear).setOnClickListener(v -> { Store.clearRecents(); Ui.toast(this, "Recent searches cleared"); });
        ((TextView) findViewById(R.id.ver)).setText("Version 3.2.16 (26)");
    }
}
