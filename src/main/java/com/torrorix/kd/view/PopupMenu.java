/*
 * Shows a drop-down list menu in a focusable PopupWindow of the given size, anchored under a view
 * by show(). addItem puts MenuItems into an ArrayAdapter that renders each one with the menu row
 * layout. A tap dismisses the popup and then passes the tapped item and its index to the listener.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrorix.en.kd.R;

/**
 * 标题栏 "+" 的弹出菜单：PopupWindow 里的列表，点击一项先关闭再回调。
 */
public class PopupMenu {
	private PopupWindow popupWindow;
	private ArrayAdapter<MenuItem> adapter;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		void onItemClick(MenuItem item, int position);
	}

	public PopupMenu(Context context, int width, int height) {
		// The resource id 0 is never used, because getView is overridden and inflates the row
		// layout itself.
		adapter = new ArrayAdapter<MenuItem>(context, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, and a new one is inflated only when none is given.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_listitem_menu, parent, false);
				}
				MenuItem item = getItem(position);
				((ImageView) convertView.findViewById(R.id.view_menu_icon)).setImageDrawable(item.getIcon());
				((TextView) convertView.findViewById(R.id.view_menu_title)).setText(item.getTitle());
				return convertView;
			}
		};
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				if (null != listener) {
					// The position is also the adapter index, because this list has no header
					// rows.
					listener.onItemClick(adapter.getItem(position), position);
				}
			}
		});
		// The final true makes the popup focusable, so it takes key events such as back.
		popupWindow = new PopupWindow(listView, width, height, true);
		// 有背景才能点外面关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Together with the background set above, this lets a tap outside the popup dismiss it.
		popupWindow.setOutsideTouchable(true);
	}

	public void addItem(MenuItem item) {
		// ArrayAdapter.add notifies the list by default, so items added after show also appear.
		adapter.add(item);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
}
