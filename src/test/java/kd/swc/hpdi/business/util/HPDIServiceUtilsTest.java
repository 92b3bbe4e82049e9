/*
 * Checks that each of four HPDIServiceUtils write calls throws KDBizException when given a payload
 * whose data list holds a plain string instead of a row map.
 */
package kd.swc.hpdi.business.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import standin.Host;

class HPDIServiceUtilsTest {

    @Test
    void aRemoteErrorOfAWriteCallBecomesABizException() {
        Host.reset();
        // The same malformed map is passed to all four calls.
        Map<String, Object> malformed = Collections.singletonMap("data", Collections.singletonList("not a row"));
        assertThrows(KDBizException.class, () -> HPDIServiceUtils.synBizData(malformed));
        assertThrows(KDBizException.class, () -> HPDIServiceUtils.updateBlsed(malformed));
        assertThrows(KDBizException.class, () -> HPDIServiceUtils.deleteBizData(malformed));
        assertThrows(KDBizException.class, () -> HPDIServiceUtils.deleteBizDataForCircle(malformed));
    }
}
