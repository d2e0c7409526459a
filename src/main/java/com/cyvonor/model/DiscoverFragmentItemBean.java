/*
 * The constructor fills every field except iconID and hasUnRead. Neither of those has a setter, so
 * they stay 0 and false; only selected can change after construction.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 发现页/心意礼物列表的一项：objectId 为对应对象编号，imageUrl/selectedImageUrl 为未选/选中时的图片，
 * selected 为 1 表示选中；iconID 为本地图标资源（0 表示无），hasUnRead 表示有未读。
 */
public class DiscoverFragmentItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private Long objectId;
	private Double price;
	private String imageUrl;
	private String selectedImageUrl;
	private Integer selected;
	private int iconID;
	private boolean hasUnRead;

	/**
	 * Takes primitive long, double and int values and boxes them into the fields, so objectId,
	 * price and selected are never null after construction. A caller passing a null Long or Double
	 * here gets a NullPointerException from unboxing.
	 */
	public DiscoverFragmentItemBean(String title, long objectId, double price, String imageUrl,
			String selectedImageUrl, int selected) {
		this.title = title;
		this.objectId = objectId;
		this.price = price;
		this.imageUrl = imageUrl;
		this.selectedImageUrl = selectedImageUrl;
		this.selected = selected;
	}

	public String getTitle() {
		return title;
	}
	public Long getObjectId() {
		return objectId;
	}
	public Double getPrice() {
		return price;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getSelectedImageUrl() {
		return selectedImageUrl;
	}
	public Integer getSelected() {
		return selected;
	}
	public void setSelected(Integer selected) {
		this.selected = selected;
	}
	public int getIconID() {
		return iconID;
	}
	public boolean isHasUnRead() {
		return hasUnRead;
	}
}
