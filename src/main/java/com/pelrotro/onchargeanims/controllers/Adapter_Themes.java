/*
 * Shows the theme list in a RecyclerView, in the reverse of the order given. Each row shows the
 * title, a thumbnail and a pin. A theme with no localImageURL loads its thumbnail from the server
 * and shows a download button. A downloaded theme loads its local image and hides the button. The
 * pin is coloured when the theme's id equals Activity_Config.selectedThemeId. Each view holder
 * renumbers its title, image and download views with the click-type constants and forwards taps
 * with that type and the theme to the registered ItemClickListener.
 */
package com.pelrotro.onchargeanims.controllers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelrotro.onchargeanims.R;
import com.pelrotro.onchargeanims.communication.Constants;
import com.pelrotro.onchargeanims.storage.DataObjects;
import com.pelrotro.onchargeanims.views.Activity_Config;
import com.pelrotro.onchargeanims.views.components.CustomSquareView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class Adapter_Themes extends RecyclerView.Adapter<Adapter_Themes.ViewHolder> {

    private static final String TAG = "Adap_Themes";
    private Context appContext;
    private ArrayList<DataObjects.DataObject_Theme> themesArray;
    private ItemClickListener mClickListener;

    public Adapter_Themes(Context context, ArrayList<DataObjects.DataObject_Theme> themesArray, String excludeId) {
        this.appContext = context;
        this.themesArray = themesArray;
        // The caller's own list is reversed in place, so the caller also sees the new order. All
        // positions index into the reversed list.
        Collections.reverse(this.themesArray);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_one_theme, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        try {
            holder.themeTitleView.setText(themesArray.get(position).getValue("title"));
            // A theme counts as downloaded once localImageURL is non-empty; DownloadThemeFile sets
            // this value.
            if (TextUtils.isEmpty(themesArray.get(position).getValue("localImageURL"))) {
                // The thumbnail's file name comes from the themeThumbnail key in the theme's
                // dataJSON and is joined to the general uploads path.
                String themeIconUrl = Constants.getAssetsUrl("uploads/general/" + new JSONObject(themesArray.get(position).getValue("dataJSON")).getString("themeThumbnail"));
                Log.v(TAG, "Full icon url: " + themeIconUrl);
                Glide.with(appContext).asBitmap().load(themeIconUrl).into(holder.themeImageView);
                holder.themeDownloadView.setVisibility(View.VISIBLE);
            } else {
                Glide.with(appContext).asBitmap().load(themesArray.get(position).getValue("localImageURL")).into(holder.themeImageView);
                holder.themeDownloadView.setVisibility(View.GONE);
            }
            // A missing _id throws here; the catch below leaves the row as bound so far.
            if (themesArray.get(position).getValue("_id").equals(Activity_Config.selectedThemeId)) {
                holder.themeTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pin_color, 0, 0, 0);
            } else {
                holder.themeTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pin_grey, 0, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return themesArray.size();
    }

    /**
     * Returns null for a position past the end instead of throwing.
     */
    private DataObjects.DataObject_Theme getItem(int position) {
        return (themesArray.size() > position) ? themesArray.get(position) : null;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * clickType is one of the three THEME_CLICK_TYPE constants set as view ids in ViewHolder.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int clickType, DataObjects.DataObject_Theme themeObject);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout entireThemeLayout;
        TextView themeTitleView;
        CustomSquareView themeImageView;
        ImageView themeDownloadView;

        ViewHolder(View itemView) {
            super(itemView);
            // The whole-row layout has no click listener; only the three child views react to
            // taps.
            entireThemeLayout = itemView.findViewById(R.id.entireThemeLayout);
            themeTitleView = itemView.findViewById(R.id.themeTitle);
            // Layout ids are replaced with the click types so onClick and the listener can tell
            // title, image and download apart; findViewById with the layout ids no longer finds
            // these views.
            themeTitleView.setId(Constants.THEME_CLICK_TYPE_TITLE);
            themeImageView = itemView.findViewById(R.id.themeImage);
            themeImageView.setId(Constants.THEME_CLICK_TYPE_IMAGE);
            themeDownloadView = itemView.findViewById(R.id.themeDownload);
            themeDownloadView.setId(Constants.THEME_CLICK_TYPE_DOWNLOAD);

            themeTitleView.setOnClickListener(this);
            themeImageView.setOnClickListener(this);
            themeDownloadView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // A tap while the list is being updated has no position yet and is ignored.
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Because of the renumbering in the constructor, the view id is the click type
                // itself.
                int viewId = view.getId();
                DataObjects.DataObject_Theme dataObject = getItem(getAdapterPosition());
                // For a theme not yet downloaded only the download button passes through; other
                // clicks show a toast. A null theme still reaches the listener.
                if (viewId != Constants.THEME_CLICK_TYPE_DOWNLOAD && dataObject != null && TextUtils.isEmpty(dataObject.getValue("localImageURL"))) {
                    Log.w(TAG, "User needs to download theme first");
                    Toast.makeText(appContext, appContext.getString(R.string.please_download_theme_first), Toast.LENGTH_LONG).show();
                } else {
                    mClickListener.onItemClick(view, viewId, dataObject);
                }
            }
        }
    }
}
