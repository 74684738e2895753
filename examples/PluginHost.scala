// Does the plugin host's part, which is not in this project: runs the plugins that a HOCON file
// lists, in order. Arguments: the config file, then key=value pairs that make the first argsMap.
package com.brivabex.money_transfer.examples

import java.io.File

import com.brivabex.money_transfer.plugins.Plugin
import com.brivabex.money_transfer.plugins.utils.PluginException
import com.typesafe.config.ConfigFactory

import scala.collection.JavaConverters._

object PluginHost {
  def main(args: Array[String]): Unit = {
    var argsMap: collection.Map[String, Any] = args.drop(1).map(_.split("=", 2)).map(kv => kv(0) -> kv(1)).toMap
    for (entry <- ConfigFactory.parseFile(new File(args(0))).resolve().getConfigList("plugins").asScala) {
      val className = entry.getString("class")
      val plugin = Class.forName(className + "$").getField("MODULE$").get(null).asInstanceOf[Plugin]
      val configMap = collection.mutable.Map[String, Any]() ++= entry.getObject("config").unwrapped().asScala
      try {
        configMap ++= plugin.startup(configMap)
        argsMap = plugin.execute(argsMap, configMap)
        println(s"$className returned $argsMap")
        println(s"$className healthCheck ${plugin.healthCheck(configMap)}")
        plugin.shutdown(configMap)
      } catch {
        case e: PluginException =>
          println(s"status ${e.errorCode} from ${e.source}: ${e.getMessage}")
          sys.exit(1)
      }
    }
  }
}
