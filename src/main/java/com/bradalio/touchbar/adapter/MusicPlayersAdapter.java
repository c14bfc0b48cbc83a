/*
 * Lists music players by display name with their app icons, taking the name and the package from
 * two arrays at the same index. Tapping a row saves that package under the music-player key in
 * TouchBarPreference, then stops and restarts TouchBarService.
 */
package com.bradalio.touchbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.service.TouchBarService;

public class MusicPlayersAdapter extends RecyclerView.Adapter<MusicPlayersAdapter.MyViewHolder> {
    private final CharSequence[] musicPlayers;
    private final CharSequence[] musicPlayersPackages;
    private final Context context;
    private PackageManager packageManager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    private Intent startTouchBarService;

    /**
     * The two arrays are paired by position. getItemCount uses musicPlayers, so
     * musicPlayersPackages must be at least as long for every row to bind.
     */
    public MusicPlayersAdapter(Context context, CharSequence[] musicPlayers, CharSequence[] musicPlayersPackages) {
        this.context = context;
        this.musicPlayers = musicPlayers;
        this.musicPlayersPackages = musicPlayersPackages;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public MusicPlayersAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unlike the other subdock adapters, this one does not tint the background, so the tile
        // keeps the layout's own color.
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.subdock_item, parent, false);
        return new MyViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(final MusicPlayersAdapter.MyViewHolder holder, final int position) {
        try {
            // A missing package clears the icon, but the label and click handler are still
            // applied.
            holder.musicPlayerIcon.setImageDrawable(packageManager.getApplicationIcon(String.valueOf(musicPlayersPackages[position])));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.musicPlayerIcon.setImageDrawable(null);
        }
        holder.musicPlayer.setText(musicPlayers[position]);
        holder.musicPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE).edit();
                preferences = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
                // Only the package name is stored; the display name is not saved.
                editor.putString(context.getResources().getString(R.string.music_player_key), String.valueOf(musicPlayersPackages[position]));
                editor.apply();

                // The restart follows the save on every tap, including when the already selected
                // player is chosen again.
                startTouchBarService = new Intent(context, TouchBarService.class);
                context.stopService(startTouchBarService);
                context.startService(startTouchBarService);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count comes from the display-name array alone.
        return musicPlayers.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView musicPlayer;
        ImageView musicPlayerIcon;
        public LinearLayout musicPlayerLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            musicPlayerLayout = itemView.findViewById(R.id.item_layout);
            musicPlayer = itemView.findViewById(R.id.app_name);
            // The icon view keeps its visibility as inflated; this adapter neither forces it on
            // nor hides it.
            musicPlayerIcon = itemView.findViewById(R.id.app_item_icon);
        }
    }
}
