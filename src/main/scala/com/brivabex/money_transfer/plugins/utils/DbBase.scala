/*
 * Sets up a Postgres connection for a plugin at startup: it validates the plugin's DB config
 * block, decrypts the password, puts the schema and table names into the schema SQL, and opens a
 * connection to the host for the configured region. The map it returns holds the DbConnection
 * under dbConnectionKey. createTable, shutdown, healthCheck and getDb all read that connection
 * back from the configMap they are given, so startup's result must be merged into that map before
 * they run. DbBaseObj mixes the trait into an object whose execute returns an empty map.
 */
package com.brivabex.money_transfer.plugins.utils

import java.sql._
import java.util

import com.brivabex.money_transfer.commons.{Encryption, StatusCodes}
import com.brivabex.money_transfer.plugins.Plugin

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

object DbBaseObj extends DbBase {
  override def execute(argsMap: collection.Map[String, Any], configMap: collection.Map[String, Any]): collection.Map[String, Any] = Map()
}

trait DbBase extends Plugin {
  val awsRegionKey: String =  "awsRegion"
  val hostEastKey: String = "host"
  val hostWestKey: String = "hostWest"
  val dbConnectionKey: String = "dbConnectionInstance"

  override def startup(configMap: collection.Map[String, Any]): collection.Map[String, Any] = {
    initializeDbBase(configMap)
  }

  def initializeDbBase(configMap: collection.Map[String, Any], db: DbConnection = new DbConnection): collection.Map[String, Any] = {
    // dbKey names the configMap entry that holds the DB settings. Through Try, a missing or
    // non-String value falls back to "db", and driverClass falls back to the Postgres driver in
    // the same way.
    val dbKey: String = Try(configMap("dbKey").asInstanceOf[String]).getOrElse("db")
    val driverClass: String = Try(configMap("driverClass").asInstanceOf[String]).getOrElse("org.postgresql.Driver")

    // Validate that all required fields are in configMap
    InputValidation.validateMap(List(dbKey), configMap, Map(), this.getClass.getSimpleName)

    // Validate required DB fields are present in DB config (configMap[dbKey])
    val rawDBConfig: util.HashMap[String, String] = configMap(dbKey).asInstanceOf[util.HashMap[String, String]]
    val requiredDBConfigFields = List(hostEastKey, "port", "database", "schema", "table",
      "username", "sslmode", "password", "schemaSQL")
    val awsRegion: String = Try(configMap(awsRegionKey).asInstanceOf[String]).getOrElse("us-east-1")
    // hostWest is required only for us-west-2. With region us-east-1, only host is checked.
    val westRequiredField: List[String] = if (awsRegion == "us-west-2") List(hostWestKey) else List()
    InputValidation.validateMap(requiredDBConfigFields ++ westRequiredField, rawDBConfig.asScala.toMap,
      configMap, this.getClass.getSimpleName)

    // configure has to run before createConnection, because it decrypts the password and fills in
    // the connectionTimeout default of "30000", which toInt then reads.
    val dbConfig = configure(rawDBConfig)
    db.schema = dbConfig("schema")
    db.table = dbConfig("table")
    try {
      val connectionUrl: String = createRegionBasedConnectionUrl(awsRegion, dbConfig)
      db.createConnection(driverClass, connectionUrl, dbConfig("username"), dbConfig("password"),
        dbConfig("connectionTimeout").toInt, configMap)
    } catch {
      case e: Exception => ExceptionUtils.throwException(configMap, StatusCodes.InternalServerError, e.toString, this.getClass.getSimpleName)
    }
    // The result holds the configured values, including the decrypted password, plus the
    // DbConnection.
    dbConfig ++ Map(dbConnectionKey -> db)
  }

  def createRegionBasedConnectionUrl(awsRegion: String, dbConfig: Map[String, String]): String = {
    val host: String = awsRegion match {
      case "us-east-1" => dbConfig(hostEastKey)
      case "us-west-2" => dbConfig(hostWestKey)
      // Any other region raises through ExceptionUtils. The "" only gives this branch the String
      // type that the match needs.
      case _ =>
        ExceptionUtils.throwException(Map(), StatusCodes.InternalServerError,
          "Only awsRegion of [us-east-1, us-west-2] is supported", this.getClass.getSimpleName)
        ""
    }
    createConnectionUrl(host, dbConfig)
  }

