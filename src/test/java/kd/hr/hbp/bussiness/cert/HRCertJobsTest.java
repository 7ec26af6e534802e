/*
 * One test a job, each through the module's public entry points as the host calls them, on the
 * example's host data. The licence stand-in refuses: nothing is bought, so every total is 0.
 */
package kd.hr.hbp.bussiness.cert;

import static example.CertExample.ADJFILE_FORM;
import static example.CertExample.APP_ID;
import static example.CertExample.PERSON_FORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.CertExample;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.business.servicehelper.remote.CertDetailRefreshService;
import kd.hr.hbp.bussiness.cert.model.HRCertGroup;
import kd.hr.hbp.common.util.HRDBUtil;

class HRCertJobsTest {

    /**
     * The basic kit id, used to check that a kit's own packet set is just itself.
     */
    private static final String BASIC_KIT = HRCertConstant.HR_PACKET_CERT_GROUP_ID;

    @BeforeAll
    static void startHost() throws InterruptedException {
        // Saves the host data once and waits for the first scheduled sync, so no test runs while
        // that sync is still writing.
        CertTestHost.start();
    }

    @Test
    void formBoundToAGroupIsCancelledWithTheLicenceNotice() {
        PreOpenFormEventArgs event = new PreOpenFormEventArgs();
        HRCertCheckServiceHelper.check(CertExample.bill(PERSON_FORM), event);
        // The person form is bound to 517 and nothing is bought, so the open is cancelled.
        assertTrue(event.isCancel());
        assertEquals("bos_licensenotice", event.getCancelFormShowParameter().getFormId());
    }

    @Test
    void countsByBusinessObject() {
        assertEquals(0, HRCertCommonHelper.getTotalCount(APP_ID, PERSON_FORM));
        assertEquals(0, HRCertCommonHelper.getPurchaseCount(APP_ID, PERSON_FORM));
        // Alice, Bob and Carol hold licences. Dave's assignment is quit and the old employee
        // versions are not counted, which gives 3.
        assertEquals(3, HRCertCommonHelper.getUsedCount(APP_ID, PERSON_FORM));
        // With total 0 nothing is usable, even though 3 are used.
        assertEquals(0, HRCertCommonHelper.getUsableCount(APP_ID, PERSON_FORM));
    }

    @Test
    void countsByGroupFromItsCalculator() {
        assertEquals(0, HRCertCommonHelper.getTotalCount("550"));
        assertEquals(0, HRCertCommonHelper.getPurchaseCount("550"));
        // 550 has detail rows for persons 1, 2 and 3, and 672 for persons 3 and 4. Dave counts in
        // 672 despite his quit assignment.
        assertEquals(3, HRCertCommonHelper.getUsedCount("550"));
        assertEquals(2, HRCertCommonHelper.getUsedCount("672"));
        assertEquals(0, HRCertCommonHelper.getUsableCount("550"));
    }

    @Test
    void verifyGivesTheBandAndTheCounts() {
        Map<String, String> byObject = HRCertCommonHelper.verifyCertCount(APP_ID, PERSON_FORM);
        // 3 used against 0 bought falls in the forbidden band. The group name reported is the
        // basic kit's, not Core HR.
        assertEquals("forbidden", byObject.get("infoType"));
        assertEquals("3", byObject.get("usedCount"));
        assertEquals("0", byObject.get("totalCount"));
        assertEquals("Basic kit", byObject.get("groupName"));
        assertEquals("true", byObject.get("showMessage"));
        // The object resolves to 517 and an added count of 0 changes nothing, so all four
        // overloads must give the same map.
        assertEquals(byObject, HRCertCommonHelper.verifyCertCount(APP_ID, PERSON_FORM, 0));
        assertEquals(byObject, HRCertCommonHelper.verifyCertCount("517"));
        assertEquals(byObject, HRCertCommonHelper.verifyCertCount("517", 0));
    }

    @Test
    void consumeByObjectAndByGroup() {
        // Adding 0 to the 580 form must still report the warning band.
        assertEquals("warning", HRCertCommonHelper.updateUsedCertCount(APP_ID, ADJFILE_FORM, 0).get("infoType"));
        Map<String, String> byGroup = HRCertCommonHelper.updateUsedCertCount("580", 0);
        assertEquals("0", byGroup.get("usedCount"));
        assertTrue(byGroup.get("certDetailMessage").contains("Advanced kit"));
        // Adding -1 moves the 580 result to the forbidden band, while adding 1 throws.
        assertEquals("forbidden", HRCertCommonHelper.updateUsedCertCount("580", -1).get("infoType"));
        assertThrows(KDBizException.class, () -> HRCertCommonHelper.updateUsedCertCount("580", 1));
    }

