/*
 * Holds the settings screen for three docks of four buttons each. Each ButtonLayout shows the icon
 * of the action string stored under its own preference key. Tapping a button lists the choices
 * from button_entries and button_values; the pick is stored, the icon is updated, runtime
 * permissions are asked for "flashlight" and "phone", and TouchBarService is restarted. A second
 * part edits the apps switcher: a multi-choice dialog of launcher apps stored as a string set, and
 * a card that flips a stored flag for showing app names. All reads and writes go to the
 * "TouchBarPreference" file through one reader and one shared editor.
 */
package com.bradalio.touchbar.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.custom.ButtonLayout;
import com.bradalio.touchbar.custom.CardLayout;
import com.bradalio.touchbar.service.TouchBarService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityButtonsDocks extends AppCompatActivity {

    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    /**
     * The stored action strings of the three docks, four slots each. They are read only in
     * onCreate; later picks update the icons directly, not these fields.
     */
    String primaryOne, primaryTwo, primaryThree, primaryFour;
    String secondaryOne, secondaryTwo, secondaryThree, secondaryFour;
    String terziaryOne, terziaryTwo, terziaryThree, terziaryFour;

    ButtonLayout firstDock1Button, firstDock2Button, firstDock3Button, firstDock4Button;
    ButtonLayout secondDock1Button, secondDock2Button, secondDock3Button, secondDock4Button;
    ButtonLayout thirdDock1Button, thirdDock2Button, thirdDock3Button, thirdDock4Button;

    CardLayout appsSwitcherCard;
    List<ResolveInfo> pkgAppsList;
    PackageManager pm;
    /**
     * Parallel arrays for the apps-switcher dialog: index i holds the label, the package name and
     * the box state of the i-th launcher activity after sorting by display name.
     */
    CharSequence[] entries;
    CharSequence[] entryValues;
    boolean[] entryChecks;
    Set<String> selectedPackages;

    ImageButton refresh, back;

    Intent startTouchBarService;

    AdView adView;

    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    /**
     * Only onRequestPermissionsResult sets these, and only to true. A new activity instance starts
     * with all of them false, so its first pick of "flashlight" or "phone" always calls
     * requestPermissions.
     */
    boolean permissionGrantedFlashlight, permissionGrantedContacts, permissionGrantedCall;
    /**
     * Mirrors the stored names flag, which defaults to true when no value is stored.
     */
    boolean enableNamesAppsBoolean;
    CardLayout appsSwitcherOptionsCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buttons_docks);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startTouchBarService = new Intent(this, TouchBarService.class);

        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyServiceRunning()) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        setDrawable();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //editing shared preferences file
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        //get shared preferences values for primary dock buttons
        primaryOne = preferences.getString(getResources().getString(R.string.primary_one_key), "brightness");
        primaryTwo = preferences.getString(getResources().getString(R.string.primary_two_key), "media");
        primaryThree = preferences.getString(getResources().getString(R.string.primary_three_key), "ringtone");
        primaryFour = preferences.getString(getResources().getString(R.string.primary_four_key), "google");

        //get shared preferences values for secondary dock buttons
        secondaryOne = preferences.getString(getResources().getString(R.string.secondary_one_key), "wifi");
        secondaryTwo = preferences.getString(getResources().getString(R.string.secondary_two_key), "data");
        secondaryThree = preferences.getString(getResources().getString(R.string.secondary_three_key), "airplane");
        secondaryFour = preferences.getString(getResources().getString(R.string.secondary_four_key), "bluetooth");

        //get shared preferences value for terziary dock buttons
        terziaryOne = preferences.getString(getResources().getString(R.string.terziary_one_key), "appsSwitcher");
        terziaryTwo = preferences.getString(getResources().getString(R.string.terziary_two_key), "whatsapp");
        terziaryThree = preferences.getString(getResources().getString(R.string.terziary_three_key), "rotation");
        terziaryFour = preferences.getString(getResources().getString(R.string.terziary_four_key), "camera");

        //define primary dock buttons layout
        firstDock1Button = findViewById(R.id.first_dock_1_button);
        // setButton binds the slot's preference key to the button's click dialog, and setDrawable
        // shows the value read above. The same pair of calls repeats for all twelve buttons.
        setButton(firstDock1Button, getResources().getString(R.string.primary_one_key));
        setDrawable(firstDock1Button, primaryOne);

        firstDock2Button = findViewById(R.id.first_dock_2_button);
        setButton(firstDock2Button, getResources().getString(R.string.primary_two_key));
        setDrawable(firstDock2Button, primaryTwo);

        firstDock3Button = findViewById(R.id.first_dock_3_button);
        setButton(firstDock3Button, getResources().getString(R.string.primary_three_key));
        setDrawable(firstDock3Button, primaryThree);

        firstDock4Button = findViewById(R.id.first_dock_4_button);
        setButton(firstDock4Button, getResources().getString(R.string.primary_four_key));
        setDrawable(firstDock4Button, primaryFour);

        //define secondary dock buttons layout
        secondDock1Button = findViewById(R.id.second_dock_1_button);
        setButton(secondDock1Button, getResources().getString(R.string.secondary_one_key));
        setDrawable(secondDock1Button, secondaryOne);

        secondDock2Button = findViewById(R.id.second_dock_2_button);
        setButton(secondDock2Button, getResources().getString(R.string.secondary_two_key));
        setDrawable(secondDock2Button, secondaryTwo);

        secondDock3Button = findViewById(R.id.second_dock_3_button);
        setButton(secondDock3Button, getResources().getString(R.string.secondary_three_key));
        setDrawable(secondDock3Button, secondaryThree);

        secondDock4Button = findViewById(R.id.second_dock_4_button);
        setButton(secondDock4Button, getResources().getString(R.string.secondary_four_key));
        setDrawable(secondDock4Button, secondaryFour);

        //define terziary dock buttons layout
        thirdDock1Button = findViewById(R.id.third_dock_1_button);
        setButton(thirdDock1Button, getResources().getString(R.string.terziary_one_key));
        setDrawable(thirdDock1Button, terziaryOne);

        thirdDock2Button = findViewById(R.id.third_dock_2_button);
        setButton(thirdDock2Button, getResources().getString(R.string.terziary_two_key));
        setDrawable(thirdDock2Button, terziaryTwo);

        thirdDock3Button = findViewById(R.id.third_dock_3_button);
        setButton(thirdDock3Button, getResources().getString(R.string.terziary_three_key));
        setDrawable(thirdDock3Button, terziaryThree);

        thirdDock4Button = findViewById(R.id.third_dock_4_button);
        setButton(thirdDock4Button, getResources().getString(R.string.terziary_four_key));
        setDrawable(thirdDock4Button, terziaryFour);

        // Lists every launcher activity, so a package with two launcher activities appears as two
        // entries.
        Intent filter = new Intent(Intent.ACTION_MAIN, null);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm = getPackageManager();
        pkgAppsList = getPackageManager().queryIntentActivities(filter, 0);

        entries = new CharSequence[pkgAppsList.size()];
        entryValues = new CharSequence[pkgAppsList.size()];

        int i = 0;
        // Sorting comes before the arrays are filled, so each dialog index maps to the same app in
        // entries and entryValues.
        Collections.sort(pkgAppsList,
                new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo ri : pkgAppsList) {
            entries[i] = ri.loadLabel(getPackageManager());
            entryValues[i] = ri.activityInfo.packageName;
            i++;
        }

        // The set starts from the stored apps, and their boxes start checked, so Done keeps what
        // was stored before this screen opened.
        entryChecks = new boolean[entries.length];
        // The stored set is copied into a new HashSet, because the set returned by
        // SharedPreferences must not be changed. Boxes start checked for the stored packages.
        selectedPackages = new HashSet<>(preferences.getStringSet(getResources().getString(R.string.apps_switcher_key), new HashSet<String>()));
        for (int j = 0; j < entryValues.length; j++)
            entryChecks[j] = selectedPackages.contains(entryValues[j].toString());

        appsSwitcherCard = findViewById(R.id.apps_switcher_card);
        appsSwitcherCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityButtonsDocks.this);
                builder.setTitle(getResources().getString(R.string.apps_switcher_option));
                builder.setMultiChoiceItems(entries, entryChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Keeps entryChecks in step with the box the user changed. Both this array
                        // and selectedPackages outlive the dialog, so unsaved picks still show
                        // when it is reopened.
                        entryChecks[which] = isChecked;
                        if (isChecked) {
                            selectedPackages.add(entryValues[which].toString());
                        } else {
                            selectedPackages.remove(entryValues[which].toString());
                            // A package listed twice stays while another of its entries is checked.
                            for (int j = 0; j < entryValues.length; j++)
                                if (entryChecks[j] && entryValues[j].equals(entryValues[which]))
                                    selectedPackages.add(entryValues[j].toString());
                        }
                    }
                });
                // Done stores the set but does not restart the service, unlike the names card and
                // the button picks.
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putStringSet(getResources().getString(R.string.apps_switcher_key), selectedPackages);
                        editor.apply();
                    }
                });

                builder.create().show();
            }
        });

        enableNamesAppsBoolean = preferences.getBoolean(getResources().getString(R.string.apps_switcher_names_key), true);
        appsSwitcherOptionsCard = findViewById(R.id.apps_switcher_options_card);
        appsSwitcherOptionsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again from the file on every tap instead of trusting the field.
                // A stored true writes false and turns the card off; the next tap writes true.
                enableNamesAppsBoolean = preferences.getBoolean(getResources().getString(R.string.apps_switcher_names_key), true);
                editor.putBoolean(getResources().getString(R.string.apps_switcher_names_key), !enableNamesAppsBoolean);
                editor.apply();
                appsSwitcherOptionsCard.setOn(!enableNamesAppsBoolean);
                restartTouchBar();
            }
        });
        // Sets the card's first state from the stored flag, which is true when nothing is stored.
        appsSwitcherOptionsCard.setOn(enableNamesAppsBoolean);
    }

    /**
     * Scans every running service and matches on the full class name of TouchBarService. It
     * returns false when no entry matches.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TouchBarService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows ic_stop while the service runs and ic_start otherwise, so the refresh icon names what
     * a tap will do.
     */
    public void setDrawable() {
        if (isMyServiceRunning()) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * key is the preference key of one dock slot. Both parameters are final so the click and item
     * listeners can capture them and write to that same slot each time.
     */
    public void setButton(final ButtonLayout button, final String key) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityButtonsDocks.this);

                // The two arrays must list the same choices in the same order: position which of
                // the label list is stored as position which of the value list.
                String[] entries = getResources().getStringArray(R.array.button_entries);
                final CharSequence entryValues[] = getResources().getStringArray(R.array.button_values);

                builder.setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The cast is needed because the values are held as CharSequence although
                        // getStringArray returns String elements.
                        editor.putString(key, (String) entryValues[which]);
                        editor.apply();

                        // Updates the icon at once with the same value that was just stored,
                        // without reloading the screen.
                        setDrawable(button, (String) entryValues[which]);

                        // The choice is saved before any permission is asked for, so it stays
                        // stored even if the permission is refused. "flashlight" asks for CAMERA.
                        // "phone" asks for READ_CONTACTS and CALL_PHONE in one request, with
                        // request code 2.
                        if (entryValues[which].equals("flashlight")) {
                            if (!permissionGrantedFlashlight) {
                                ActivityCompat.requestPermissions(ActivityButtonsDocks.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        1);
                            }
                        } else if (entryValues[which].equals("phone")) {
                            if (!permissionGrantedContacts || !permissionGrantedCall) {
                                ActivityCompat.requestPermissions(ActivityButtonsDocks.this,
                                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE},
                                        2);
                            }
                        }
                        // requestPermissions returns before the user answers, so the service
                        // restarts with the new choice while the permission prompt may still be
                        // open.
                        restartTouchBar();
                    }
                });
                builder.create().show();
            }

        });
    }

    /**
     * Maps a stored action string to its icon. A value with no matching case leaves the button's
     * current icon unchanged.
     */
    public void setDrawable(ButtonLayout button, String value) {
        switch (value) {
            case "appsSwitcher":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
                break;
            case "wifi":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_wifi));
                break;
            case "bluetooth":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_bluetooth));
                break;
            case "rotation":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_rotation));
                break;
            case "brightness":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                break;
            case "media":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_volume));
                break;
            case "ringtone":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_ring));
                break;
            case "google":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_google));
                break;
            case "camera":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_camera));
                break;
            case "flashlight":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_flashlight_on));
                break;
            case "phone":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_phone));
                break;
            case "whatsapp":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
                break;
            case "airplane":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_airplane));
                break;
            case "data":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_data_on));
                break;
        }
    }

    /**
     * stopService on a service that is not running does nothing, so this always leaves the service
     * started.
     */
    public void restartTouchBar() {
        stopService(startTouchBarService);
        startService(startTouchBarService);
        // The service runs afterwards, so the next tap of the refresh button stops it.
        refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            // The torch's request asks for CAMERA alone, the phone's for READ_CONTACTS and
            // CALL_PHONE in that order. An empty array, as for an interrupted request, leaves the
            // flags unchanged.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a grant sets the flag. A refusal leaves it false, so the next
                    // "flashlight" pick asks again.
                    permissionGrantedFlashlight = true;
                }
                break;
            }
            case 2: {
                // Both checks need two results. A reply with only one element sets neither flag,
                // even if its single result is a grant.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGrantedContacts = true;
                }
                // Each of the two permissions sets its own flag, so a reply that grants contacts
                // and refuses calls still asks again on the next "phone" pick.
                if (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionGrantedCall = true;
                }
                break;
            }
            // Code 3 reads only the first result and can set only the call flag.
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGrantedCall = true;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