  def createConnectionUrl(host: String, dbConfig: Map[String, String]): String = {
    "jdbc:postgresql://" + host + ":" + dbConfig("port") + "/" + dbConfig("database") + "?sslmode=" + dbConfig("sslmode")
  }

  /**
   * Runs schemaSQL only when db.table is missing from db.schema. dbConfig should be the configured
   * map, so that $schema and $table are already replaced.
   */
  def createTable(dbConfig: collection.Map[String, Any], configMap: collection.Map[String, Any]): Unit = {
    val db: DbConnection = configMap(dbConnectionKey).asInstanceOf[DbConnection]
    val connection: Connection = db.getConnection
    // Check if table exists
    if (!db.tableExists(db.schema, db.table, connection)) {
      // If table does not exist, create tables
      try {
        val statement: PreparedStatement = db.generatePreparedStatement(dbConfig("schemaSQL")
          .asInstanceOf[String], connection, configMap).get
        db.executeStatement(statement, connection, configMap)
      } catch {
        // An error whose text contains the pg_type_typname_nsp_index violation is swallowed and
        // falls through to the final close. Any other error closes the connection first and then
        // raises.
        case e: Throwable =>
          // Ignore duplicate key errors on the type index
          if (!e.toString.contains("duplicate key value violates unique constraint \"pg_type_typname_nsp_index\"")) {
            connection.close()
            ExceptionUtils.throwException(configMap, StatusCodes.InternalServerError, e.toString, this.getClass.getSimpleName)
          }
      }
    }
    // Wrapped in Try so that closing a connection that is already closed cannot throw.
    Try(connection.close())
  }

  override def shutdown(configMap: collection.Map[String, Any]): collection.Map[String, Any] = {
    val db: DbConnection = configMap(dbConnectionKey).asInstanceOf[DbConnection]
    db.closeDataSource()
    Map()
  }

  // healthCheck takes in configMap and returns a status code representing health
  // of system (OK for healthy, InternalServerError for unhealthy)
  override def healthCheck(configMap: collection.Map[String, Any]): Int = {
    val db: DbConnection = configMap(dbConnectionKey).asInstanceOf[DbConnection]
    if(db.healthCheck)
      StatusCodes.OK
    else
      StatusCodes.InternalServerError
  }

  def configure(rawConfig: util.HashMap[String, String]): Map[String, String] = {
    // Copies rawConfig, so adding values here leaves the caller's HashMap unchanged.
    val configClone: mutable.Map[String, String] = mutable.Map(rawConfig.asScala.toMap.toSeq: _*)

    val replaceVals = Map(
      "schema" -> rawConfig.get("schema"),
      "table" -> rawConfig.get("table")
    )

    // Replace config values where needed
    configClone += (
      "password" -> Encryption.decrypt(rawConfig.get("password")),
      "schemaSQL" -> formatStatement(replaceVals, rawConfig.get("schemaSQL"))
    )

    // Set default values for optional fields if not present
    if (!configClone.contains("statementTimeout")) configClone("statementTimeout") =  "0"
    // Defaults apply only when the key is absent. A value that is present is kept as it is.
    if (!configClone.contains("connectionTimeout")) configClone("connectionTimeout") = "30000"

    configClone.toMap
  }

  /**
   * For each key k, every literal "$k" in query is replaced with its value. For example, "CREATE
   * TABLE $schema.$table" with schema s and table t becomes "CREATE TABLE s.t".
   */
  def formatStatement(replaceVals: Map[String, String], query: String): String = {
    var formattedStatement: StringBuilder = new StringBuilder(query)
    replaceVals.foreach(keyValTuple => {
      formattedStatement = new StringBuilder(formattedStatement.replaceAllLiterally("$" + keyValTuple._1, keyValTuple._2))
    })
    formattedStatement.toString
  }

  /**
   * Throws NoSuchElementException if the map returned by startup was never merged into configMap.
   */
  def getDb(configMap: collection.Map[String, Any]): DbConnection = {
    configMap(dbConnectionKey).asInstanceOf[DbConnection]
  }

}
