/*
 * Stand-in for the SQL Anywhere JDBC driver, which is not to be had here. It takes the URL that
 * utility.sql.TSqlDatabase builds, "jdbc:ianywhere:driver=..;DSN=<DSN>;ENG=..;UID=..;PWD=..", and hands
 * the connection on to the served database named by the system property aspect.odbc.url
 * ({DSN} = the DSN attribute), as sun.jdbc.odbc.JdbcOdbcDriver does.
 */
package ianywhere.ml.jdbcodbc.jdbc3;

import sun.jdbc.odbc.JdbcOdbcDriver;

public class IDriver extends JdbcOdbcDriver
{
    static
    {
        register(new IDriver());
    }

    protected String getPrefix()
    {
        return "jdbc:ianywhere:";
    }

    protected String getDsn(String url)
    {
        String dsn = getAttribute(url, "DSN");
        return dsn == null ? "" : dsn;
    }
}
