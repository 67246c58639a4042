/*
 * Splits every update_changes entry into lines once in the constructor, keeping them in versions.
 * The first line of each entry becomes a bold group row, and the other lines become indented child
 * rows. Group and child ids are just their positions, which stay stable because the arrays never
 * change after construction.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

/**
 * The list of changes: one group per version, one child per change line. Each entry of the
 * update_changes array is the version on its first line and its changes on the next ones.
 */
class UpdateListAdapter extends AbstractExpandableItemAdapter<UpdateListAdapter.LineHolder, UpdateListAdapter.LineHolder> {
    /**
     * versions[i][0] is the version title; versions[i][1..] are its change lines.
     */
    private final String[][] versions;

    static class LineHolder extends AbstractExpandableItemViewHolder {
        final TextView text;

        LineHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    UpdateListAdapter(Context context) {
        String[] entries = context.getResources().getStringArray(R.array.update_changes);
        versions = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            // An entry of three lines gives a title and two children; trailing empty parts are
            // dropped by split.
            versions[i] = entries[i].split(Constants.NEWLINE);
        }
        setHasStableIds(true);
    }

    @Override
    public int getGroupCount() {
        return versions.length;
    }

    @Override
    public int getChildCount(int groupPosition) {
        // The title line is not a child, so an entry of one line has no children.
        return versions[groupPosition].length - 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public LineHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // Padding in pixels; the 48 on children indents them under the 24 of groups.
        text.setPadding(24, 16, 24, 16);
        text.setTypeface(null, Typeface.BOLD);
        return new LineHolder(text);
    }

    @Override
    public LineHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setPadding(48, 8, 24, 8);
        return new LineHolder(text);
    }

    @Override
    public void onBindGroupViewHolder(LineHolder holder, int groupPosition, int viewType) {
        holder.text.setText(versions[groupPosition][0]);
    }

    @Override
    public void onBindChildViewHolder(LineHolder holder, int groupPosition, int childPosition, int viewType) {
        // The +1 skips the title line at index 0.
        holder.text.setText(versions[groupPosition][childPosition + 1]);
    }

    /**
     * A click on a version opens or closes its changes.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(LineHolder holder, int groupPosition, int x, int y, boolean expand) {
        return true;
    }

    /**
     * The newest version, first in the array, starts open.
     */
    @Override
    public boolean getInitialGroupExpandedState(int groupPosition) {
        return groupPosition == 0;
    }
}
