/*
 * Header fields of a protocol packet: service, command and serial ids, a key, a destination, a
 * forward value, a length, a tag and a response code. Instances come only from createLinkFrame,
 * and toString renders every field for logs.
 */
package com.netease.rpmms.im.service;

public class LinkFrame
{
    public short m_serviceId; /* Service ID */

    public short m_commandId; /* Command ID */

    public short m_serialId; /* Serial ID */

    public String m_key = null;

    public String m_destination = null;

    public int m_forward;

    public int m_length = 0;

    /**
     * Stays 0 unless setCompress sets it to 2.
     */
    public byte m_tag = 0;

    /**
     * Defaults to 200 until changed.
     */
    public short m_responseCode = 200;

    /**
     * Private, so every frame is built through createLinkFrame with all three ids set.
     */
    private LinkFrame()
    {

    }

    public static LinkFrame createLinkFrame(short serviceId, short commandId, short serialId)
    {
        LinkFrame linkFrame = new LinkFrame();
        linkFrame.m_serviceId = serviceId;
        linkFrame.m_commandId = commandId;
        linkFrame.m_serialId = serialId;

        return linkFrame;
    }

    public void setCompress()
    {
        m_tag = 2; // compressed content
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[SID ");
        sb.append(m_serviceId);
        sb.append(" , CID ");
        sb.append(m_commandId);
        sb.append(" , SER ");
        sb.append(m_serialId);
        sb.append(" , RES ");
        sb.append(m_responseCode);
        sb.append(" , TAG ");
        sb.append(m_tag);
        sb.append(" , KEY ");
        sb.append(m_key);
        sb.append(" , LEN ");
        sb.append(m_length);
        sb.append(" , FWD ");
        sb.append(m_forward);
        sb.append(" DST ");
        sb.append(m_destination);
        sb.append("]");

        return sb.toString();
    }

}
