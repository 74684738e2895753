/*
 * Tests DbBaseObj against a live database. startup reads the db settings from a Java map that
 * includes an encrypted password and opens the pool, createTable creates the table only when it is
 * absent, healthCheck reports OK or InternalServerError, and shutdown closes the pool. A missing
 * field or a missing db entry gives BadRequest naming it, while an unsupported awsRegion or a
 * wrong password gives InternalServerError.
 */
package com.brivabex.money_transfer.plugins.utils

import java.util

import com.brivabex.money_transfer.commons.StatusCodes
import org.junit.Assert._
import org.junit.Test

// Needs the PostgreSQL that .ci/run starts (postgres/postgres on localhost:5432); the passwords
// are encrypted with the ENCRYPTION_KEY that pom.xml gives Surefire.
class DbBaseTest {
  /**
   * Defaults are put first and fields afterwards, so a pair in fields overrides a default, for
   * example host -> east.invalid replaces localhost.
   */
  def dbConfig(fields: (String, String)*): util.HashMap[String, String] = {
    val config = new util.HashMap[String, String]()
    (Seq("host" -> "localhost", "port" -> "5432", "database" -> "postgres", "schema" -> "public",
      "table" -> "dbbase_test", "username" -> "postgres", "sslmode" -> "disable",
      "password" -> "UePVmTgrsask5mSeSdWG9X==", "schemaSQL" -> "CREATE TABLE $schema.$table (id INT)") ++ fields)
      .foreach(e => config.put(e._1, e._2))
    config
  }

  /**
   * Does what the host does: the map that startup returns is merged over the input config, so
   * later calls see its entries.
   */
  def startup(configMap: Map[String, Any]): collection.Map[String, Any] = configMap ++ DbBaseObj.startup(configMap)

  def failure(call: => Any): PluginException = assertThrows(classOf[PluginException], () => call)

  // Runs sql on a pooled connection and returns the number of rows it changed.
  def run(configMap: collection.Map[String, Any], sql: String): Int = {
    val connection = DbBaseObj.getDb(configMap).getConnection
    // executeUpdate returns the row count, so a DELETE after one insert returns 1.
    try connection.createStatement().executeUpdate(sql) finally connection.close()
  }

  @Test def startupConnectsAndCreatesTheTableOnce(): Unit = {
    val configMap = startup(Map("db" -> dbConfig()))
    run(configMap, "DROP TABLE IF EXISTS public.dbbase_test")
    DbBaseObj.createTable(configMap, configMap)
    run(configMap, "INSERT INTO public.dbbase_test VALUES (1)")
    // The second createTable must keep the existing table, because the inserted row still has to
    // be there to delete.
    DbBaseObj.createTable(configMap, configMap)
    assertEquals(1, run(configMap, "DELETE FROM public.dbbase_test"))
    assertEquals(StatusCodes.OK, DbBaseObj.healthCheck(configMap))
    DbBaseObj.shutdown(configMap)
    // After shutdown the pool is closed, so healthCheck must report InternalServerError.
    assertEquals(StatusCodes.InternalServerError, DbBaseObj.healthCheck(configMap))
  }

  @Test def missingFieldsThrowBadRequestNamingThem(): Unit = {
    val config = dbConfig()
    config.remove("table")
    for ((configMap, field) <- Seq(Map("db" -> config) -> "table", Map[String, Any]() -> "db",
      Map("db" -> dbConfig(), "awsRegion" -> "us-west-2") -> "hostWest")) {
      val e = failure(startup(configMap))
      assertEquals(StatusCodes.BadRequest, e.errorCode)
      assertTrue(e.getMessage.contains(field))
    }
  }

  @Test def westRegionTakesHostWest(): Unit = {
    // host is an unresolvable name, so an OK result shows that us-west-2 connects through
    // hostWest.
    val configMap = startup(Map("db" -> dbConfig("host" -> "east.invalid", "hostWest" -> "localhost"), "awsRegion" -> "us-west-2"))
    assertEquals(StatusCodes.OK, DbBaseObj.healthCheck(configMap))
    DbBaseObj.shutdown(configMap)
  }

  @Test def unsupportedRegionOrWrongPasswordThrowsInternalServerError(): Unit = {
    for (configMap <- Seq(Map("db" -> dbConfig(), "awsRegion" -> "eu-central-1"),
      Map("db" -> dbConfig("password" -> "APTchDv67U/RVgXYCYEUZb==")))) {
      assertEquals(StatusCodes.InternalServerError, failure(startup(configMap)).errorCode)
    }
  }
}
