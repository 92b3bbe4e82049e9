/*
 * Checks two static parts of BizDataBillEntryGridHelper without any seeded data. createContainer
 * picks a column parameter container by data type number and fills it from a column map.
 * findControlIndex, findControl and setControlView walk a list of controls, some of them nested
 * inside containers.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.StandInView;

class BizDataBillEntryGridHelperTest {

    /**
     * Builds a column map with the key, the upper-cased name and lock 'submit', then adds the
     * alternating name/value pairs. An odd number of pairs would throw at pairs[i + 1].
     */
    private static Map<String, Object> column(String key, Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("name", key.toUpperCase());
        map.put("lock", "submit");
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void textDateAndAmountColumnsAreBuiltFromTheirDataType() {
        // '1030_S' yields a text container that keeps maxLength 80 and aligns left.
        FieldParamContainer text = BizDataBillEntryGridHelper.createContainer("1030_S", null, column("txt01", "maxLength", 80));
        assertTrue(text instanceof TextFieldParamContainer);
        assertEquals(80, text.get("maxLength"));
        assertEquals("left", text.get("textAlign"));

        // '1050_S' yields a date container whose format string becomes a SimpleDateFormat; the
        // assertion compares it with a new instance by pattern.
        FieldParamContainer date = BizDataBillEntryGridHelper.createContainer("1050_S", null,
                column("dat01", "dateFormatFmt", "yyyy-MM-dd", "mustInput", Boolean.TRUE));
        assertTrue(date instanceof DateParamContainer);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd"), date.get("dateFormat"));
        assertEquals(Boolean.TRUE, date.get("mustInput"));

        Map<String, Object> amountMap = column("amt01", "scaleLimit", 2);
        FieldParamContainer amount = BizDataBillEntryGridHelper.createContainer("1020_S", null, amountMap);
        assertTrue(amount instanceof AmountFieldParamContainer);
        // For amounts the helper writes textAlign 'right' back into the map it was given, maps
        // scaleLimit 2 to scale, and carries the upper-cased name AMT01.
        assertEquals("right", amountMap.get("textAlign"));
        assertEquals(2, amount.get("scale"));
        assertEquals("AMT01", amount.get("name"));

        // A data type number the helper does not know gives null, not a default container.
        assertNull(BizDataBillEntryGridHelper.createContainer("9999_S", null, column("x")));
    }

    @Test
    void controlsAreFoundInNestedContainersAndGivenTheView() {
        Container panel = new Container();
        panel.setKey("panel");
        EntryGrid grid = new EntryGrid();
        grid.setKey("entryentity");
        Control value = new Control();
        value.setKey("value");
        grid.getItems().add(value);
        panel.getItems().add(grid);
        List<Control> controls = Arrays.asList(new Control(), panel);

        // findControlIndex only looks at the top level. 'panel' is at index 1, while 'value',
        // nested two levels down, gives -1 even though findControl reaches it.
        assertEquals(1, BizDataBillEntryGridHelper.findControlIndex(controls, "panel"));
        assertEquals(-1, BizDataBillEntryGridHelper.findControlIndex(controls, "value"));
        assertSame(value, BizDataBillEntryGridHelper.findControl(controls, "value"));
        StandInView view = new StandInView("hpdi_bizdatabill",
                new SWCDataServiceHelper("hpdi_bizdatabill").generateEmptyDynamicObject());
        // setControlView reaches nested controls too, down to the value control inside the grid
        // inside the panel.
        BizDataBillEntryGridHelper.setControlView(controls, view);
        assertSame(view, value.getView());
    }
}
