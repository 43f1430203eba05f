/*
 * Stand-in for the JDBC-ODBC bridge driver, which no JDK has had since Java 8 and which needs an ODBC
 * manager. It is no bridge: it hands a "jdbc:odbc:<DSN>" connection on to a served database. The
 * target JDBC URL comes from the system property aspect.odbc.url, where {DSN} stands for the DSN, e.g.
 *   -Daspect.odbc.url="jdbc:mysql://127.0.0.1:3306/{DSN}?sessionVariables=sql_mode=ANSI_QUOTES"
 * (ANSI_QUOTES because the callers quote column and table names with double quotes).
 * The SQL Anywhere stand-ins (ianywhere.ml.jdbcodbc.jdbc3.IDriver, com.sybase.jdbc3.jdbc.SybDriver)
 * extend this class with their own URL forms.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver
{
    static
    {
        register(new JdbcOdbcDriver());
    }

    protected static void register(Driver driver)
    {
        try
        {
            DriverManager.registerDriver(driver);
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The URL prefix this driver accepts. */
    protected String getPrefix()
    {
        return "jdbc:odbc:";
    }

    /** The value of a "KEY=value;" attribute of the URL, or null. */
    protected static String getAttribute(String url, String key)
    {
        for (String part : url.split(";"))
        {
            int i = part.indexOf('=');
            if (i > 0 && part.substring(0, i).trim().equalsIgnoreCase(key))
                return part.substring(i + 1).trim();
        }
        return null;
    }

    /** The data source name of the URL: here the text after the prefix, up to any ';'. */
    protected String getDsn(String url)
    {
        String rest = url.substring(getPrefix().length());
        int i = rest.indexOf(';');
        return i < 0 ? rest : rest.substring(0, i);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String target = System.getProperty("aspect.odbc.url");
        if (target == null || target.trim().length() == 0)
            throw new SQLException("No database for " + getPrefix() + getDsn(url) + ": set the system property aspect.odbc.url");
        Properties props = new Properties();
        if (info != null)
            props.putAll(info);
        String user = getAttribute(url, "UID");
        if (user != null)
            props.setProperty("user", user);
        String password = getAttribute(url, "PWD");
        if (password != null)
            props.setProperty("password", password);
        return view(DriverManager.getConnection(target.replace("{DSN}", getDsn(url)), props), Connection.class);
    }

    /**
     * The target seen through the bridge: every call is handed on, but the table list
     * (DatabaseMetaData.getTables) keeps the five columns of ODBC's SQLTables (TABLE_CAT, TABLE_SCHEM,
     * TABLE_NAME, TABLE_TYPE, REMARKS) where a JDBC driver gives more.
     */
    private static <T> T view(final Object target, final Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                Object result;
                try
                {
                    result = method.invoke(target, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
                String name = method.getName();
                if (type == Connection.class && name.equals("getMetaData"))
                    return view(result, DatabaseMetaData.class);
                if (type == DatabaseMetaData.class && name.equals("getTables"))
                    return view(result, ResultSet.class);
                if (type == ResultSet.class && name.equals("getMetaData"))
                    return view(result, ResultSetMetaData.class);
                if (type == ResultSetMetaData.class && name.equals("getColumnCount"))
                    return Math.min(5, (Integer) result);
                return result;
            }
        }));
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.regionMatches(true, 0, getPrefix(), 0, getPrefix().length());
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
