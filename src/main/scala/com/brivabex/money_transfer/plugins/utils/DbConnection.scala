/*
 * Wraps a HikariCP connection pool for JDBC access. createConnection must run first to build the
 * pool, and getConnection, healthCheck and closeDataSource then all use that one shared
 * dataSource. tableExists looks a table up in information_schema, while generatePreparedStatement
 * and executeStatement prepare and run SQL on a connection the caller supplies. The schema and
 * table fields are mutable state that the class's own methods do not read; tableExists takes its
 * own parameters of the same names.
 */
package com.brivabex.money_transfer.plugins.utils

import java.sql.{Connection, PreparedStatement}

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}

import scala.util.Try

class DbConnection {
  var schema: String = _
  var table: String = _
  private var dataSource: HikariDataSource = _

  // Opens the pool; a failing first connection (such as a wrong password) throws here.
  def createConnection(driverClass: String, connectionUrl: String, username: String, password: String,
                       connectionTimeout: Int, configMap: collection.Map[String, Any]): Unit = {
    val config = new HikariConfig()
    config.setDriverClassName(driverClass)
    config.setJdbcUrl(connectionUrl)
    config.setUsername(username)
    config.setPassword(password)
    config.setConnectionTimeout(connectionTimeout)
    dataSource = new HikariDataSource(config)
  }

  /**
   * Calling this before createConnection throws a NullPointerException, because dataSource is
   * still null.
   */
  def getConnection: Connection = dataSource.getConnection

  def tableExists(schema: String, table: String, connection: Connection): Boolean = {
    // The bound parameters keep the names out of the SQL text, and a single returned row is enough
    // to mean the table exists.
    val statement = connection.prepareStatement(
      "SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = ?")
    try {
      statement.setString(1, schema)
      statement.setString(2, table)
      statement.executeQuery().next()
    } finally statement.close()
  }

  def generatePreparedStatement(sql: String, connection: Connection, configMap: collection.Map[String, Any]): Try[PreparedStatement] =
    Try(connection.prepareStatement(sql))

  def executeStatement(statement: PreparedStatement, connection: Connection, configMap: collection.Map[String, Any]): Boolean =
    // The statement is closed even when execute throws, and the result is true only when the first
    // result is a result set.
    try statement.execute() finally statement.close()

  def closeDataSource(): Unit = dataSource.close()

  // True while the pool hands out a valid connection.
  def healthCheck: Boolean = Try {
    val connection = dataSource.getConnection
    // isValid waits up to 5 seconds, and any exception, including one from an unset or closed
    // pool, makes the result false.
    try connection.isValid(5) finally connection.close()
  }.getOrElse(false)
}
