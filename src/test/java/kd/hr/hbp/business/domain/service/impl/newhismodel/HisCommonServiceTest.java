/*
 * Covers HisCommonService and the template and import-filter queries of HisModelController against
 * registered test entities. The tests check which base template an entity inherits from and how
 * that template decides the import filter for an F7 field. They also cover value comparison across
 * text, numbers, references and entry rows, mapping a row id to its version id, metadata probes,
 * and the data-rule check that goes through a registered hrcs permission service. Rows are saved
 * into a store that setUp empties, so each test sees only its own rows.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseDataInfoBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisCommonServiceTest {

    private final HisCommonService service = HisCommonService.getInstance();

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void entityTemplateFollowsBoidCurrentVersionAndBsed() {
        // Three entities resolve to three different templates: line-time, non-line-time and
        // common.
        assertEquals("hbp_linetimeseqtpl", HisModelController.getInstance().entityInhRelation(ENTITY));
        assertEquals("hbp_nonlinetimeseqtpl", HisModelController.getInstance().entityInhRelation("t_hisnonline"));
        assertEquals("hbp_commontpl", HisModelController.getInstance().entityInhRelation("t_hisplain"));
    }

    @Test
    public void importFilterDependsOnTheBaseTemplateAndTheF7SelData() {
        // With a non-line-time base, the filter is on the current-version flag alone and the field
        // is not treated as a version pick. With a common base, the entity is not a history model
        // and the filter is null. An empty field name yields no result at all.
        HisInitReturnBo nonLine = HisModelController.getInstance().buildImportFilter("t_hismain", "hisbd", "t_hisnonline");
        assertTrue(nonLine.isHisModel());
        assertFalse(nonLine.isF7Version());
        assertEquals("iscurrentversion = '1'", nonLine.getqFilter().toString());

        HisInitReturnBo plain = HisModelController.getInstance().buildImportFilter("t_hismain", "name", "t_hisplain");
        assertFalse(plain.isHisModel());
        assertFalse(plain.isF7Version());
        assertNull(plain.getqFilter());
        assertNull(HisModelController.getInstance().buildImportFilter("t_hismain", "", ENTITY));

        // line-time base: "bd" picks the current rows, any other selData the versions, both only in valid states
        saved(row(100L, 100L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""));
        // Row 100 is current, 101 has datastatus "2", 102 has "1", and 103 has "-1", so each
        // filter below can be seen keeping or dropping particular rows.
        saved(row(101L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"));
        saved(row(102L, 100L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0002"));
        saved(row(103L, 100L, false, date(2022, 1, 1), date(2999, 12, 31), "-1", "V0003"));
        // Field "hisbd" selects only current row 100.
        HisInitReturnBo current = HisModelController.getInstance().buildImportFilter("t_hismain", "hisbd", ENTITY);
        assertTrue(current.isHisModel());
        assertFalse(current.isF7Version());
        // The returned filter is run against ENTITY, and the matching ids are compared.
        assertEquals(Collections.singletonList(100L), ids(current.getqFilter()));
        // Field "hisver" is an F7 version pick and selects versions 101 and 102. It leaves out
        // current row 100 and row 103 with datastatus "-1".
        HisInitReturnBo versions = HisModelController.getInstance().buildImportFilter("t_hismain", "hisver", ENTITY);
        assertTrue(versions.isF7Version());
        assertEquals(Arrays.asList(101L, 102L), ids(versions.getqFilter()));
    }

    @Test
    public void importFilterOfAQueryEntityComesFromTheJoinedEntityHoldingTheField() {
        // the other joined entity, without the field, is met before t_hismain in _a and after it in _b
        assertTrue(HisModelController.getInstance().buildImportFilter("t_hisquery_a", "hisver", ENTITY).isF7Version());
        // Both query entities give the same answer, so the field's owner is found whatever
        // position it has among the joined entities.
        assertTrue(HisModelController.getInstance().buildImportFilter("t_hisquery_b", "hisver", ENTITY).isF7Version());
    }

    @Test
    public void equalsValueComparesTextNumbersAndReferencesByMeaning() {
        // With the third argument true, trimming and case are ignored, so " Abc " matches "abc".
        // With it false, they do not match.
        assertTrue(service.equalsValue(" Abc ", "abc", true, false));
        assertFalse(service.equalsValue(" Abc ", "abc", false, false));
        // Numbers compare by value: 1.0 equals 1.00 despite the different scale, and Integer 1
        // equals Long 1.
        assertTrue(service.equalsValue(new BigDecimal("1.0"), new BigDecimal("1.00"), false, false));
        assertTrue(service.equalsValue(1, 1L, false, false));
        // Plain equalsValue keeps null apart from "", while equalsValueWithAll with its last flag
        // true lets null match the blank " ".
        assertFalse(service.equalsValue(null, "", false, false));
        assertTrue(service.equalsValueWithAll(null, " ", false, false, true));
        DynamicObject ref = row(7L, 7L, true, null, null, "1", "");
        // A plain 7 equals a reference row whose id and boid are both 7.
        assertTrue(service.equalsValue(7L, ref, false, false));
    }

    @Test
    public void entriesWithNewRowsWithoutABusinessIdCompareAsChanged() {
        DynamicObjectCollection stored = new HRBaseServiceHelper("t_hisentry").generateEmptyDynamicObject()
                .getDynamicObjectCollection("entryentity");
        // The stored entries carry entryboid 5 and 6, and the edited entries have none. The row
        // counts match, yet the collections must compare as changed.
        stored.addNew().set("entryboid", 5L);
        stored.addNew().set("entryboid", 6L);
        DynamicObjectCollection edited = new HRBaseServiceHelper("t_hisentry").generateEmptyDynamicObject()
                .getDynamicObjectCollection("entryentity");
        edited.addNew();
        edited.addNew();
        assertFalse(service.equalsValue(stored, edited, false, false));
    }

    @Test
    public void versionIdOfTheCurrentRowIsItsSourceVersion() {
        DynamicObject current = row(100L, 100L, true, date(2021, 1, 1), date(2999, 12, 31), "1", "");
        current.set("sourcevid", 102L);
        saved(current);
        saved(row(102L, 100L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0002"));

        // The current row answers with its sourcevid, 102. A version id answers with itself, and
        // an id with no row, 999, comes back unchanged.
        assertEquals(102L, service.getVersionId(100L, ENTITY));
        assertEquals(102L, service.getVersionId(102L, ENTITY));
        assertEquals(999L, service.getVersionId(999L, ENTITY));
    }

    @Test
    public void metadataProbes() {
        // ENTITY reports both init-related fields present, and the common-template entity reports
        // neither.
        assertEquals(Pair.of(true, true), service.hasInitFiled(ENTITY));
        assertEquals(Pair.of(false, false), service.hasInitFiled("t_hisplain"));

        // Reads the control attributes of field "hisver" on t_hismain, including the name of its
        // effective-date field and its type code.
        HisBaseDataInfoBo info = service.getHisControlAttribute("t_hismain", "hisver");
        assertEquals("hisver", info.getFieldName());
        assertFalse(info.isSelData());
        assertTrue(info.isShowUsed());
        assertEquals("effdate", info.getBsedField());
        assertEquals("1", info.getEffDateFieldType());
    }

    @Test
    public void dataRuleRightComesFromTheHrcsPermissionService() {
        // Registers the service under the hrcs app and interface name that hasDataRuleRight
        // dispatches to. Record 100 is refused because the call passes app "hbp". Record 101 is
        // allowed even though it is missing from the service's answer.
        DispatchServiceHelper.registerService("hrmp.hrcs", "IHRCSDataPermissionService", new PermissionService());
        assertFalse(service.hasDataRuleRight(100L, ENTITY));
        assertTrue(service.hasDataRuleRight(101L, ENTITY));
    }

    /** The hrcs data-permission service: record 100 of app hbp fails the data rule. */
    public static class PermissionService {
        /**
         * Only the returned map matters. The method takes every argument the dispatcher passes but
         * reads only appId.
         */
        public Map<Object, Boolean> matchDataRule(Long userId, String appId, String entity, String permItem,
                                                  QFilter[] filters, Map<String, Object> params) {
            Map<Object, Boolean> answer = new HashMap<>();
            answer.put(100L, !"hbp".equals(appId));
            return answer;
        }
    }

    /**
     * Runs the filter against ENTITY and returns the ids sorted, so expected lists can be written
     * in ascending order.
     */
    private static List<Long> ids(QFilter filter) {
        return Arrays.stream(new HRBaseServiceHelper(ENTITY).query("id", new QFilter[]{filter}))
                .map(dy -> dy.getLong("id")).sorted().collect(Collectors.toList());
    }
}
