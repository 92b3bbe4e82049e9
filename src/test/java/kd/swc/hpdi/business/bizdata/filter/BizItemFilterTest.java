/*
 * Checks BizItemFilter alone on the items seeded by BizDataFilterChainTest: numbers must parse and
 * keep to the item's scale, integer items take no fraction, dates are normalised to yyyy-MM-dd and
 * kept inside the item's range, and text is held to its data length.
 */
package kd.swc.hpdi.business.bizdata.filter;

import static kd.swc.hpdi.business.bizdata.filter.BizDataFilterChainTest.check;
import static kd.swc.hpdi.business.bizdata.filter.BizDataFilterChainTest.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BizItemFilterTest {

    @BeforeEach
    void seed() {
        // Each test starts from a freshly reset and reseeded store.
        BizDataFilterChainTest.seed();
    }

    private static String message(Map<String, Map<String, Object>> responses, String code) {
        return (String) responses.get(code).get("key_result_error_msg");
    }

    @Test
    void aNumberMustParseAndKeepItsScale() {
        // N1 has three places against item 11's scale limit of 2, N2 does not parse, N3 puts a
        // fraction into integer item 16, and N4's 3 is within item 16's group cap of 10 and
        // passes.
        Map<String, Map<String, Object>> responses = check(Arrays.asList(entry("N1", 61, 51, 11, "1.234"),
                entry("N2", 62, 51, 11, "abc"), entry("N3", 63, 51, 16, "2.5"), entry("N4", 64, 51, 16, "3")), new BizItemFilter());
        assertEquals(3, responses.size());
        assertEquals("项目值小数位数需控制在“2”内。", message(responses, "N1"));
        assertEquals("数据不符合业务项目“数据类型”要求。", message(responses, "N2"));
        assertEquals("数据不符合业务项目“数据类型”要求。", message(responses, "N3"));
    }

    @Test
    void aDateIsNormalisedAndKeptInItsRange() {
        // The slashed date is accepted and rewritten in place to 2024-03-05, while 2025-01-01
        // falls after item 14's last date, 2024-12-31.
        DynamicObject slashed = entry("D1", 61, 51, 14, "2024/03/05");
        Map<String, Map<String, Object>> responses = check(Arrays.asList(slashed, entry("D2", 62, 51, 14, "2025-01-01")),
                new BizItemFilter());
        assertFalse(responses.containsKey("D1"));
        assertEquals("2024-03-05", slashed.getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals("项目值应符合最早最晚日期要求。", message(responses, "D2"));
    }

    @Test
    void aTextKeepsToItsLength() {
        // Item 13's data length is 5, so five characters pass and six fail.
        Map<String, Map<String, Object>> responses = check(Arrays.asList(entry("T1", 61, 51, 13, "abcde"),
                entry("T2", 62, 51, 13, "abcdef")), new BizItemFilter());
        assertEquals(1, responses.size());
        assertEquals("项目超过数据长度。", message(responses, "T2"));
    }
}
