/*
 * Binds a list of student indexes to attendance cards. Each position maps through studentIndexes
 * to an index, which picks both an id from SchoolCache and an entry in the statuses array; the id
 * then fetches the trip whose name, class and admission number fill the card. Status 1 shows
 * yellow, 2 green, and anything else white. setStudentIndexes only swaps the list, so a redraw
 * needs a separate notify call on the adapter.
 */
package com.jallalin.eschool.attendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolCache;
import com.jallalin.eschool.data.Trip;

import java.util.ArrayList;

/**
 * Shows one card per student index. The card colour comes from the status stored for that index.
 */
public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.ViewHolder>
{
    private ArrayList<Integer> studentIndexes;

    private Context context;

    /**
     * Indexed by the student index values, not by list position. Its length must exceed the largest
     * index in studentIndexes.
     */
    private int[] statuses;

    public AttendanceAdapter(Context context, ArrayList<Integer> studentIndexes, int[] statuses)
    {
        this.context = context;

        this.studentIndexes = studentIndexes;

        this.statuses = statuses;
    }

    /**
     * Keeps the card and the three text views of one inflated row, so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView card;

        TextView nameView, classView, admissionView;

        public ViewHolder(View itemView)
        {
            super(itemView);

            card = itemView.findViewById(R.id.attendance_list_card);

            nameView = itemView.findViewById(R.id.attendance_list_student_name);

            classView = itemView.findViewById(R.id.attendance_list_student_class);

            admissionView = itemView.findViewById(R.id.attendance_list_student_admission_number);
        }
    }

    @Override
    public int getItemCount()
    {
        // The count follows studentIndexes only; statuses may be longer.
        return studentIndexes.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        try
        {
            SchoolCache schoolCache = SchoolCache.getInstance(context);

            // Example: at position 1 with studentIndexes [4, 7], index 7 picks the eighth cached
            // id and statuses[7].
            int id = schoolCache.getIds().get(studentIndexes.get(position));

            Trip trip = schoolCache.getTrip(id);

            switch (statuses[studentIndexes.get(position)])
            {
                case 0:
                    holder.card.setCardBackgroundColor(Color.WHITE);

                    break;
                case 1:
                    holder.card.setCardBackgroundColor(Color.YELLOW);

                    break;
                case 2:
                    holder.card.setCardBackgroundColor(Color.GREEN);

                    break;
                default:
                    holder.card.setCardBackgroundColor(Color.WHITE);
            }

            holder.nameView.setText(trip.name);

            holder.classView.setText("Class: " + trip.className);

            holder.admissionView.setText("Admission No: " + trip.admissionNumber);
        }
        catch (Exception e)
        {
            // On any failure, such as an index past the end of the cached ids or statuses, the
            // trace is printed and whatever was not yet set keeps the recycled row's earlier
            // content.
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.students_attendance_list_item, viewGroup, false);

        return new ViewHolder(view);
    }

    /**
     * Returns the same list the adapter uses, so a caller's changes to it change what the adapter
     * binds.
     */
    public ArrayList<Integer> getStudentIndexes()
    {
        return studentIndexes;
    }

    public void setStudentIndexes(ArrayList<Integer> studentIndexes)
    {
        this.studentIndexes = studentIndexes;
    }
}