    @Test
    void overviewListsEveryGroupAndNoUnboughtPacket() {
        // toMap would throw on a repeated group id, so the collect also proves each group appears
        // once.
        Map<String, Integer> used = HRCertCommonHelper.getHRCertGroupList().stream()
                .collect(Collectors.toMap(HRCertGroup::getGroupId, HRCertGroup::getUsedNumber));
        // Exactly the HR groups, with no kit among them.
        assertEquals(HRCertConstant.GROUP_ID_SET, used.keySet());
        assertEquals(3, used.get("517"));
        assertEquals(0, used.get("580"));
        assertTrue(HRCertCommonHelper.getHRCertPacketList().isEmpty());
    }

    @Test
    void lookupOfGroupsAndNames() {
        assertEquals("517", HRCertCommonHelper.getGroupIdByBizObjID(APP_ID, PERSON_FORM));
        // The set holds the Long id read from the binding table, not a String.
        assertEquals(Set.of(517L), HRCertCommonHelper.getGroupIdSetByBizObjID(APP_ID, PERSON_FORM));
        assertEquals("Core HR", HRCertCommonHelper.getGroupName("517"));
    }

    @Test
    void holdersOfEveryGroupPagedAndFiltered() {
        // group, holders, names of the first page, holders with a number like A00, the second of those
        String[][] expected = {{"517", "3", "[Alice, Bob, Carol]", "3", "[2:Bob]"},
                {"518", "2", "[Alice, Bob]", "2", "[2:Bob]"}, {"550", "3", "[Alice, Bob, Carol]", "3", "[2:Bob]"},
                {"580", "0", "[]", "0", "[]"}, {"582", "2", "[Alice, Dave]", "1", "[]"},
                {"583", "1", "[Bob]", "1", "[]"}, {"662", "3", "[Alice, Bob, Carol]", "3", "[2:Bob]"},
                {"672", "2", "[Carol, Dave]", "1", "[]"}};
        for (String[] group : expected) {
            String groupId = group[0];
            // A null filter list must be accepted as no filter.
            assertEquals(Integer.parseInt(group[1]), HRCertCommonHelper.getRealCount(groupId, null), groupId);
            DynamicObjectCollection firstPage = HRCertCommonHelper.getData(groupId, new ArrayList<>(), 0, 10);
            assertEquals(group[2], firstPage.stream().map(m -> m.getString("name")).collect(Collectors.toList()).toString(), groupId);
            assertEquals(Integer.parseInt(group[3]), HRCertCommonHelper.getRealCount(groupId, CertExample.numberFilter(groupId)), groupId);
            DynamicObjectCollection second = HRCertCommonHelper.getData(groupId, CertExample.numberFilter(groupId), 1, 1);
            assertEquals(group[4], second.stream().map(m -> m.getInt("seqnumber") + ":" + m.getString("name"))
                    .collect(Collectors.toList()).toString(), groupId);
        }
    }

    @Test
    void holderCountMatchesTheRowsListedWithTheSameFilters() {
        // detail rows: Alice twice, Bob, Eve on a current record that is not her primary one, and a
        // person with no employee record; each list is reused as a caller does
        DynamicObject eve = CertExample.save("hrpi_globalperson", "id", 5L, "number", "A005");
        CertExample.save("hrpi_employee", "id", 15L, "globalperson", eve, "name", "Eve", "empnumber", "A005",
                "number", "A005", "iscurrentversion", "1", "isprimary", false, "datastatus", "1", "isdeleted", false);
        // New group ids outside GROUP_ID_SET. Each row maps the calculator class name, stored
        // encoded in fcalclass, to the detail table it reads.
        String[][] groups = {{"991582", "HRTDCCertCalculator", "tdcs_certdetail"},
                {"991583", "HRTSCCertCalculator", "tsirm_certdetail"}, {"991662", "HROPMCCertCalculator", "pbs_certdetail"},
                {"991550", "HRWTCCertCalculator", "wtbs_certdetail"}, {"991672", "HRSIHCCertCalculator", "soebs_certdetail"}};
        for (String[] group : groups) {
            String groupId = group[0];
            CertTestHost.sql("insert into t_hbss_certinfo (fgroupid, fcalclass) values (?, ?)", Long.valueOf(groupId),
                    HRCertUtils.encode4Cache("kd.hr.hbp.bussiness.cert.biz." + group[1]));
            for (long pid : new long[]{1L, 1L, 2L, 5L, 6L}) {
                CertExample.save(group[2], "groupid", Long.valueOf(groupId), "pid", pid);
            }
            List<QFilter> none = new ArrayList<>();
            // The list is passed to getData first and then to getRealCount, so a count that
            // changes once the list has been used fails here.
            HRCertCommonHelper.getData(groupId, none, 0, 10);
            // All five detail rows are counted, including the repeated Alice, Eve and the person
            // with no employee.
            assertEquals(5, HRCertCommonHelper.getRealCount(groupId, none), groupId);
            List<QFilter> number = CertExample.numberFilter(groupId);
            // Whatever the filter keeps, the count must equal the rows getData lists.
            assertEquals(HRCertCommonHelper.getData(groupId, number, 0, 10).size(),
                    HRCertCommonHelper.getRealCount(groupId, number), groupId);
        }
    }

