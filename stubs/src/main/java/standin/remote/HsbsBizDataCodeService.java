// Stand-in for the payroll base app's (hsbs) business-data code service: hands out numbered codes, prefix plus the
// next values of a counter per prefix kept in hsbs_bizdatacodeseq.
package standin.remote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HsbsBizDataCodeService {

    public List<String> getBizDataCodes(String prefix, int count) {
        synchronized (HsbsBizDataCodeService.class) {
            return next(prefix, count);
        }
    }

    private static List<String> next(String prefix, int count) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizdatacodeseq");
        DynamicObject counter = helper.queryOne("id, prefix, seq", new QFilter[]{new QFilter("prefix", "=", prefix)});
        if (counter == null) {
            counter = helper.generateEmptyDynamicObject();
            counter.set("prefix", prefix);
        }
        long seq = counter.getLong("seq");
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add(prefix + String.format("%010d", ++seq));
        }
        counter.set("seq", seq);
        helper.save(new DynamicObject[]{counter});
        return codes;
    }
}
