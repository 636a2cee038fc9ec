/*
 * One brand: a numeric id, a display name and an initial string that BrandAdapter and
 * ItemComparator use for grouping and ordering.
 */
package com.torrorix.kd.bean;

/**
 * 品牌：ID、名称和排序用的首字母。
 */
public class KeyItem {
	private int id;
	private String name;
	private String initial;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}
}
