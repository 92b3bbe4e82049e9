/*
 * Checks BizDataTransSalaryCODFilter on three rows of period 2025-03: the pay node matched by
 * calendar period type, period number and item group gives the time window, and a row outside it
 * gets present code 8 and a message naming the period and the window.
 */
package kd.swc.hpdi.business.bizdata.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class BizDataTransSalaryCODFilterTest {

    @Test
    void refusesARowOutsideItsPayNodeWindow() {
        Host.reset();
        // Group 81's window runs to 2099-12-31, so IN passes; group 82's ended 2021-12-31, so OUT
        // fails; EXCEPTION is also in group 82 but its bill BILL-B has handle type B, and the
        // single response shows it is let through.
        Store.seed(JSON.parseObject("{'hsbs_calperiodtype':[{'id':61}],'hsbs_calperiod':[{'id':62,'number':'2025-03','name':'March'}],"
                + "'hsbs_bizitemgroup':[{'id':81,'calperiodtype':61},{'id':82,'calperiodtype':61}],"
                + "'hsas_paynode':[{'calperiodtype':61,'periodnumber':'2025-03','bizitemgroup':81,'starttime':'2020-01-01','endtime':'2099-12-31'},"
                + "{'calperiodtype':61,'periodnumber':'2025-03','bizitemgroup':82,'starttime':'2020-01-01','endtime':'2021-12-31'}],"
                + "'hpdi_bizdatabill':[{'billno':'BILL-A','handletype':'A'},{'billno':'BILL-B','handletype':'B'}],"
                + "'hpdi_bizdata':[{'bizdatacode':'IN','applyno':'BILL-A','bizitemgroup':81,'calperiod':62},"
                + "{'bizdatacode':'OUT','applyno':'BILL-A','bizitemgroup':82,'calperiod':62},"
                + "{'bizdatacode':'EXCEPTION','applyno':'BILL-B','bizitemgroup':82,'calperiod':62}]}"));
        BizDataFilterChain chain = new BizDataFilterChain();
        chain.addFilter(new BizDataTransSalaryCODFilter());
        Map<String, Map<String, Object>> responses = new HashMap<>();

        // Rows carry their group's calendar period type and applyno, the values that tie each row
        // to its pay node and to its bill by bill number.
        chain.doFilter(new HashMap<>(), Arrays.asList(new SWCDataServiceHelper("hpdi_bizdata").query(
                "id, bizdatacode, applyno, bizitemgroup, bizitemgroup.calperiodtype.id, calperiod", new QFilter[0])), chain, responses);

        assertEquals(1, responses.size());
        assertEquals("8", responses.get("OUT").get("key_present_error_msg"));
        assertTrue(responses.get("OUT").get("key_result_error_msg").toString().startsWith("不在薪资期间2025-03的时间窗口内2020-01-01~2021-12-31"));
    }
}
