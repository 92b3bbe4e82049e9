/*
 * Checks PeriodDateFilter on two unsaved rows whose used copies in hsas_bizdata both point at
 * calendar period 40, January 2024. getQueryMap builds the lookup from the rows themselves, and
 * only a row whose effective date falls inside that period is refused, with a message quoting the
 * period's start and end dates.
 */
package kd.swc.hpdi.business.bizdata.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import standin.Host;
import standin.Store;

class PeriodDateFilterTest {

    private static DynamicObject row(String code, String effectiveDate) {
        DynamicObject row = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.generateEmptyDynamicObject();
        row.set("bizdatacode", code);
        row.set("effectivedate", effectiveDate);
        return row;
    }

    @Test
    void aRowInsideThePeriodThatUsedItIsRefused() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hsbs_calperiod':[{'id':40,'startdate':'2024-01-01','enddate':'2024-01-31'}],"
                + "'hsas_bizdata':[{'bizdatacode':'USED','usageperiod':40},{'bizdatacode':'LATER','usageperiod':40}]}"));
        // USED's 2024-01-15 lies within 2024-01-01..2024-01-31 and is refused; LATER's 2024-02-01
        // falls after the end date and passes.
        List<DynamicObject> rows = Arrays.asList(row("USED", "2024-01-15"), row("LATER", "2024-02-01"));
        PeriodDateFilter filter = new PeriodDateFilter();
        BizDataFilterChain chain = new BizDataFilterChain();
        chain.addFilter(filter);
        Map<String, Map<String, Object>> responses = new HashMap<>();

        chain.doFilter(filter.getQueryMap(rows), rows, chain, responses);

        assertEquals(1, responses.size());
        assertEquals("更新失效日期需晚于原业务数据已使用的日期区间（开始时间：2024-01-01，结束日期：2024-01-31）。",
                responses.get("USED").get("key_result_error_msg"));
    }
}
