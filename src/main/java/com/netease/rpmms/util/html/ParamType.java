/*
 * Holds one parameter as a byte type code and an int value, read and written through plain getters
 * and setters; HTMLUtility keeps shared static instances.
 */
package com.netease.rpmms.util.html;

class ParamType
{
	//参数值类型	
	public static final byte UNIT_TYPE_NORMAL = 0x00;
	public static final byte UNIT_TYPE_TEL = 0x03;
	public static final byte UNIT_TYPE_EMAIL = 0x04;
	public static final byte UNIT_TYPE_LINK = 0x05;
	//	参数类型	
	byte m_type;
	//参数值
	int m_value;
	//	构造函数
	public ParamType()
	{
		// Starts as UNIT_TYPE_NORMAL, and m_value keeps Java's default of zero.
		m_type = 0x00;
	}
	//	取得参数的类型
	public byte getType()
	{
		return m_type;
	}

	//	取得参数值
	public int getValue()
	{
		return m_value;
	}

	//	设置参数类型
	public void setType(byte nType)
	{
		m_type = nType;
	}

	//	设置参数值
	public void setValue(int nValue)
	{
		m_value = nValue;
	}
}
