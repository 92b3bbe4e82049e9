/*
 * Checks BizDataCODCheckHelper.checkCODForBills, which maps bill numbers to a message for a bill
 * whose calculation period falls outside its pay node's time window. Bills B1 and B2 share item
 * group 10 and period type 20 but point at periods P03 and P04, whose pay nodes 60 and 61 hold the
 * windows.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class BizDataCODCheckHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Pay node 60 for P03 stays open far into the future, while node 61 for P04 has an end
        // time that has already passed.
        Store.seed(JSON.parseObject("{'hsbs_calperiodtype':[{'id':20}],'hsbs_calperiod':[{'id':40,'number':'P03'},{'id':41,'number':'P04'}],"
                + "'hsbs_bizitemgroup':[{'id':10,'calperiodtype':20}],'inte_timezone':[{'id':1,'number':'UTC'}],"
                + "'hsas_paynode':[{'id':60,'calperiodtype':20,'periodnumber':'P03','starttime':'2024-01-01','endtime':'2099-12-31'},"
                + "{'id':61,'calperiodtype':20,'periodnumber':'P04','starttime':'2024-03-01','endtime':'2024-04-25 18:00:00'}],"
                + "'standin_param':[{'id':1,'paramgroup':'1','paramkey':'controltypegroup','paramvalue':'1'}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'B1','handletype':'A','bizitemgroup':10,'calperiod':40},"
                + "{'id':101,'billno':'B2','handletype':'A','bizitemgroup':10,'calperiod':41}]}"));
    }

    @Test
    void aBillOutsideItsWindowGetsAMessage() {
        // Only B2 comes back; a bill whose window is still open gets no entry in the map.
        Map<String, String> result = BizDataCODCheckHelper.checkCODForBills(Arrays.asList("B1", "B2"), Collections.emptySet());
        assertEquals(Collections.singleton("B2"), result.keySet());
        // The message names period P04 and the UTC time zone in full-width parentheses.
        assertTrue(result.get("B2").contains("P04") && result.get("B2").contains("（UTC）"), result.get("B2"));
    }
}
