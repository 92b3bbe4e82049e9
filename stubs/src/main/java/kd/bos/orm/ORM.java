// Stand-in for the platform's ORM: flat queries over the stand-in store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import standin.Data;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return new DataSet(Data.flat(entityName, selectFields, filters, null));
    }
}
