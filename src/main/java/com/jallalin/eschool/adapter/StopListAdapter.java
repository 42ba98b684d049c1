/*
 * Shows stop names from a JSON array in a RecyclerView: onCreateViewHolder inflates
 * stops_list_item rows, and onBindViewHolder copies each element's name field into the row's text
 * view.
 */
package com.jallalin.eschool.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An adapter for displaying stop names.
 */
public class StopListAdapter extends RecyclerView.Adapter<StopListAdapter.StopViewHolder> {

    private JSONArray stops;

    public StopListAdapter(JSONArray stops) {
        this.stops = stops;
    }

    @Override
    public int getItemCount() {
        // A null array is treated as an empty list.
        return stops != null ? stops.length() : 0;
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        try {

            JSONObject stop = stops.getJSONObject(position);
            holder.nameView.setText(stop.getString("name"));

        } catch (JSONException ex) {
            // Failures are only logged, and a recycled row keeps its previous name.
            ex.printStackTrace();
        }
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stops_list_item, viewGroup, false);
        return new StopViewHolder(itemView);
    }

    public class StopViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public StopViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree each time.
            nameView = itemView.findViewById(R.id.list_stop_name);
        }
    }
}
