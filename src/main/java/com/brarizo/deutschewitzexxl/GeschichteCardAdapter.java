package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ui.AsyncWorker;

/**
 * Cards of the stories screen (title and text). The delete button removes the card and deletes
 * the stored story through StoryDao.deleteAt on a worker thread.
 */
public class GeschichteCardAdapter extends RecyclerView.Adapter<GeschichteCardAdapter.StoryViewHolder>
{
    private List<CardItem> items;
    private FragmentActivity activity;
    private boolean darkMode = false;
    private menuGeschichte.GeschichteDatabase database;

    public static class StoryViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView titleText;
        protected TextView storyText;
        protected ImageButton deleteButton;

        public StoryViewHolder(View v)
        {
            super(v);
            titleText = (TextView) v.findViewById(R.id.story_title);
            storyText = (TextView) v.findViewById(R.id.story_text);
            deleteButton = (ImageButton) v.findViewById(R.id.story_delete);
        }
    }

    // Deletes one stored story off the main thread
    class DeleteStoryTask extends AsyncWorker {
        @Override
        protected Object doInBackground(Object[] args) {
            database.storyDao().deleteAt(Integer.parseInt((String) args[0]));
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }

    public GeschichteCardAdapter(List<CardItem> items, FragmentActivity activity, boolean darkMode, menuGeschichte.GeschichteDatabase database)
    {
        this.items = items;
        this.activity = activity;
        this.darkMode = darkMode;
        this.database = database;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(activity).inflate(R.layout.story_card, parent, false);
        return new StoryViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final StoryViewHolder holder, int position)
    {
        CardItem item = items.get(position);
        holder.titleText.setText(item.title);
        holder.storyText.setText(item.text);

        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The position is read at click time, since cards above may have been removed.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                CardItem removed = items.remove(currentPosition);
                notifyItemRemoved(currentPosition);
                new DeleteStoryTask().executeWithParams(new String[]{removed.id});
            }
        });

        if (darkMode) {
            holder.itemView.setBackgroundColor(Color.parseColor("#000000"));
            holder.titleText.setTextColor(Color.parseColor("#FFFFFF"));
            holder.storyText.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
