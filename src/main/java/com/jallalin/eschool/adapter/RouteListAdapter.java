/*
 * Lists route numbers from a JSON array in a RecyclerView: rows are inflated from route_list_item,
 * and each row's text is set to its element's number field.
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
 * An adapter for displaying route numbers.
 */
public class RouteListAdapter extends RecyclerView.Adapter<RouteListAdapter.RouteViewHolder> {

    private JSONArray routes;

    public RouteListAdapter(JSONArray routes) {
        this.routes = routes;
    }

    @Override
    public int getItemCount() {
        // A null array yields an empty list rather than a crash.
        return routes != null ? routes.length() : 0;
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        try {

            JSONObject route = routes.getJSONObject(position);
            holder.numberView.setText(route.getString("number"));

        } catch (JSONException ex) {
            // A missing number field is only logged, and the row keeps any text from its earlier
            // binding.
            ex.printStackTrace();
        }
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params apply.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.route_list_item, viewGroup, false);
        return new RouteViewHolder(itemView);
    }

    public class RouteViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;

        public RouteViewHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.list_route_number);
        }
    }
}
