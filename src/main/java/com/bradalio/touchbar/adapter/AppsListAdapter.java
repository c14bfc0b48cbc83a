/*
 * Lists apps by package name so the user can pick a preferred dock for each one. Each row shows
 * the app icon, its label and the saved dock. Tapping a row opens a dialog of the docks_entries
 * strings. The choice is saved under the dock-per-app key plus the package name as "package@dock"
 * and shown on the row at once. Every bind reads that value back and splits it at "@".
 */
package com.bradalio.touchbar.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.touchbar.R;

public class AppsListAdapter extends RecyclerView.Adapter<AppsListAdapter.MyViewHolder> {

    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private final CharSequence[] appsListPackage;
    private final Context context;
    private PackageManager packageManager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String[] docksEntries;

    public AppsListAdapter(Context context, CharSequence[] appsListPackage) {
        this.context = context;
        this.appsListPackage = appsListPackage;
        this.packageManager = context.getPackageManager();

        // Loaded once, so the dialog items and the dock text written to preferences come from the
        // same array for the adapter's lifetime.
        docksEntries = context.getResources().getStringArray(R.array.docks_entries);
        preferences = this.context.getSharedPreferences("TouchBarPreference", Context.MODE_PRIVATE);
        // A second lookup of the same preference file, so this editor writes to the file that
        // preferences reads.
        editor = this.context.getSharedPreferences("TouchBarPreference", Context.MODE_PRIVATE).edit();
    }

    @Override
    public AppsListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.dock_per_app_item, parent, false);
        return new MyViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(final AppsListAdapter.MyViewHolder holder, final int position) {
        try {
            holder.appIcon.setImageDrawable(packageManager.getApplicationIcon(String.valueOf(appsListPackage[position])));

            // The stored value is read twice; null means no dock has been chosen for this package.
            // For "com.example.app@Dock 1" the split gives the package "com.example.app" and the
            // dock "Dock 1".
            String[] appDock = preferences.getString(context.getResources().getString(R.string.dock_per_app_key) + String.valueOf(appsListPackage[position]), null)  == null ? null :  preferences.getString(context.getResources().getString(R.string.dock_per_app_key) + String.valueOf(appsListPackage[position]),null).split("@");
            if (appDock != null) {
                String packageName = appDock[0];
                // Values written by the dialog below always contain "@", so index 1 exists for
                // them.
                String dock = appDock[1];

                // The label here comes from the stored package, not from the list entry.
                holder.appName.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)));
                // The preferred_dock string is a prefix with the dock name appended directly. The
                // else branch shows the prefix alone.
                holder.appDock.setText(context.getResources().getString(R.string.preferred_dock) + dock);
            } else {
                holder.appName.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(String.valueOf(appsListPackage[position]), PackageManager.GET_META_DATA)));
                holder.appDock.setText(context.getResources().getString(R.string.preferred_dock));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.appIcon.setImageDrawable(null);
            holder.appName.setText(null);
            holder.appDock.setText(null);
        }
        holder.appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog from the root view's context. The builder and
                // alertDialog fields are overwritten, so they hold only the most recent dialog.
                builder = new AlertDialog.Builder(v.getRootView().getContext());
                builder.setTitle(R.string.select_preferred_dock);

                builder.setItems(docksEntries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes docksEntries directly because the dialog items are that
                        // same array. One key per package means choosing again overwrites the
                        // earlier choice.
                        editor.putString(context.getResources().getString(R.string.dock_per_app_key)+String.valueOf(appsListPackage[position]), String.valueOf(appsListPackage[position]) + "@" + docksEntries[which]);
                        editor.apply();
                        // Updates the row immediately instead of waiting for a rebind. apply
                        // writes to disk in the background, but later reads through the
                        // preferences object already see the new value.
                        holder.appDock.setText(context.getResources().getString(R.string.preferred_dock) + docksEntries[which]);
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return appsListPackage.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
            appLayout = itemView.findViewById(R.id.dock_per_app_item_layout);
            appName = itemView.findViewById(R.id.dock_per_app_item_title);
            appIcon = itemView.findViewById(R.id.dock_per_app_item_icon);
            appDock = itemView.findViewById(R.id.dock_per_app_item_dock);
        }

        RelativeLayout appLayout;
        TextView appName,appDock;
        ImageView appIcon;
    }

}
