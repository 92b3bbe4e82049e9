/*
 * Checks that rolling back business data without a loop refuses a row whose salary period pay-node
 * window has closed, and still removes the pushed copy of a row whose window is open.
 */
package kd.swc.hpdi.business.bizdata.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import standin.Host;
import standin.Store;

class BizDataCODFilterTest {

    @Test
    void aRowOutsideItsPayNodeWindowIsRefusedBeforeAnyDelete() {
        Host.reset();
        // LATE is in period 2024-01, whose pay-node window ended 2021-01-01; OPEN is in 2024-02,
        // whose window runs to 2099; both rows have a pushed copy in hsas_bizdata.
        Store.seed(JSON.parseObject("{'hsbs_bizitemgroup':[{'id':20,'calperiodtype':10,'createorg':1}],"
                + "'hsbs_calperiod':[{'id':41,'number':'2024-01'},{'id':42,'number':'2024-02'}],"
                + "'hsas_paynode':[{'calperiodtype':10,'periodnumber':'2024-01','starttime':'2020-01-01','endtime':'2021-01-01'},"
                + "{'calperiodtype':10,'periodnumber':'2024-02','starttime':'2020-01-01','endtime':'2099-01-01'}],"
                + "'hpdi_bizdata':[{'id':1,'bizdatacode':'LATE','bizdatastatus':'9','bizitemgroup':20,'calperiod':41},"
                + "{'id':2,'bizdatacode':'OPEN','bizdatastatus':'9','bizitemgroup':20,'calperiod':42}],"
                + "'hsas_bizdata':[{'bizdatacode':'LATE'},{'bizdatacode':'OPEN'}]}"));
        DynamicObject[] rows = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.load(SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata"),
                new QFilter[0]);

        // The returned map is keyed by bizdatacode and holds a message only for refused rows, so
        // OPEN has no entry.
        Map<String, String> errors = BizDataRollBackHelper.doRollBackForNoCircle(new HashMap<>(), rows, false);

        assertEquals(1, errors.size());
        assertTrue(errors.get("LATE").startsWith("不在薪资期间2024-01的时间窗口内"), errors.get("LATE"));
        // OPEN's pushed copy is gone while LATE's remains, so the refused row kept its pushed
        // copy.
        DynamicObject[] held = new SWCDataServiceHelper("hsas_bizdata").query("bizdatacode", new QFilter[0]);
        assertEquals(1, held.length);
        assertEquals("LATE", held[0].getString("bizdatacode"));
    }
}
