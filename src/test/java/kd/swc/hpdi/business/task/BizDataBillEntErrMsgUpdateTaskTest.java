/*
 * Runs the job numbered JOB through Host.runJob. It checks that each hpdi_bizdatabillent entry
 * receives the errormsg of the hpdi_bizdata row with the same bizdatacode when that row's status
 * is "4" or "6", and that the sch_job record for JOB ends with enable false.
 */
package kd.swc.hpdi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class BizDataBillEntErrMsgUpdateTaskTest {

    private static final String JOB = "hpdi_BizDataBillEntErrMsgUpdateTask_SKDJ_S";

    @Test
    void copiesFailedMessagesOntoEntriesThenDisablesItsJob() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hpdi_bizdata':[{'bizdatacode':'A','bizdatastatus':'4','errormsg':'no salary file'},"
                + "{'bizdatacode':'B','bizdatastatus':'6','errormsg':'rejected'},{'bizdatacode':'C','bizdatastatus':'2','errormsg':'busy'}],"
                + "'hpdi_bizdatabillent':[{'id':1,'bizdatacode':'A','errormsg':' '},{'id':2,'bizdatacode':'B','errormsg':' '},"
                + "{'id':3,'bizdatacode':'C','errormsg':' '}]}"));
        Host.runJob(JOB);

        SWCDataServiceHelper entries = new SWCDataServiceHelper("hpdi_bizdatabillent");
        assertEquals("no salary file", entries.queryOne("errormsg", 1L).getString("errormsg"));
        assertEquals("rejected", entries.queryOne("errormsg", 2L).getString("errormsg"));
        // Row C has status "2", so its message "busy" is not copied and the entry keeps its single
        // space.
        assertEquals(" ", entries.queryOne("errormsg", 3L).getString("errormsg"));
        DynamicObject job = new SWCDataServiceHelper("sch_job").queryOne("enable", new QFilter[]{new QFilter("number", "=", JOB)});
        assertFalse(job.getBoolean("enable"));
    }
}
