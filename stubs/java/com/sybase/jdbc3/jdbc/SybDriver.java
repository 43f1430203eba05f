/*
 * Stand-in for the Sybase jConnect driver through which utility.sql.TSqlDatabase reaches Adaptive
 * Server Anywhere ("jdbc:sybase:Tds:host:port"); it is not to be had here. It hands the connection on
 * to the served database named by the system property aspect.odbc.url, as sun.jdbc.odbc.JdbcOdbcDriver
 * does. The URL names no data source, so {DSN} there stands for nothing.
 */
package com.sybase.jdbc3.jdbc;

import sun.jdbc.odbc.JdbcOdbcDriver;

public class SybDriver extends JdbcOdbcDriver
{
    static
    {
        register(new SybDriver());
    }

    protected String getPrefix()
    {
        return "jdbc:sybase:";
    }

    protected String getDsn(String url)
    {
        return "";
    }
}
