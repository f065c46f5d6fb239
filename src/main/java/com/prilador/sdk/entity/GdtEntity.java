package com.prilador.sdk.entity;

/**
 * The answer to a clktype 1 ad's click URL: a return code, a click id and the destination link.
 */
public class GdtEntity {

	private final String ret;

	private final String clickid;

	private final String dstlink;

	public GdtEntity(String ret, String clickid, String dstlink) {
		this.ret = ret;
		this.clickid = clickid;
		this.dstlink = dstlink;
	}

	public String getRet() {
		return ret;
	}

	public String getClickid() {
		return clickid;
	}

	/** The destination link, the same whether or not the ad sends coordinates (noxy). */
	public String getDstlink(int noxy) {
		return dstlink;
	}
}
