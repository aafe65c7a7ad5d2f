/*
 * RecyclerView adapter that binds JokeItem entries onto the community card layout and shows only
 * the title, text, picture, caption, share and read-aloud controls. Each bind first resets
 * visibility and then hides the empty parts. It loads the picture through Glide and routes sharing
 * to a helper CommunityWitzeAdapter built over the same list. Dark colours are applied when the
 * flag was set at construction. Whether the read-aloud button appears depends on
 * MainActivity.ttsReady at the moment of binding.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Cards of the jokes of the day. Uses the community joke card layout and holder; the community
 * parts (likes, comments, save, settings) stay hidden. Sharing goes through the community
 * adapter's text and picture share. context must be a MainActivity.
 */
public class WitzeDesTagesAdapter extends RecyclerView.Adapter<CommunityWitzeAdapter.WitzCardHolder> {

    private List<JokeItem> jokes;
    private Context context;
    private boolean darkMode;
    /**
     * Only used for its share methods; it never binds cards.
     */
    private CommunityWitzeAdapter cardActions;

    public WitzeDesTagesAdapter(List<JokeItem> jokes, Context context, boolean darkMode) {
        this.jokes = jokes;
        this.context = context;
        this.darkMode = darkMode;
        // Gets the same jokes list, context and dark flag as this adapter.
        this.cardActions = new CommunityWitzeAdapter(jokes, context, darkMode);
    }

    @Override
    public CommunityWitzeAdapter.WitzCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_menu_community_witze_cards, parent, false);

        // Reuses the community holder, so the same view ids and fields apply to these cards.
        return new CommunityWitzeAdapter.WitzCardHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CommunityWitzeAdapter.WitzCardHolder holder, int position) {
        final JokeItem joke = jokes.get(position);

        // Set on every bind, so every card gets the same yellow background in both light and dark
        // mode.
        holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.md_yellow_500));

        // Holders are recycled, so everything hidden below for one joke is shown again first.
        holder.imageView.setVisibility(View.VISIBLE);
        holder.witzView.setVisibility(View.VISIBLE);
        holder.underContentView.setVisibility(View.VISIBLE);
        holder.bottomLine.setVisibility(View.VISIBLE);
        // Likes, save and settings are hidden on every bind rather than left to the layout,
        // because the holder class also serves community cards.
        holder.likesCommentWrapper.setVisibility(View.GONE);
        holder.saveButton.setVisibility(View.GONE);
        holder.settingButton.setVisibility(View.GONE);

        // The "" + concatenation turns non-String fields such as showText into text and writes
        // "null" for a null value instead of throwing.
        holder.idView.setText("" + joke.id);
        holder.titleView.setText("" + joke.title);
        holder.witzView.setText("" + joke.joke);
        holder.underContentView.setText("" + joke.textUnderContent);
        holder.shareView.setText("" + joke.share);
        holder.showTextView.setText("" + joke.showText);

        // showText 0 hides the text even when it is not empty; these equals calls require joke,
        // textUnderContent and imageUrl to be non-null.
        if (joke.joke.equals("") || joke.showText == 0) {
            holder.witzView.setVisibility(View.GONE);
        }

        if (joke.textUnderContent.equals("")) {
            holder.underContentView.setVisibility(View.GONE);
            holder.bottomLine.setVisibility(View.GONE);
        }

        if (joke.imageUrl.equals("")) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            Glide.with(holder.imageView.getContext())
                    .load(joke.imageUrl)
                    .placeholder(new ColorDrawable(Color.WHITE))
                    .into(holder.imageView);
        }

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A picture share needs both share mode "bild" and a URL. Any other mode, or
                // "bild" with an empty URL, shares the joke text instead.
                if (joke.share.equals("bild") && !joke.imageUrl.equals("")) {
                    cardActions.prepareImageShare(holder, joke.imageUrl);
                } else {
                    cardActions.shareText(joke.joke);
                }
            }
        });

        // Read at bind time: cards bound before speech was ready keep the button hidden until they
        // are bound again.
        if (!((MainActivity) context).ttsReady) {
            holder.ttsButton.setVisibility(View.GONE);
        } else {
            holder.ttsButton.setVisibility(View.VISIBLE);
            holder.ttsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) context).speakText(joke.joke);
                }
            });
        }

        // darkMode is fixed at construction, so every card of one adapter gets the same colours
        // and nothing has to switch them back.
        if (darkMode) {
            holder.witzView.setBackgroundColor(Color.parseColor("#000000"));
            holder.witzView.setTextColor(Color.parseColor("#FFFFFF"));
            holder.underContentView.setBackgroundColor(Color.parseColor("#000000"));
            holder.bottomContainer.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public int getItemCount() {
        return jokes.size();
    }
}
