/*
 * Binds each ShareAppItem in the given list to one grid cell. A view holder stored in the cell's
 * tag spares recycled cells the findViewById lookups. The list is held by reference, so callers
 * must call notifyDataSetChanged after changing it.
 */
package com.renvebex.selfiedv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.ShareAppItem;

import java.util.List;

/**
 * Grid cells of the share dialog: the app's icon selector and its name.
 */
public class ShareGVAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<ShareAppItem> mList;

	public ShareGVAdapter(Context context, List<ShareAppItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions rather than items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// This is a new cell. It is inflated with the parent for layout params but not attached,
		// because the GridView adds it itself.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_share_gridview, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_share_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_share_name);
			convertView.setTag(holder);
		} else {
			// This is a recycled cell. Its tag always holds the ViewHolder set in the branch
			// above.
			holder = (ViewHolder) convertView.getTag();
		}
		ShareAppItem item = mList.get(position);
		// Both fields are rewritten on every call, so a recycled cell never keeps the previous
		// item's icon or name.
		holder.ivIcon.setImageResource(item.getShareRsId());
		holder.tvName.setText(item.getShareName());
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		private ImageView ivIcon;
		private TextView tvName;
	}
}
