package com.netease.rpmms.im.engine;

/**
 * An entity is a contact, a group, a chat room, etc...
 * 
 */
public abstract class ImEntity {

	/**
	 * Gets the entity's address
	 * 
	 * @return Address
	 */
	public abstract Address getAddress();
}
