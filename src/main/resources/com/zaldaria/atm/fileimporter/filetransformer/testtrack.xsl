<?xml version="1.0" encoding="UTF-8"?>
<!--
  TestTrack XML export (TestTrackData holding testcase elements; its DOCTYPE line is removed before
  this runs) to the importer's XML format. Plain-text fields keep their line breaks as HTML
  breaks; the steps and expected results texts make a single step; custom fields are text.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:generic="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.GenericXsltHelper"
                exclude-result-prefixes="generic">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:variable name="generic" select="generic:new()"/>

    <xsl:template match="/">
        <project>
            <modelVersion><xsl:value-of select="generic:getModelVersion($generic)"/></modelVersion>
            <exportDate><xsl:value-of select="generic:getExportDate($generic)"/></exportDate>
            <testCases>
                <xsl:apply-templates select="//testcase"/>
            </testCases>
        </project>
    </xsl:template>

    <xsl:template match="testcase">
        <testCase>
            <name><xsl:value-of select="generic:trim($generic, string(summary))"/></name>
            <xsl:if test="normalize-space(description)">
                <objective><xsl:value-of select="generic:replaceBreaklinesForBr($generic, generic:trim($generic, string(description)))"/></objective>
            </xsl:if>
            <xsl:if test="normalize-space(status)">
                <status><xsl:value-of select="generic:trim($generic, string(status))"/></status>
            </xsl:if>
            <xsl:if test="normalize-space(priority)">
                <priority><xsl:value-of select="generic:trim($generic, string(priority))"/></priority>
            </xsl:if>
            <xsl:if test="normalize-space(component)">
                <component><xsl:value-of select="generic:trim($generic, string(component))"/></component>
            </xsl:if>
            <xsl:if test="custom-field-value">
                <customFields>
                    <xsl:for-each select="custom-field-value">
                        <customField name="{@field-name}" type="SINGLE_LINE_TEXT">
                            <value><xsl:value-of select="."/></value>
                        </customField>
                    </xsl:for-each>
                </customFields>
            </xsl:if>
            <xsl:if test="normalize-space(steps) or normalize-space(expected-results)">
                <testScript type="steps">
                    <steps>
                        <step index="0">
                            <description><xsl:value-of select="generic:replaceBreaklinesForBr($generic, string(steps))"/></description>
                            <expectedResult><xsl:value-of select="generic:replaceBreaklinesForBr($generic, string(expected-results))"/></expectedResult>
                        </step>
                    </steps>
                </testScript>
            </xsl:if>
        </testCase>
    </xsl:template>
</xsl:stylesheet>
