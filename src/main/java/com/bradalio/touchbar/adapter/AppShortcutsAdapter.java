/*
 * Fills a RecyclerView with one tile per package name passed in, showing the installed app's icon
 * and label on a background tinted with the saved button color. Tapping a tile launches the app
 * when it has a launch intent, then stops and restarts TouchBarService. Preferences from the
 * TouchBarPreference file are read again each time a view is created or bound, so color and
 * name-visibility changes appear as rows are created or rebound.
 */
package com.bradalio.touchbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.service.TouchBarService;

public class AppShortcutsAdapter extends RecyclerView.Adapter<AppShortcutsAdapter.MyViewHolder> {
    private final CharSequence[] appShortcutsPackages;
    private final Context context;
    private PackageManager packageManager;
    private SharedPreferences preferences;
    private final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    private Intent startTouchBarService;

    /**
     * Keeps a reference to the caller's array rather than a copy, so changes the caller makes to
     * it show up on the next bind.
     */
    public AppShortcutsAdapter(Context context, CharSequence[] appShortcutsPackages) {
        this.context = context;
        this.appShortcutsPackages = appShortcutsPackages;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public AppShortcutsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.subdock_item, parent, false);

        // The cast requires the subdock_item background to be a GradientDrawable. The tint falls
        // back to colorButton when no color has been saved.
        GradientDrawable drawable = (GradientDrawable) inflatedView.getBackground();
        preferences = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
        drawable.setColor(preferences.getInt(context.getResources().getString(R.string.buttons_color_key), context.getResources().getColor(R.color.colorButton)));

        return new MyViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(final AppShortcutsAdapter.MyViewHolder holder, final int position) {
        try {
            // If the package is not installed, NameNotFoundException skips the icon, label and
            // name-visibility updates, and the catch clears the icon and label instead.
            holder.appIcon.setImageDrawable(packageManager.getApplicationIcon(String.valueOf(appShortcutsPackages[position])));

            holder.appName.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(String.valueOf(appShortcutsPackages[position]), PackageManager.GET_META_DATA)));

            preferences = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
            // Names show by default; only a saved false under the apps-switcher-names key hides
            // them.
            if (preferences.getBoolean(context.getResources().getString(R.string.apps_switcher_names_key), true))
                holder.appName.setVisibility(View.VISIBLE);
            else
                holder.appName.setVisibility(View.GONE);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.appIcon.setImageDrawable(null);
            holder.appName.setText(null);
        }
        holder.appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A package with no launcher activity, or no longer installed, has no launch intent.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(String.valueOf(appShortcutsPackages[position]));
                if (launchIntent != null)
                    context.startActivity(launchIntent);
                // The service is stopped and started on every tap, after the launch attempt, even
                // when no launch intent was found.
                startTouchBarService = new Intent(context, TouchBarService.class);
                context.stopService(startTouchBarService);
                context.startService(startTouchBarService);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the array length, so an empty array shows no tiles.
        return appShortcutsPackages.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView appName;
        ImageView appIcon;
        public LinearLayout appLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            appLayout = itemView.findViewById(R.id.item_layout);
            appName = itemView.findViewById(R.id.app_name);
            appIcon = itemView.findViewById(R.id.app_item_icon);
            // Forced visible when the holder is created, because ContactsAdapter inflates the same
            // subdock_item layout and hides this view.
            appIcon.setVisibility(View.VISIBLE);
        }
    }
}
