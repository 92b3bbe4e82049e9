package kd.swc.hpdi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import standin.Host;
import standin.Store;

class BizDataBillRollbackTaskTest {

    @Test
    void withdrawsHeldRowsAndRevertsRefusedOnes() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hsbs_bizitemgroup':[{'id':20,'modeltype':'1'}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'B1','bizitemgroup':20,'transsalarystatus':'15','entryentity':["
                + "{'id':101,'bizdatacode':'BD-1','enttranssalarystatus':'3'},{'id':102,'bizdatacode':'BD-2','enttranssalarystatus':'3'}]}],"
                + "'hpdi_bizdata':[{'id':1,'bizdatacode':'BD-1','applyno':'B1','bizdatastatus':'9','billtype':'1','submission':'1','bizitemgroup':20},"
                + "{'id':2,'bizdatacode':'BD-2','applyno':'B1','bizdatastatus':'9','billtype':'1','submission':'1','bizitemgroup':20}],"
                + "'hsas_bizdata':[{'bizdatacode':'BD-1'}]}"));
        BizDataHelper.triggerBizDataBillRollbackTask();
        Host.drain();

        assertTrue(Host.failures().isEmpty());
        SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");
        assertEquals("7", data.queryOne("bizdatastatus", 1L).getString("bizdatastatus"));
        assertEquals("3", data.queryOne("bizdatastatus", 2L).getString("bizdatastatus"));
        assertEquals(BizDataFailStatusEnum.getDesc("1039"), data.queryOne("errormsg", 2L).getString("errormsg"));
        assertEquals(0, new SWCDataServiceHelper("hsas_bizdata").query("id", new QFilter[0]).length);
        assertEquals(1, new SWCDataServiceHelper("hpdi_bizdataoperatelog").query("id", new QFilter[0]).length);
        assertEquals(1, LogServiceHelper.logs().size());
        assertEquals("7", new SWCDataServiceHelper("hpdi_bizdatabillent").queryOne("enttranssalarystatus", 101L)
                .getString("enttranssalarystatus"));
        assertEquals("11", new SWCDataServiceHelper("hpdi_bizdatabill").queryOne("transsalarystatus", 100L)
                .getString("transsalarystatus"));
    }
}
