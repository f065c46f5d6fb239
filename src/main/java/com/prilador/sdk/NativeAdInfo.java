/*
 * Holds one native ad's text, image URLs, action type, landing link and position. Every string
 * field starts as "" rather than null, so a field that is never set reads back as an empty string.
 * The int fields act and index start at 0. Values are filled in through the constructors and
 * setters, and the caller assigns the position with setIndex.
 */
package com.prilador.sdk;

/**
 * 原生广告返回对象NativeAdInfo
 */
public class NativeAdInfo {

	/**
	 * 图标地址
	 */
	private String icon = "";

	/**
	 * 广告头图URL地址
	 */
	private String image_url = "",image_url2 = "",image_url3 = "";

	/**
	 * 标题
	 */
	private String title = "";

	/**
	 * 按钮图标地址
	 */
	private String icon_url = "";

	/**
	 * 描述
	 */
	private String desc = "";

	/**
	 * 行为类型
	 */
	private int act;

	/**
	 * 跳转链接
	 */
	private String lpg = "";

	/**
	 * 序号
	 */
	private int index;

	/**
	 * Fills only the main image, title, button icon and description. icon, lpg, image_url2 and
	 * image_url3 stay "", and act and index stay 0.
	 */
	public NativeAdInfo(String image_url, String title, String icon_url, String desc) {
		super();
		this.image_url = image_url;
		this.title = title;
		this.icon_url = icon_url;
		this.desc = desc;
	}

	/**
	 * Fills the three extra fields icon, lpg and act on top of what the public constructor sets.
	 * index is still left at 0.
	 */
	private NativeAdInfo(String image_url, String title, String icon_url, String desc, String icon, String lpg, int act) {
		super();
		this.image_url = image_url;
		this.title = title;
		this.icon_url = icon_url;
		this.desc = desc;
		this.icon = icon;
		this.lpg = lpg;
		this.act = act;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public void setAct(int act) {
		this.act = act;
	}

	public void setLpg(String lpg) {
		this.lpg = lpg;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getImage_url2() {
		return image_url2;
	}

	public void setImage_url2(String image_url2) {
		this.image_url2 = image_url2;
	}

	public String getImage_url3() {
		return image_url3;
	}

	public void setImage_url3(String image_url3) {
		this.image_url3 = image_url3;
	}

	@Override
	public String toString() {
		// The output includes icon, the first image URL, title, button icon, description and
		// index; lpg, act, image_url2 and image_url3 are not printed.
		return "NativeAdInfo{icon='" + icon + "', image_url='" + image_url + "', title='" + title + "', icon_url='" + icon_url + "', desc='" + desc + "', index=" + index + "}";
	}

	
}
