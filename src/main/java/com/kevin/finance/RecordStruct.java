/*
 * Pairs a name with one of the seven type codes declared here, 0 to 6; the constructor keeps a new
 * String copy of the given name.
 */
package com.kevin.finance;

class RecordStruct {
	static public final int TYPE_SHORT = 0x0;
	static public final int TYPE_WORD = 0x1;
	static public final int TYPE_AMOUNT = 0x2;
	static public final int TYPE_TIME = 0x3;
	static public final int TYPE_RATE = 0x4;
	static public final int TYPE_UTF = 0x5;
	static public final int TYPE_BYTE = 0x6;
	
	public RecordStruct(String name, int type) {
		m_name = new String(name);
		m_type = type;
	}
	
	public String m_name = null;
	public int m_type = TYPE_SHORT;
}
