/*
 * Offers one button that toggles the global policy_control setting: if it reads exactly
 * immersive.navigation=* it is set to null*, and otherwise to immersive.navigation=*.
 */
package com.bradalio.touchbar.ui;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalio.touchbar.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActivityImmersive extends AppCompatActivity {

    FloatingActionButton immersiveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersive);

        immersiveButton = findViewById(R.id.immersive_button);
        immersiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is an exact string match, so any other value, including null when the
                // setting is unset, counts as off and the click writes immersive.navigation=*.
                if ("immersive.navigation=*".equals(Settings.Global.getString(getContentResolver(), "policy_control"))) {
                    Settings.Global.putString(getContentResolver(), "policy_control", "null*");
                } else {
                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.navigation=*");
                }
            }
        });
    }

}
