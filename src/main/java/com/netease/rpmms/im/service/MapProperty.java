/*
 * Wraps a Hashtable that maps string IDs to Property objects; it is created empty by the
 * constructor, and every method forwards to it, so Hashtable's null-key and null-value rules
 * apply.
 */
package com.netease.rpmms.im.service;

import java.util.Enumeration;
import java.util.Hashtable;

public class MapProperty {
	public Hashtable<String,Property> mapp = null;
	public void clear() {
		mapp.clear();
	}
	public Property get(String strID) {
		return mapp.get(strID);
	}
	public Enumeration<String> getKeys() {
		return mapp.keys();
	}
	public int getSize()
	{
		return mapp.size();
	}
	public void put(String strID, Property prop) {
		mapp.put(strID, prop);
	}
	public void remove(String strID) {
		mapp.remove(strID);
	}
	public MapProperty(){
		mapp = new Hashtable<String,Property>();
	}
}
