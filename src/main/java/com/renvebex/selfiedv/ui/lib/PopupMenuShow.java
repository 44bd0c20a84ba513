/*
 * Shows a wrap-sized popup whose list rows pair an icon, looked up by name among the app's mipmap
 * resources, with the text of the MenuInfo at the same position. The constructor inflates the
 * layout, gives the list the inner adapter and sends each list tap to the listener field. That
 * field is read at tap time, so a listener set after construction still gets taps. Being focusable
 * and outside-touchable, with a background set, lets the popup close on the back key or on a touch
 * outside it.
 */
package com.renvebex.selfiedv.ui.lib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.lib.stream.beans.MenuInfo;
import com.renvebex.selfiedv.R;

import java.util.List;

/**
 * Drop-down list of device menu options: each row shows the mipmap named in imageNames and the
 * option's text. A tap goes to OnPopItemClickListener; the caller dismisses.
 */
public class PopupMenuShow extends PopupWindow {

	private final Context mContext;
	private final List<String> mImageNames;
	private final List<MenuInfo> mMenuList;
	/**
	 * Null until setOnPopItemClickListener is called; taps are dropped while it is null.
	 */
	private OnPopItemClickListener mOnPopItemClickListener;

	public PopupMenuShow(Context context, List<String> imageNames, List<MenuInfo> menuList) {
		super(context);
		mContext = context;
		mImageNames = imageNames;
		mMenuList = menuList;
		// Inflated with no parent because the popup window has none to give; its size comes from
		// the WRAP_CONTENT calls below.
		View view = LayoutInflater.from(context).inflate(R.layout.popup_menu_layout, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_popup_menu);
		listView.setAdapter(new PopupMenuAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnPopItemClickListener != null) {
					// The listener gets the image-name list, not the menu list, together with the
					// tapped row's index.
					mOnPopItemClickListener.onItemClick(mImageNames, position);
				}
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background is needed for a touch outside to dismiss it
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnPopItemClickListener(OnPopItemClickListener listener) {
		mOnPopItemClickListener = listener;
	}

	public interface OnPopItemClickListener {
		void onItemClick(List<String> data, int position);
	}

	private class PopupMenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count follows imageNames, and each row also reads mMenuList at the same
			// position, so menuList needs at least as many entries.
			return mImageNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mMenuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu_item, parent, false);
			}
			ImageView ivItem = (ImageView) convertView.findViewById(R.id.iv_popup_item);
			TextView tvItem = (TextView) convertView.findViewById(R.id.tv_popup_item);
			// No name or an unknown one gives 0, which leaves the image empty
			String imageName = mImageNames.get(position);
			ivItem.setImageResource(!TextUtils.isEmpty(imageName) ? mContext.getResources().getIdentifier(imageName,
					"mipmap", mContext.getPackageName()) : 0);
			tvItem.setText(mMenuList.get(position).getText());
			return convertView;
		}
	}
}
