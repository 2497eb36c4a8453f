<p:declare-step xmlns:p="http://www.w3.org/ns/xproc" version="1.0" name="main">
  <p:input port="source" sequence="true"/>
  <p:input port="parameters" kind="parameter"/>
  <p:output port="result" primary="true"/>
  <p:output port="copy" sequence="true">
    <p:pipe step="main" port="source"/>
  </p:output>
  <p:serialization port="copy" encoding="ISO-8859-1"/>
  <p:option name="title" select="'none'"/>
  <p:wrap-sequence wrapper="docs"/>
  <p:add-attribute match="/docs" attribute-name="title">
    <p:with-option name="attribute-value" select="$title"/>
  </p:add-attribute>
  <p:xslt>
    <p:input port="stylesheet">
      <p:inline>
        <xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0">
          <xsl:param name="who" select="'nobody'"/>
          <xsl:template match="/docs">
            <xsl:message>styling</xsl:message>
            <out who="{$who}" title="{@title}" count="{count(*)}"/>
          </xsl:template>
        </xsl:stylesheet>
      </p:inline>
    </p:input>
  </p:xslt>
</p:declare-step>
