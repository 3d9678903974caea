package com.e1c.g5rt.appengine.treesql.xbsl.designtime

import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.CompileTimeSpiFactory
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.TreeSqlDesignTimeModule
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.ServiceFactory
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.xbsl.host.HostMddCommon
import com.e1c.g5rt.xbsl.host.ModuleHost

/** Runs [source] through the host stand-in with the plug-in's parts made by its own factories. */
fun runModule(source: String, lang: LangAlias = LangAlias.English): String =
    ModuleHost(
        listOf(CompileTimeSpiFactory.create(TreeSqlDesignTimeModule()).get()),
        listOf(ServiceFactory.createFromProvider { HostMddCommon }.get()),
        lang
    ).run(source.trimIndent())

/** The report's lines about the literal at [lineAndColumn]. */
fun literal(report: String, lineAndColumn: String): String =
    report.substringAfter("Literal $lineAndColumn ").substringBefore("\nLiteral ").substringBefore("\nModule diagnostics:")
