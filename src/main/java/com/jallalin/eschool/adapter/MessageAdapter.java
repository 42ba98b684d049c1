/*
 * Shows a JSON array of message objects in a RecyclerView, with one inflated message_list_item row
 * per element. onCreateViewHolder inflates a row, and its holder looks up the three text views
 * once. onBindViewHolder then fills them from the object at the bound position, reading title (or
 * route), timestamp and message.
 */
package com.jallalin.eschool.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An adapter for displaying messages.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private JSONArray messages;

    public MessageAdapter(JSONArray messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        // A null array gives zero rows, so onBindViewHolder is never reached with a null messages.
        return messages != null ? messages.length() : 0;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        try {

            JSONObject message = messages.getJSONObject(position);

            // Uses title when present and falls back to route; if route is also missing, getString
            // throws JSONException.
            String heading = message.has("title") ? message.getString("title") : message.getString("route");
            holder.routeNumberView.setText(heading);
            holder.dateTimeView.setText(SchoolApi.formatTime(message.getLong("timestamp")));
            holder.messageView.setText(message.getString("message"));

        } catch (JSONException ex) {
            // A missing key or a non-object element is only logged, and the recycled holder's
            // views keep whatever text they already had.
            ex.printStackTrace();
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.message_list_item, viewGroup, false);
        return new MessageViewHolder(itemView);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView routeNumberView;
        TextView dateTimeView;
        TextView messageView;

        MessageViewHolder(View itemView) {
            super(itemView);
            routeNumberView = itemView.findViewById(R.id.message_list_route_number);
            dateTimeView = itemView.findViewById(R.id.message_list_date_time);
            messageView = itemView.findViewById(R.id.message_list_message);
        }
    }
}
