/*
 * Stand-in for the host platform's database access: JDBC on H2 in MySQL mode, one in-memory
 * database per route. On a route's first use it runs the script db/<route>.sql from the classpath.
 */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public final class HRDBUtil {

    private static final Set<String> READY_ROUTES = new HashSet<>();

    private HRDBUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        values.put(meta.getColumnLabel(column).toLowerCase(Locale.ROOT), resultSet.getObject(column));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw failure(algoKey, e);
        }
    }

    /**
     * Runs the statement once per parameter row, all in one transaction.
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(route)) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        synchronized (READY_ROUTES) {
            if (!READY_ROUTES.contains(key)) {
                runScript(connection, "db/" + key + ".sql");
                READY_ROUTES.add(key);
            }
        }
        return connection;
    }

    private static void runScript(Connection connection, String resource) throws SQLException {
        String script;
        try (InputStream in = HRDBUtil.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new SQLException("no script on the classpath: " + resource);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + resource, e);
        }
        try (Statement statement = connection.createStatement()) {
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof java.sql.Date)
                    ? new Timestamp(((Date) param).getTime()) : param);
        }
    }

    private static KDBizException failure(String what, SQLException e) {
        return new KDBizException(e, new ErrorCode("HRDBUtil", what + ": " + e.getMessage()));
    }
}
