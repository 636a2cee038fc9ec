/*
 * Orders brands by initial, with "#" after every other initial and by name within one initial;
 * initials B, A and # sort as A, B, #.
 */
package com.torrorix.kd.util;

import com.torrorix.kd.bean.KeyItem;

import java.util.Comparator;

/**
 * 品牌排序：按首字母，"#" 排最后，同字母按名称。
 */
public class ItemComparator implements Comparator<KeyItem> {

	@Override
	public int compare(KeyItem o1, KeyItem o2) {
		if (o1.getInitial().equals(o2.getInitial())) {
			return o1.getName().compareTo(o2.getName());
		} else if (o1.getInitial().equals("#")) {
			return 1;
		} else if (o2.getInitial().equals("#")) {
			return -1;
		}
		// A plain String compare, so case and non-letters follow their char codes.
		return o1.getInitial().compareTo(o2.getInitial());
	}
}