    @Test
    void refreshOfBusinessAssignmentRunsOnlyWhenNotForbidden() {
        Map<String, Object> allowed = HRCertCommonHelper.updateBizAssignData("580");
        // Used 0 in 580 is not forbidden, so the refresh runs and the refresh service records the
        // call for 580.
        assertEquals(true, allowed.get("exeFlag"));
        assertTrue(CertDetailRefreshService.getRefreshed().contains("swc/hcdm/IAdjFileInfoService.updateCertDetail(580)"));
        // 517 is in the forbidden band, so the refresh does not run.
        assertEquals(false, HRCertCommonHelper.updateBizAssignData("517").get("exeFlag"));
    }

    @Test
    void syncWritesTheTablesAndReportsTheCounts() {
        // Clears the cached counts, then runs one sync on this thread instead of waiting for the
        // schedule.
        HRCertCommonHelper.clearCache();
        new HRCertCalculateRunnable().run();
        Map<String, String> stored = new HashMap<>();
        for (Row row : HRDBUtil.queryDataSet("test", DBRoute.of("hr"),
                "select fgroupid, fusedcount from t_hbss_certinfo where fusedcount is not null", null)) {
            stored.put(row.getString("fgroupid"), row.getString("fusedcount"));
        }
        // The eight HR groups get a stored count. The 991 groups added by another test have no
        // fusedcount filled and are left out.
        assertEquals(8, stored.size());
        assertEquals("3", stored.get("517"));
        assertEquals("1", stored.get("583"));
        int history = 0;
        for (Row ignored : HRDBUtil.queryDataSet("test", DBRoute.of("hr"),
                "select fid from t_hbss_certhistoryinfo where fgroupid = ?", new Object[]{517L})) {
            history++;
        }
        // The tests expect exactly one history row for 517 after this run.
        assertEquals(1, history);
        // The map of counts reported to the licence service is keyed by the Long group id.
        assertEquals(3, LicenseServiceHelper.getLastAssignCount().get(517L));
    }

    @Test
    void noticeFormByType() {
        // One notice form per type, and any other type opens the generic notice.
        String[][] expected = {{"warning", "hbss_licover90"}, {"exceed", "hbss_licover100"},
                {"forbidden", "hbss_licover110"}, {"other", "hbss_licnotice"}};
        for (String[] type : expected) {
            assertEquals(type[1], HRCertCommonHelper.getFormShowParameter(type[0], "t", null).getFormId());
        }
        // The second argument is stored as the noticeTitle custom parameter.
        assertEquals("t", HRCertCommonHelper.getFormShowParameter("warning", "t", null).getCustomParam("noticeTitle"));
    }

    @Test
    void earlyWarningMessagesFromTheHostsRows() {
        HRUsedCertNumWarnDataSource warning = new HRUsedCertNumWarnDataSource();
        EarlyWarnContext context = new EarlyWarnContext();
        context.getWarnDataList().add(CertExample.warnRow("Payroll", 10, "Payroll over;", "exceed"));
        context.getWarnDataList().add(CertExample.warnRow("Core HR", 10, "Core HR fine;", "normal"));
        String merged = warning.getMergeMessage("licence", null, context);
        // The message starts with the root organisation's name from setUpHost.
        assertTrue(merged.startsWith("Demo Co "), merged);
        // The row messages are joined in list order, each followed by CRLF.
        assertTrue(merged.contains("Payroll over;\r\nCore HR fine;\r\n"), merged);
        // Each row allows 10 percent over, and the text must carry 110%.
        assertTrue(merged.contains("110%"), merged);
        assertEquals("Payroll over;", warning.getSingleMessage("licence", null, context.getWarnDataList().get(0), context));
        // The data source reads no warning rows from the stored counts, whatever rows the context
        // holds.
        assertTrue(warning.getData("hbss_certusedwarning", null, context).isEmpty());
    }

    @Test
    void packetMembership() {
        // 517 belongs to both kits.
        assertEquals(Set.of(BASIC_KIT, HRCertConstant.HR_ADVANCE_PACKET_CERT_GROUP_ID), HRCertDBUtils.getPacketIDs("517"));
        assertTrue(HRCertDBUtils.isPacketGroup(BASIC_KIT));
        assertFalse(HRCertDBUtils.isPacketGroup("517"));
        List<String> itself = new ArrayList<>(HRCertDBUtils.getPacketIDs(BASIC_KIT));
        // A kit's packet set is just the kit itself.
        assertEquals(List.of(BASIC_KIT), itself);
    }
}
