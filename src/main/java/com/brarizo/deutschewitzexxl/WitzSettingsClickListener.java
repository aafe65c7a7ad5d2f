package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Settings button of one community joke card. Opens the cards_settings popup: hide the card,
 * share it (text or picture by its share mode), block its author or report the joke. The values
 * are the ones the card was bound with.
 */
public class WitzSettingsClickListener implements View.OnClickListener {

    private CommunityWitzeAdapter adapter;
    private CommunityWitzeAdapter.WitzCardHolder holder;
    private String witzId;
    private String shareText;
    private String shareMode;
    private String imageUrl;
    private String authorId;

    public WitzSettingsClickListener(CommunityWitzeAdapter adapter, CommunityWitzeAdapter.WitzCardHolder holder, String witzId,
                                     String shareText, String shareMode, String imageUrl, String authorId) {
        this.adapter = adapter;
        this.holder = holder;
        this.witzId = witzId;
        this.shareText = shareText;
        this.shareMode = shareMode;
        this.imageUrl = imageUrl;
        this.authorId = authorId;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(adapter.context, v);
        popup.inflate(R.menu.cards_settings);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_1:
                        // hide: remove the card where it is now
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            break;
                        }
                        adapter.witze.remove(position);
                        adapter.notifyItemRemoved(position);
                        // The other cards captured their positions at bind time, so they are
                        // bound again.
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                        break;
                    case R.id.action_2:
                        switch (shareMode) {
                            case "text": adapter.shareText(shareText); break;
                            case "bild": adapter.prepareImageShare(holder, imageUrl); break;
                        }
                        break;
                    case R.id.action_3:
                        adapter.showBlockUserDialog(authorId);
                        break;
                    case R.id.action_4:
                        adapter.showReportDialog(witzId);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }
}
