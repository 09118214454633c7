/*
 * Builds list rows for Place items, reusing a recycled row when one is given and filling in name,
 * subtitle, URL and a fixed bookmark icon.
 */
package com.melnerex.islandsar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class ItemRowRenderer {
	private void bindRow(Context ctx, View row, Place p, boolean poly) {
		((TextView)row.findViewById(R.id.place_name)).setText(p.getName());
		((TextView)row.findViewById(R.id.place_desc)).setText(p.getSubtitle());
		((TextView)row.findViewById(R.id.place_url)).setText(p.getUrl());
		((ImageView)row.findViewById(R.id.place_icon)).setImageResource(R.drawable.bookmark);
	}
	View getRowView(View convertView, ViewGroup parent, Place p, boolean poly) {
		View row;
		Activity ctx = AppState.INSTANCE.getActivity();

		// A recycled row is bound as is, so it must come from the same layout, because bindRow
		// finds its views by id. New rows are inflated with attachToRoot false so the list
		// attaches them.
		if (convertView == null) {
            row = ctx.getLayoutInflater()
                    .inflate(LayoutId.VIEW.getLayoutResId(), parent, false);
		} else {
			row = convertView;
		}
		bindRow(ctx, row, p, poly);
		return row;
	}
}
