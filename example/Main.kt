// The example: does the host's part and no more. It creates the plug-in's parts through the
// project's own factories, runs a module file through the host stand-in and prints its report.
package example

import com.e1c.g5rt.appengine.treesql.xbsl.designtime.TreeSqlMetadataSourceFactory
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.CompileTimeSpiFactory
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.TreeSqlDesignTimeModule
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.ServiceFactory
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.xbsl.host.HostMddCommon
import com.e1c.g5rt.xbsl.host.ModuleHost
import java.io.File

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "Usage: <module file> [ru]" }
    val lang: LangAlias = if (args.getOrNull(1) == "ru") LangAlias.Russian else LangAlias.English
    val metadataSource = TreeSqlMetadataSourceFactory.create().get()
    println("Metadata source suppliers: ${metadataSource.metadataSuppliers().size}")
    val extension = CompileTimeSpiFactory.create(TreeSqlDesignTimeModule()).get()
    val generator = ServiceFactory.createFromProvider { HostMddCommon }.get()
    print(ModuleHost(listOf(extension), listOf(generator), lang).run(File(args[0]).readText()))
}
