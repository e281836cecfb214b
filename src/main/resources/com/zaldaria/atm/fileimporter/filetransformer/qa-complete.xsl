<?xml version="1.0" encoding="UTF-8"?>
<!--
  QAComplete test library export (Test elements with their Steps and CustomFields) to the
  importer's XML format. Plain-text fields keep their line breaks as HTML breaks; custom fields
  take their type from the QAComplete data type.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:generic="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.GenericXsltHelper"
                xmlns:qacomplete="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.qacomplete.QaCompleteXsltHelper"
                exclude-result-prefixes="generic qacomplete">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:variable name="generic" select="generic:new()"/>
    <xsl:variable name="qacomplete" select="qacomplete:new()"/>

    <xsl:template match="/">
        <project>
            <modelVersion><xsl:value-of select="generic:getModelVersion($generic)"/></modelVersion>
            <exportDate><xsl:value-of select="generic:getExportDate($generic)"/></exportDate>
            <testCases>
                <xsl:apply-templates select="//Test"/>
            </testCases>
        </project>
    </xsl:template>

    <xsl:template match="Test">
        <testCase>
            <name><xsl:value-of select="generic:trim($generic, string(Title))"/></name>
            <xsl:if test="normalize-space(Description)">
                <objective><xsl:value-of select="generic:replaceBreaklinesForBr($generic, generic:trim($generic, string(Description)))"/></objective>
            </xsl:if>
            <xsl:if test="normalize-space(FolderName)">
                <folder><xsl:value-of select="generic:trim($generic, string(FolderName))"/></folder>
            </xsl:if>
            <xsl:if test="normalize-space(Status)">
                <status><xsl:value-of select="generic:trim($generic, string(Status))"/></status>
            </xsl:if>
            <xsl:if test="normalize-space(Priority)">
                <priority><xsl:value-of select="generic:trim($generic, string(Priority))"/></priority>
            </xsl:if>
            <xsl:if test="CustomFields/CustomField">
                <customFields>
                    <xsl:for-each select="CustomFields/CustomField">
                        <xsl:variable name="type" select="qacomplete:getCorrespondingType($qacomplete, string(DataType))"/>
                        <customField name="{Name}" type="{$type}">
                            <value>
                                <!-- Multi-line values come back wrapped in CDATA, which must be written as is. -->
                                <xsl:choose>
                                    <xsl:when test="$type = 'MULTI_LINE_TEXT'">
                                        <xsl:value-of disable-output-escaping="yes" select="qacomplete:formatValue($qacomplete, string(Value), $type)"/>
                                    </xsl:when>
                                    <xsl:otherwise>
                                        <xsl:value-of select="qacomplete:formatValue($qacomplete, string(Value), $type)"/>
                                    </xsl:otherwise>
                                </xsl:choose>
                            </value>
                        </customField>
                    </xsl:for-each>
                </customFields>
            </xsl:if>
            <xsl:if test="Steps/Step">
                <testScript type="steps">
                    <steps>
                        <xsl:for-each select="Steps/Step">
                            <xsl:sort select="SeqNum" data-type="number"/>
                            <step index="{position() - 1}">
                                <description><xsl:value-of select="generic:replaceBreaklinesForBr($generic, string(Description))"/></description>
                                <expectedResult><xsl:value-of select="generic:replaceBreaklinesForBr($generic, string(ExpectedResult))"/></expectedResult>
                            </step>
                        </xsl:for-each>
                    </steps>
                </testScript>
            </xsl:if>
        </testCase>
    </xsl:template>
</xsl:stylesheet>
