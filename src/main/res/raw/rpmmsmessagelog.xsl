<?xml version="1.0" encoding="utf-8"?>
<!-- Shows an archived chat log (Log/Message elements) as an HTML table in a browser. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8"/>
  <xsl:template match="/Log">
    <html>
      <head><title>Messages with <xsl:value-of select="@peername"/></title></head>
      <body>
        <h3>Messages with <xsl:value-of select="@peername"/></h3>
        <table border="1" cellpadding="4" cellspacing="0">
          <tr><th>Date</th><th>Time</th><th>From</th><th>To</th><th>Via</th><th>Text</th></tr>
          <xsl:for-each select="Message">
            <tr>
              <td><xsl:value-of select="@Date"/></td>
              <td><xsl:value-of select="@Time"/></td>
              <td><xsl:value-of select="From/User/@Label"/> (<xsl:value-of select="From/User/@phonenumber"/>)</td>
              <td><xsl:value-of select="To/User/@Label"/> (<xsl:value-of select="To/User/@phonenumber"/>)</td>
              <td><xsl:value-of select="Trans"/></td>
              <td><xsl:value-of select="Text"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
