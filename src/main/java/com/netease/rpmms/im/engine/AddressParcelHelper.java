package com.netease.rpmms.im.engine;

import android.os.Parcel;

import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.im.service.RpmmsIMAddress;

import java.util.LinkedList;
import java.util.List;

/**
 * Writes addresses into a Parcel with a leading type tag, so the reader can rebuild the same
 * Address subclass before letting it read its own fields.
 */
public class AddressParcelHelper {
	private static final int TYPE_NULL = 0;
	private static final int TYPE_IM = 1;
	private static final int TYPE_EMAIL = 2;

	private AddressParcelHelper() {
	}

	/**
	 * Writes a type tag (0 for null, 1 for RpmmsIMAddress, 2 for RpmmsEmailAddress), then the
	 * address's own fields.
	 */
	public static void writeToParcel(Parcel dest, Address address) {
		if (address == null) {
			dest.writeInt(TYPE_NULL);
		} else if (address instanceof RpmmsEmailAddress) {
			dest.writeInt(TYPE_EMAIL);
			address.writeToParcel(dest);
		} else {
			// RpmmsIMAddress is the only other Address there is.
			dest.writeInt(TYPE_IM);
			address.writeToParcel(dest);
		}
	}

	public static Address readFromParcel(Parcel source) {
		Address address;
		switch (source.readInt()) {
		case TYPE_IM:
			address = new RpmmsIMAddress();
			break;
		case TYPE_EMAIL:
			address = new RpmmsEmailAddress();
			break;
		default:
			return null;
		}
		address.readFromParcel(source);
		return address;
	}

	/**
	 * Writes -1 for a null list, else the size followed by each address.
	 */
	public static void writeListToParcel(Parcel dest, List<Address> list) {
		if (list == null) {
			dest.writeInt(-1);
			return;
		}
		dest.writeInt(list.size());
		for (Address address : list) {
			writeToParcel(dest, address);
		}
	}

	/**
	 * Gives null for a list written as null, else a new modifiable list.
	 */
	public static List<Address> readListFromParcel(Parcel source) {
		int size = source.readInt();
		if (size < 0) {
			return null;
		}
		List<Address> list = new LinkedList<Address>();
		for (int i = 0; i < size; i++) {
			list.add(readFromParcel(source));
		}
		return list;
	}
}
