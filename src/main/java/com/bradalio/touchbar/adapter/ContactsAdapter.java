/*
 * Shows one text-only tile per contact name passed in. Tapping a tile looks up that name's phone
 * number in the contacts provider, places a direct call to it, then stops and restarts
 * TouchBarService. The lookup runs on every tap rather than at bind time, so each tap queries the
 * provider again.
 */
package com.bradalio.touchbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.service.TouchBarService;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {
    private final CharSequence[] contacts;
    private final Context context;
    private Intent startTouchBarService;

    public ContactsAdapter(Context context, CharSequence[] contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public ContactsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.subdock_item, parent, false);
        GradientDrawable drawable = (GradientDrawable) inflatedView.getBackground();
        // Same tint as the other subdock tiles: the saved button color, or colorButton when none
        // is saved.
        drawable.setColor(context.getSharedPreferences("TouchBarPreference", Context.MODE_PRIVATE).getInt(context.getResources().getString(R.string.buttons_color_key), context.getResources().getColor(R.color.colorButton)));

        return new MyViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(final ContactsAdapter.MyViewHolder holder, final int position) {
        holder.name.setText(contacts[position]);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE
                // permission. When getNumber finds nothing, the URI is just "tel:".
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getNumber(contacts[position].toString(), context)));
                context.startActivity(callIntent);

                // The service restart follows every tap, after the call intent has been handed to
                // startActivity.
                startTouchBarService = new Intent(context, TouchBarService.class);
                context.stopService(startTouchBarService);
                context.startService(startTouchBarService);

            }
        });
    }

    /**
     * Scans every phone row and compares display names ignoring case. The first match wins, so
     * duplicate names all resolve to one number. Dashes are removed, so "555-123-4567" becomes
     * "5551234567". Returns "" when nothing matches, also when there are no phone rows or a row
     * has no name.
     */
    private String getNumber(String name, Context context) {
        Uri uris = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Null selection and sort order request every phone row in the provider's default order,
        // and that order decides which row counts as first for duplicate names.
        Cursor cursor = context.getContentResolver().query(uris, projection, null, null, null);
        // Column indices are resolved once before the loop, since the projection fixes the columns
        // for all rows.
        int indexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (cursor.moveToFirst())
        do {
            String cname = cursor.getString(indexName);
            String cnumber = cursor.getString(indexNumber);
            if (name.equalsIgnoreCase(cname)) {
                // Closed before the early return so a match does not leave the cursor open.
                cursor.close();
                return cnumber.replace("-", "");
            }

        } while (cursor.moveToNext());
        cursor.close();
        return "";
    }

    @Override
    public int getItemCount() {
        // One tile per name, so an empty array shows nothing.
        return contacts.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;
        public LinearLayout layout;

        public MyViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_layout);
            name = itemView.findViewById(R.id.app_name);
            icon = itemView.findViewById(R.id.app_item_icon);

            // Hides the icon so the shared subdock_item tile shows only the contact name.
            icon.setVisibility(View.GONE);
        }
    }
}
