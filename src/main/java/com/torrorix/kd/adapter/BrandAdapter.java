/*
 * Feeds a list view of brands, one row per brand name, with a letter header on each row that
 * starts a new initial. The caller must pass a list already sorted so that equal initials sit next
 * to each other, for example with ItemComparator. getPositionForSection then finds where a
 * letter's run begins, so an index bar can jump to it.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.bean.KeyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 品牌列表：每个首字母的第一个品牌上方显示字母标题。
 */
public class BrandAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<KeyItem> list = new ArrayList<KeyItem>();

	public BrandAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	// 按给定顺序显示（调用方已排好序）
	public void setData(List<KeyItem> list, boolean ascending) {
		// The list is kept by reference, so the adapter shows whatever the caller's list holds at
		// the next redraw.
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * 首字母为 letter 的第一个位置，没有返回 -1。
	 */
	public int getPositionForSection(int letter) {
		// A linear scan that compares the first char of each initial with letter as an int code;
		// for 'B' (66) it returns the first index whose initial starts with B.
		for (int i = 0; i < list.size(); i++) {
			// Each initial must be non-empty, because charAt(0) throws on an empty string.
			if (list.get(i).getInitial().charAt(0) == letter) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_listitem_brand, parent, false);
			holder = new ViewHolder();
			holder.letterTv = (TextView) convertView.findViewById(R.id.view_brand_letter);
			holder.nameTv = (TextView) convertView.findViewById(R.id.view_brand_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		KeyItem item = list.get(position);
		String initial = item.getInitial();
		// A header is shown on row 0 and wherever the initial differs from the row above; initials
		// A, A, B give headers on rows 0 and 2 only.
		if (position == 0 || !initial.equals(list.get(position - 1).getInitial())) {
			holder.letterTv.setText(initial);
			holder.letterTv.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a recycled row that had a header takes no space for
			// it.
			holder.letterTv.setVisibility(View.GONE);
		}
		holder.nameTv.setText(item.getName());
		return convertView;
	}

	private static class ViewHolder {
		TextView letterTv;
		TextView nameTv;
	}
}
