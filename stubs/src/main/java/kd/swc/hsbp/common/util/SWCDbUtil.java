// Stand-in for the payroll base's SWCDbUtil: runs SQL with parameters on the stand-in's H2 database (standin.Store).
package kd.swc.hsbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import standin.Data;
import standin.Store;

public class SWCDbUtil {

    /**
     * The route argument is ignored: the SQL always runs on Store's single H2 connection rather
     * than on the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            Data.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Data.update(sql, params);
    }
}
