<?xml version="1.0" encoding="UTF-8"?>
<!--
  TestLink XML export (nested testsuite elements holding testcase elements) to the importer's XML
  format. Suite names make up the folder path; keywords become labels; custom fields get a type
  guessed from their value.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:generic="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.GenericXsltHelper"
                xmlns:testlink="http://xml.apache.org/xalan/java/com.zaldaria.atm.fileimporter.testlink.TestlinkXsltHelper"
                exclude-result-prefixes="generic testlink">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:variable name="generic" select="generic:new()"/>
    <xsl:variable name="testlink" select="testlink:new()"/>

    <xsl:template match="/">
        <project>
            <modelVersion><xsl:value-of select="generic:getModelVersion($generic)"/></modelVersion>
            <exportDate><xsl:value-of select="generic:getExportDate($generic)"/></exportDate>
            <testCases>
                <xsl:apply-templates select="testsuite | testcases | testcase"/>
            </testCases>
        </project>
    </xsl:template>

    <xsl:template match="testsuite">
        <xsl:value-of select="generic:concatenateFolderToPath($generic, string(@name))"/>
        <xsl:apply-templates select="testsuite | testcase"/>
        <xsl:if test="string(@name)">
            <xsl:value-of select="generic:removeFolderFromPath($generic, string(@name))"/>
        </xsl:if>
    </xsl:template>

    <xsl:template match="testcases">
        <xsl:apply-templates select="testcase"/>
    </xsl:template>

    <xsl:template match="testcase">
        <xsl:variable name="folder" select="generic:getPath($generic)"/>
        <testCase>
            <name><xsl:value-of select="@name"/></name>
            <xsl:if test="normalize-space(summary)">
                <objective><xsl:value-of select="summary"/></objective>
            </xsl:if>
            <xsl:if test="normalize-space(preconditions)">
                <precondition><xsl:value-of select="preconditions"/></precondition>
            </xsl:if>
            <xsl:if test="$folder != ''">
                <folder><xsl:value-of select="$folder"/></folder>
            </xsl:if>
            <xsl:if test="normalize-space(status)">
                <status><xsl:value-of select="testlink:getDefaultStatus($testlink, number(status))"/></status>
            </xsl:if>
            <xsl:if test="normalize-space(importance)">
                <priority><xsl:value-of select="testlink:getDefaultPriority($testlink, number(importance))"/></priority>
            </xsl:if>
            <!-- TestLink gives minutes; the importer takes milliseconds. -->
            <xsl:if test="number(estimated_exec_duration) &gt; 0">
                <estimatedTime><xsl:value-of select="round(estimated_exec_duration * 60000)"/></estimatedTime>
            </xsl:if>
            <xsl:if test="keywords/keyword">
                <labels>
                    <xsl:for-each select="keywords/keyword">
                        <label><xsl:value-of select="@name"/></label>
                    </xsl:for-each>
                </labels>
            </xsl:if>
            <xsl:if test="custom_fields/custom_field">
                <customFields>
                    <xsl:for-each select="custom_fields/custom_field">
                        <xsl:variable name="type" select="testlink:getCurrespondingDataType($testlink, string(value))"/>
                        <customField name="{name}" type="{$type}">
                            <value>
                                <!-- Multi-line values come back wrapped in CDATA, which must be written as is. -->
                                <xsl:choose>
                                    <xsl:when test="$type = 'MULTI_LINE_TEXT'">
                                        <xsl:value-of disable-output-escaping="yes" select="testlink:getValue($testlink, string(value), $type)"/>
                                    </xsl:when>
                                    <xsl:otherwise>
                                        <xsl:value-of select="testlink:getValue($testlink, string(value), $type)"/>
                                    </xsl:otherwise>
                                </xsl:choose>
                            </value>
                        </customField>
                    </xsl:for-each>
                </customFields>
            </xsl:if>
            <xsl:if test="steps/step">
                <testScript type="steps">
                    <steps>
                        <xsl:for-each select="steps/step">
                            <step index="{position() - 1}">
                                <description><xsl:value-of select="actions"/></description>
                                <expectedResult><xsl:value-of select="expectedresults"/></expectedResult>
                            </step>
                        </xsl:for-each>
                    </steps>
                </testScript>
            </xsl:if>
        </testCase>
    </xsl:template>
</xsl:stylesheet>
