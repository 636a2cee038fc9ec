/*
 * Feeds a list view of remote controls, one row per record, showing a key image loaded from the
 * server plus the part number and frequency. Rows reuse inflated views through a holder kept in
 * each view's tag. One shared set of image options shows the same drawable while loading, for an
 * empty URI and on failure, and caches images in memory and on disk.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.en.kd.R;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.util.AppConstants;

import java.util.ArrayList;

/**
 * 遥控器列表：钥匙图片、零件号和频率。
 */
public class RemoteControlAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<RemoteControl> list = new ArrayList<RemoteControl>();
	private DisplayImageOptions options;

	public RemoteControlAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Built once in the constructor and reused for every row's image request, not rebuilt per
		// row.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.h001)
				.showImageForEmptyUri(R.drawable.h001)
				.showImageOnFail(R.drawable.h001)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/**
	 * Replaces the list by reference and redraws all rows.
	 */
	public void setData(ArrayList<RemoteControl> list, boolean keepSelection) {
		this.list = list;
		notifyDataSetChanged();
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
		// Inflating and looking up the child views happens only for new rows; recycled rows take
		// their holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_listitem_remotecontrol, parent, false);
			holder = new ViewHolder();
			holder.iconIv = (ImageView) convertView.findViewById(R.id.view_rc_icon);
			holder.partNoTv = (TextView) convertView.findViewById(R.id.view_rc_partno);
			holder.frequencyTv = (TextView) convertView.findViewById(R.id.view_rc_frequency);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RemoteControl rc = list.get(position);
		// The URL is SERVER_URL + "kdimg/key/" + keyId + ".png", so keyId 42 loads SERVER_URL +
		// "kdimg/key/42.png".
		ImageLoader.getInstance().displayImage(
				AppConstants.SERVER_URL + "kdimg/key/" + rc.getKeyId() + ".png", holder.iconIv, options);
		holder.partNoTv.setText(rc.getPartNo());
		// The frequency is the record's text with "MHz" appended and no space, so "315" shows as
		// 315MHz.
		holder.frequencyTv.setText(rc.getFrequency() + "MHz");
		return convertView;
	}

	private static class ViewHolder {
		ImageView iconIv;
		TextView partNoTv;
		TextView frequencyTv;
	}
}
