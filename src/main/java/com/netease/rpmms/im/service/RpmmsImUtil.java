/*
 * Serialises Property maps as an int entry count followed by key and value pairs, reads that
 * layout back, and turns a failed reply's response code into an error object.
 */
package com.netease.rpmms.im.service;

import java.io.EOFException;
import java.util.Iterator;

/**
 *         主要用于一些在服务类和线程中通用的功能抽取公用一处
 */
public class RpmmsImUtil {

    /**
     * 将Property类型中的Key,Value键值对全部写入到buffer中(顺序读取)
     */
    public static void addProp2Packet(Property prop, Packet buffer) {
        // Values go through putVarbin rather than the explicit short length that
        // propToBufferStream writes.
        buffer.putInt(prop.getSize());
        Iterator<Integer> keys = prop.getKeys();
        while (keys.hasNext()) {
            Integer elmt = keys.next();
            buffer.putInt(elmt);
            buffer.putVarbin(prop.getBytes(elmt.intValue()));
        }
    }

    /**
     * 检测返回包的错误信息
     * 
     * @return RpmmsErrorInfo
     */
    public static RpmmsErrorInfo checkResultError(Packet packet) {
        // Returns null on success, otherwise the code, its text and the packet.
        short responseCode = packet.getLinkFrame().m_responseCode;
        if (responseCode != IMProtocol.RES_SUCCESS) {
            String errDesc = IMProtocol.getResponseStr(responseCode);
            return new RpmmsErrorInfo(responseCode, errDesc, packet);
        }
        return null;
    }

    /**
     * 属性创建
     * 
     * @return Property
     * @throws EOFException
     */
    public static Property createPropFromBuffer(BufferStream buf) throws EOFException {
        // Reads what propToBufferStream writes: int count, then per entry an int key, a short
        // length and that many bytes. A count of 0 or less gives an empty Property.
        Property prop = new Property();
        int size = buf.getInt();
        for (int i = 0; i < size; i++) {
            int key = buf.getInt();
            byte[] value = buf.getBytes(buf.getShort());
            prop.setBytes(key, value);
        }
        return prop;
    }

    /**
     * Property 到 BufferStream 转换
     */
    public static void propToBufferStream(Property prop, BufferStream buffer) {
        buffer.putInt(prop.getSize());
        Iterator<Integer> keys = prop.getKeys();
        while (keys.hasNext()) {
            Integer key = keys.next();
            buffer.putInt(key);
            byte[] data = prop.getBytes(key);
            buffer.putShort((short) data.length);
            buffer.putBytes(data);
        }

    }

}
