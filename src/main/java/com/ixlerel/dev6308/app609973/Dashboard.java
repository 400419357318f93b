/*
 * Shows a two-column grid of screen titles and opens the screen named at the same position in a
 * parallel class-name array when a row is tapped. Rows are bound straight from the titles array,
 * and each click hands its class name to open. open sends the store entry through its own launcher
 * and starts every other name as an activity of this app.
 */
package com.ixlerel.dev6308.app609973;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's home screen: a grid of its audio screens and the store link. */
public class Dashboard extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.app_name);

        // Entry i of dashboard_classes is the screen for title i, so the classes array needs at
        // least as many entries as the titles array.
        final String[] titles = getResources().getStringArray(R.array.dashboard_titles);
        final String[] classNames = getResources().getStringArray(R.array.dashboard_classes);
        RecyclerView grid = (RecyclerView) findViewById(R.id.dashboard_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The inflated dashboard_item is the whole row, and onBindViewHolder casts it to
                // TextView, so that layout's root must be a TextView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the holder when clicked, not captured at bind
                        // time.
                        open(classNames[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });
    }

    /**
     * The store entry is matched by its fully qualified class name and launched through runIntent
     * rather than as an activity.
     */
    void open(String className) {
        if (className.equals(Googleplay_1582466886_94f9e02469.class.getName())) {
            new Googleplay_1582466886_94f9e02469().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
