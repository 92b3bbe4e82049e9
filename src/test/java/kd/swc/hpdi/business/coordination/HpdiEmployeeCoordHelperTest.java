/*
 * Checks three static lookups of HpdiEmployeeCoordHelper against tables seeded before each test.
 * The seed links bizcloud 70 to bizapp 71, then to coordination object 10 and its field group 20,
 * whose alias 'sf' is the suffix of the field key 'employee_sf' used in the tests. The
 * coordination object supplies the alias asked for, and the hsas_salaryfile rows supply the
 * employee ids in the matched filter.
 */
package kd.swc.hpdi.business.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class HpdiEmployeeCoordHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Object 10 names 'ISalaryFileCoordService' as its coordination service, and the two
        // salary files point at employees 1 and 3.
        Store.seed(JSON.parseObject("{'bos_devportal_bizcloud':[{'id':70,'number':'SWC'}],'bos_devportal_bizapp':[{'id':71,'number':'HSAS','bizcloud':70}],"
                + "'hrcs_coordbizobject':[{'id':10,'number':'hsas_salaryfile','alias':'salfile','bizapp':71,'coordservice':'ISalaryFileCoordService'}],"
                + "'hrcs_coordbizfieldgrp':[{'id':20,'number':'empgrp','alias':'sf','coordbizobject':10}],"
                + "'hsas_salaryfile':[{'id':40,'employee':1},{'id':41,'employee':3}]}"));
    }

    @Test
    void matchFilesForFieldAsksTheObjectsService() {
        List<QFilter> filters = HpdiEmployeeCoordHelper.matchFilesForField("employee_sf", 0L, "1");
        assertEquals(1, filters.size());
        // The single filter's value holds employee ids 1 and 3 from the two salary files; both
        // sides are compared as sets, so order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>((Set<?>) filters.get(0).getValue()));
    }

    @Test
    void getCoordBizObjectAliasGivesTheObjectsAlias() {
        assertEquals("salfile", HpdiEmployeeCoordHelper.getCoordBizObjectAlias("employee_sf"));
    }

    @Test
    void getStdscmAllIdsGivesCurrentBoidsPerStructure() {
        // Scheme 3 is left out because it is not the current version, and scheme 4 because its
        // structure 6 was not asked for. Scheme 2 counts even with datastatus '0'. It lists
        // structures 5 and 7, so its boid 101 appears under both keys.
        Store.seed(JSON.parseObject("{'hcdm_stdscm':["
                + "{'id':1,'boid':100,'iscurrentversion':true,'datastatus':'1','entryentity':[{'salstructurent':5}]},"
                + "{'id':2,'boid':101,'iscurrentversion':true,'datastatus':'0','entryentity':[{'salstructurent':5},{'salstructurent':7}]},"
                + "{'id':3,'boid':102,'iscurrentversion':false,'datastatus':'1','entryentity':[{'salstructurent':5}]},"
                + "{'id':4,'boid':103,'iscurrentversion':true,'datastatus':'1','entryentity':[{'salstructurent':6}]}]}"));
        Map<Long, Set<Long>> boIds = HpdiEmployeeCoordHelper.getStdscmAllIdsBySalaryStructureIdsHasPerm(new HashSet<>(Arrays.asList(5L, 7L)));
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L)), boIds.get(5L));
        assertEquals(Collections.singleton(101L), boIds.get(7L));
    }
}
