<?xml version="1.0" encoding="UTF-8"?>
<!--
  TestRail XML export (suite, nested sections, cases) to the importer's XML format. Section names
  make up the folder path, Markdown text becomes HTML, issue keys are taken from the references and
  every other field under custom becomes a custom field named after its tag.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:generic="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.GenericXsltHelper"
                xmlns:testrail="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.testrail.TestrailXsltHelper"
                exclude-result-prefixes="generic testrail">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:variable name="generic" select="generic:new()"/>
    <xsl:variable name="testrail" select="testrail:new()"/>

    <xsl:template match="/">
        <project>
            <modelVersion><xsl:value-of select="generic:getModelVersion($generic)"/></modelVersion>
            <exportDate><xsl:value-of select="generic:getExportDate($generic)"/></exportDate>
            <testCases>
                <xsl:apply-templates select="*/sections/section | sections/section"/>
            </testCases>
        </project>
    </xsl:template>

    <xsl:template match="section">
        <xsl:value-of select="generic:concatenateFolderToPath($generic, string(name))"/>
        <xsl:apply-templates select="cases/case | sections/section"/>
        <xsl:if test="string(name)">
            <xsl:value-of select="generic:removeFolderFromPath($generic, string(name))"/>
        </xsl:if>
    </xsl:template>

    <xsl:template match="case">
        <xsl:variable name="folder" select="generic:getPath($generic)"/>
        <testCase>
            <name><xsl:value-of select="title"/></name>
            <xsl:if test="normalize-space(custom/preconds)">
                <precondition><xsl:value-of select="generic:markdownToHtml($generic, string(custom/preconds))"/></precondition>
            </xsl:if>
            <xsl:if test="$folder != ''">
                <folder><xsl:value-of select="$folder"/></folder>
            </xsl:if>
            <xsl:if test="normalize-space(priority)">
                <priority><xsl:value-of select="priority"/></priority>
            </xsl:if>
            <xsl:variable name="customFields" select="custom/*[not(self::preconds or self::steps or self::expected or self::steps_separated)]"/>
            <xsl:if test="$customFields">
                <customFields>
                    <xsl:for-each select="$customFields">
                        <xsl:variable name="fieldType">
                            <xsl:choose>
                                <xsl:when test="item">multiSelect</xsl:when>
                                <xsl:when test="id">dropdown</xsl:when>
                            </xsl:choose>
                        </xsl:variable>
                        <xsl:variable name="value">
                            <xsl:choose>
                                <xsl:when test="item">
                                    <xsl:for-each select="item">
                                        <xsl:if test="position() &gt; 1">,</xsl:if>
                                        <xsl:value-of select="value"/>
                                    </xsl:for-each>
                                </xsl:when>
                                <xsl:when test="id"><xsl:value-of select="value"/></xsl:when>
                                <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                            </xsl:choose>
                        </xsl:variable>
                        <xsl:variable name="type" select="testrail:inferDataType($testrail, string($value), string($fieldType))"/>
                        <customField name="{testrail:inferCustomFieldNamevalue($testrail, local-name())}" type="{$type}">
                            <value><xsl:value-of select="testrail:formatValue($testrail, string($value), $type)"/></value>
                        </customField>
                    </xsl:for-each>
                </customFields>
            </xsl:if>
            <xsl:choose>
                <xsl:when test="custom/steps_separated/step">
                    <testScript type="steps">
                        <steps>
                            <xsl:for-each select="custom/steps_separated/step">
                                <step index="{position() - 1}">
                                    <description><xsl:value-of select="generic:markdownToHtml($generic, string(content))"/></description>
                                    <expectedResult><xsl:value-of select="generic:markdownToHtml($generic, string(expected))"/></expectedResult>
                                </step>
                            </xsl:for-each>
                        </steps>
                    </testScript>
                </xsl:when>
                <!-- The text template has one steps and one expected text: they make a single step. -->
                <xsl:when test="normalize-space(custom/steps) or normalize-space(custom/expected)">
                    <testScript type="steps">
                        <steps>
                            <step index="0">
                                <description><xsl:value-of select="generic:markdownToHtml($generic, string(custom/steps))"/></description>
                                <expectedResult><xsl:value-of select="generic:markdownToHtml($generic, string(custom/expected))"/></expectedResult>
                            </step>
                        </steps>
                    </testScript>
                </xsl:when>
            </xsl:choose>
            <xsl:variable name="issueKeys" select="testrail:splitToNodes(string(references), '([A-Z][A-Z0-9_]*-[0-9]+)')/Item"/>
            <xsl:if test="$issueKeys">
                <issues>
                    <xsl:for-each select="$issueKeys">
                        <issue><key><xsl:value-of select="."/></key></issue>
                    </xsl:for-each>
                </issues>
            </xsl:if>
        </testCase>
    </xsl:template>
</xsl:stylesheet>
