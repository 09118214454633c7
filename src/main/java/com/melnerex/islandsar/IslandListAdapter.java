/*
 * Presents IslandListModel as an expandable list: each group is an island place and each child is
 * one of that place's images. As a location observer it reloads the model from the island database
 * and tells the list to redraw. Both row kinds come from ItemRowRenderer. The group_icon view
 * serves as the expand indicator on group rows and is hidden on child rows.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

class IslandListAdapter extends BaseExpandableListAdapter implements LocationObserver {
    private final Context context;
    private IslandListModel model;
    private ItemRowRenderer viewBuilder;

    IslandListAdapter(Context context) {
        this.context = context;
        this.setModel(new IslandListModel());
        this.setViewBuilder(new ItemRowRenderer());
    }

    private void setModel(IslandListModel model) {
        this.model = model;
    }

    private void setViewBuilder(ItemRowRenderer viewBuilder) {
        this.viewBuilder = viewBuilder;
    }

    @Override
    public void onLocation(Location location) {
        // The reload must come before the notify so the list reads the new entries.
        this.model.reload();
        this.notifyDataSetChanged();
    }

    public Object getChild(int groupNumber, int childNumber) {
        return this.model.getChild(groupNumber, childNumber);
    }

    /**
     * Ids are the row positions, and hasStableIds reports them as stable.
     */
    public long getChildId(int groupNumber, int childNumber) {
        return childNumber;
    }

    @Override
    public View getChildView(int groupNumber, int childNumber, boolean isLastRow, View existingRow, ViewGroup parent) {
        Place entry = (Place) this.getChild(groupNumber, childNumber);
        View rowView = viewBuilder.getRowView(existingRow, parent, entry, true);
        rowView.findViewById(R.id.group_icon).setVisibility(View.GONE);
        return rowView;
    }

    public int getChildrenCount(int groupNumber) {
        return this.model.getChildCount(groupNumber);
    }

    public Object getGroup(int groupNumber) {
        return this.model.getGroup(groupNumber);
    }

    public int getGroupCount() {
        return this.model.getGroupCount();
    }

    public long getGroupId(int groupNumber) {
        return groupNumber;
    }

    @Override
    public View getGroupView(int groupNumber, boolean isExpanded, View existingRow, ViewGroup parent) {
        Place entry = (Place) this.getGroup(groupNumber);
        View rowView = viewBuilder.getRowView(existingRow, parent, entry, false);
        ImageView icon = rowView.findViewById(R.id.group_icon);
        // Groups without images show no indicator. Otherwise the icon shows the expand-less or
        // expand-more drawable by expanded state, tinted, and stores that state as its tag.
        if (this.getChildrenCount(groupNumber) > 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(isExpanded ? R.drawable.ic_expand_less_white_24dp : R.drawable.ic_expand_more_white_24dp);
            icon.setColorFilter(ContextCompat.getColor(this.context, R.color.default_colour_light));
            icon.setTag(isExpanded);
        } else {
            icon.setVisibility(View.GONE);
        }
        return rowView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupNumber, int childNumber) {
        return true;
    }


}
