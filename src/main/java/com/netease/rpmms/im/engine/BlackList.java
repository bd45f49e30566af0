/*
 * Mutable holder for one blacklist entry: a row id, a phone number string and an operate code,
 * with NO_OPERATE as one named code.
 */
package com.netease.rpmms.im.engine;

public class BlackList {
	public static final int NO_OPERATE = 78;
	
	private long id;

	private String number;

	private int operate;

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public int getOperate() {
		return operate;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setOperate(int operate) {
		this.operate = operate;
	}
}
