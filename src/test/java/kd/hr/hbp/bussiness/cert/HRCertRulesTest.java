/*
 * The rules the jobs rest on: warning and over-issue arithmetic, the verify bands, the used-count
 * cache (its 200 tolerance and its fallback to the table), the caller whitelist, packet detail
 * parsing, the stored encoding, the day's history maximum, the merged warning's closing sentence
 * and the cases in which a form opens unchecked.
 */
package kd.hr.hbp.bussiness.cert;

import static example.CertExample.APP_ID;
import static example.CertExample.NOTE_FORM;
import static example.CertExample.PERSON_FORM;
import static example.CertExample.bill;
import static kd.hr.hbp.bussiness.cert.HRCertUtils.decode4Cache;
import static kd.hr.hbp.bussiness.cert.HRCertUtils.encode4Cache;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.CertExample;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;

class HRCertRulesTest {

    /**
     * The packet whose detail groups are 517, 518 and 550, as the packet test checks; 517 maps
     * back to it.
     */
    private static final String BASIC_KIT = HRCertConstant.HR_PACKET_CERT_GROUP_ID;

    /**
     * Every test shares one started host, with its tables and caches, so the tests that change
     * stored rows put them back in finally blocks.
     */
    @BeforeAll
    static void startHost() throws InterruptedException {
        CertTestHost.start();
    }

    @Test
    void warningIsNinetyPercentTruncatedAndOverIssueAddsTheGroupsPercent() {
        // The warning count is 90% of the bought count, cut down to a whole number: 55 × 0.9 =
        // 49.5 gives 49, and 100 gives 90.
        assertEquals(49, HRCertManager.getWarningCount(55));
        assertEquals(90, HRCertManager.getWarningCount(100));
        CertTestHost.sql("update t_hbss_certinfo set fpctstring = ? where fgroupid = ?", encode4Cache("15"), 662L);
        CertTestHost.sql("update t_hbss_certinfo set fpctstring = ? where fgroupid = ?", encode4Cache("33"), 672L);
        try {
            // The percentages are cached, so the cache is reloaded from the table after the rows
            // change.
            HRCertPctManager.updateCurrentOverPctCountFromDB();
            assertEquals(15, HRCertManager.getAllowedOverPct("662"));
            // Over-issue adds the group's percent and cuts the result down: 1000 + 15% = 1150, 10
            // + 33% = 13.3 gives 13, and group 517 has no percent, so it stays at 1000.
            assertEquals(1150, HRCertManager.getTotalCountIncludedOverPct("662", 1000));
            assertEquals(13, HRCertManager.getTotalCountIncludedOverPct("672", 10));
            assertEquals(1000, HRCertManager.getTotalCountIncludedOverPct("517", 1000));
        } finally {
            CertTestHost.sql("update t_hbss_certinfo set fpctstring = null where fgroupid in (662, 672)");
            // Clearing the cache after nulling the rows is what lets the check below see 0 rather
            // than the stale 15.
            HRCertPctManager.clearCache();
        }
        assertEquals(0, HRCertManager.getAllowedOverPct("662"));
    }

    @Test
    void verifyBandsWithNothingBought() {
        // Group 580 with 0 used gives a warning that is shown, while 1 used is forbidden, since
        // nothing was bought.
        Map<String, String> nothingUsed = HRCertCommonHelper.verifyCertCount("580", 0);
        assertEquals("warning", nothingUsed.get("infoType"));
        assertEquals("true", nothingUsed.get("showMessage"));
        assertEquals("forbidden", HRCertCommonHelper.verifyCertCount("580", 1).get("infoType"));
        // The overload taking an app and a form id rejects the note form with a KDBizException.
        assertThrows(KDBizException.class, () -> HRCertCommonHelper.verifyCertCount(APP_ID, NOTE_FORM));
    }

    @Test
    void sharedCountFarBelowTheLocalOneIsDistrusted() throws InterruptedException {
        String groupId = "990583";
        CertTestHost.sql("insert into t_hbss_certinfo (fgroupid, fcalclass, fusedcountstring) values (?, ?, ?)", 990583L,
                encode4Cache("kd.hr.hbp.bussiness.cert.biz.HRTSCCertCalculator"), encode4Cache("500"));
        for (long pid = 1; pid <= 300; pid++) {
            CertExample.save("tsirm_certdetail", "groupid", 990583L, "pid", pid);
        }
        // the table answers at once, while the refresh counts the 300 holders into both caches
        assertEquals(500, HRCertCommonHelper.getUsedCount(groupId));
        // Waits until the refresh has put the 300 detail rows into the cache.
        await(() -> HRCertCacheManager.getUsedCertCount(groupId), 300);
        // The shared-cache key is the hex form of a fixed prefix followed by the group id.
        String key = HRCertUtils.convertStringToHex("hrcertcachekey") + groupId;
        HRAppCache.get("HBSS").put(key, encode4Cache("100"));
        // A shared value is trusted down to 200 below the local count of 300, so 100 is accepted.
        assertEquals(100, HRCertCacheManager.getUsedCertCount(groupId));
        HRAppCache.get("HBSS").put(key, encode4Cache("99"));
        // 99 is 201 below the local 300, so the getter reports -1, which makes the caller fall
        // back to the stored count.
        assertEquals(-1, HRCertCacheManager.getUsedCertCount(groupId));
        HRAppCache.get("HBSS").put(key, encode4Cache("350"));
        // A shared value above the local one is accepted as it is.
        assertEquals(350, HRCertCacheManager.getUsedCertCount(groupId));
    }

    @Test
    void afterClearingTheCacheTheTableAnswersUntilTheRefreshWrites() throws InterruptedException {
        HRCertCommonHelper.clearCache();
        CertTestHost.sql("update t_hbss_certinfo set fusedcountstring = ? where fgroupid = ?", encode4Cache("7"), 583L);
        try {
            // With the cache cleared, the table's 7 answers until the refresh writes the counted
            // 1.
            assertEquals(7, HRCertCommonHelper.getUsedCount("583"));
            await(() -> HRCertCacheManager.getUsedCertCount("583"), 1);
            assertEquals(1, HRCertCommonHelper.getUsedCount("583"));
        } finally {
            // Puts back 1, which is the count the refresh found for this group.
            CertTestHost.sql("update t_hbss_certinfo set fusedcountstring = ? where fgroupid = ?", encode4Cache("1"), 583L);
        }
    }

    @Test
    void callerWhitelistLooksAtTheFirstTenFrames() {
        Set<String> thisTest = Set.of(HRCertRulesTest.class.getName());
        // A direct call from a listed class returns without throwing.
        HRCertUtils.isAllowedClassName(thisTest);
        Deep.check(6, thisTest);
        // One more level of recursion pushes this test's own frame past the inspected frames, so
        // the check no longer finds it and throws.
        assertThrows(KDBizException.class, () -> Deep.check(7, thisTest));
        assertThrows(KDBizException.class, () -> HRCertUtils.isAllowedClassName(Set.of("kd.other.Caller")));
        // Signing and the calculator factory keep their own caller lists, which don't include this
        // class, so both throw here.
        assertThrows(KDBizException.class, () -> HRBizCertSignHelper.getSignData("data", "salt"));
        assertThrows(KDBizException.class, () -> HRCertCalculatorFactory.getInstance("517"));
    }

    @Test
    void packetDetailMustNameItsOwnPacket() {
        assertEquals(Set.of("517", "518", "550"), HRCertDBUtils.getDetailGroups(BASIC_KIT));
        assertTrue(HRCertDBUtils.getDetailGroups("517").isEmpty());
        assertEquals(BASIC_KIT, HRCertUtils.getPacketIdByGroupId("517"));
        assertEquals(HRCertConstant.HR_ADVANCE_PACKET_CERT_GROUP_ID, HRCertUtils.getPacketIdByGroupId("580"));
        // A group that is in no packet maps to itself.
        assertEquals("12345", HRCertUtils.getPacketIdByGroupId("12345"));
        String opmcKit = HRCertConstant.HROPMC_PACKET_CERT_GROUP_ID;
        // Stored detail is a packet id, a colon, then group ids. Here it names packet 1 instead of
        // the packet's own id.
        CertTestHost.sql("update t_hbss_certinfo set fgroupdetail = ? where fgroupid = ?", encode4Cache("1:662"), Long.valueOf(opmcKit));
        try {
            // A detail row that names a different packet gives no groups.
            assertTrue(HRCertDBUtils.getDetailGroups(opmcKit).isEmpty());
            assertEquals(Set.of(opmcKit), HRCertDBUtils.getPacketIDs("662"));
        } finally {
            CertTestHost.sql("update t_hbss_certinfo set fgroupdetail = ? where fgroupid = ?", encode4Cache(opmcKit + ":662"),
                    Long.valueOf(opmcKit));
        }
    }

    @Test
    void storedEncodingRoundTripsAndRejectsWhatItCannotDecode() {
        // Text with spaces and colons comes back unchanged after encoding.
        assertEquals("kd.hr 517:1", decode4Cache(encode4Cache("kd.hr 517:1")));
        assertNull(decode4Cache(null));
        assertNull(decode4Cache(""));
        // Input it cannot decode gives null rather than an exception.
        assertNull(decode4Cache("not base64!"));
        assertNull(decode4Cache("//79"));
    }

    @Test
    void historyKeepsTheDaysHighestCount() {
        // The first run writes today's history rows; the stored counts are then changed to test
        // how the second run merges with them.
        new HRCertCalculateRunnable().run();
        CertTestHost.sql("update t_hbss_certhistoryinfo set fusedcount = ? where fgroupid = ?", 1, 517L);
        CertTestHost.sql("update t_hbss_certhistoryinfo set fusedcount = ? where fgroupid = ?", 10, 550L);
        new HRCertCalculateRunnable().run();
        // The second run keeps the higher of the stored and computed counts: for 517 the stored 1
        // gives way to the computed 3, and for 550 the stored 10 stays.
        assertEquals(3L, historyCount(517L));
        assertEquals(10L, historyCount(550L));
    }

    @Test
    void mergedWarningClosesByTheFirstRowsBand() {
        String forbidden = merged(CertExample.warnRow("Payroll", 0, "p;", "forbidden"),
                CertExample.warnRow("Time", 0, "t;", "forbidden"), CertExample.warnRow("Talent", 0, "c;", "warning"));
        // Each row's message is followed by CRLF. Because the first row is forbidden, the closing
        // sentence names only the forbidden groups, Payroll and Time, and leaves out the warning
        // group Talent.
        assertTrue(forbidden.contains("p;\r\nt;\r\nc;\r\nPayroll Time 占用数量已超出购买数量上限"), forbidden);
        // When the first row is a warning, the message ends with the general closing sentence,
        // which names no groups.
        assertTrue(merged(CertExample.warnRow("Time", 0, "t;", "warning")).endsWith("t;\r\n当许可分组占用数量超出购买数量上限时，"
                + "系统功能将限制使用，为避免影响业务，请尽快补充许可购买数量。\r\n"));
        // An exceed band adds no closing sentence.
        assertTrue(merged(CertExample.warnRow("Time", 0, "t;", "exceed")).endsWith("t;\r\n"));
        // Normal rows alone, or no rows at all, give no message.
        assertNull(merged(CertExample.warnRow("Time", 0, "t;", "normal")));
        assertNull(merged());
    }

    @Test
    void formOpensUncheckedOnlyWhereTheRulesSaySo() {
        assertFalse(cancelled(bill(NOTE_FORM)));
        assertTrue(cancelled(bill(PERSON_FORM)));
        ListShowParameter list = new ListShowParameter();
        list.setFormId("hrpi_person_list");
        list.setBillFormId(PERSON_FORM);
        // A list is checked by its bill form, so a list of the person form is stopped too.
        assertTrue(cancelled(list));
        for (Object ignore : new Object[]{"true", Boolean.TRUE}) {
            FormShowParameter form = bill(PERSON_FORM);
            form.setCustomParam("isIgnoreLicense", ignore);
            assertFalse(cancelled(form));
        }
        FormShowParameter upperCase = bill(PERSON_FORM);
        // Only the exact "true" string or Boolean.TRUE skips the check, so "TRUE" is still
        // checked.
        upperCase.setCustomParam("isIgnoreLicense", "TRUE");
        assertTrue(cancelled(upperCase));
        FormShowParameter child = bill(NOTE_FORM);
        child.setPageId("opened-from-designer");
        child.setParentPageId("designer-page");
        // The child is put into the session so that the grandchild's parent page id can be looked
        // up there.
        SessionManager.getCurrent().put(child);
        FormShowParameter grandchild = bill(PERSON_FORM);
        grandchild.setParentPageId("opened-from-designer");
        // A form whose parent page was itself opened from the designer page opens unchecked.
        assertFalse(cancelled(grandchild));
        RequestContext host = RequestContext.get();
        // Marks the person form as permission-controlled; the finally block below puts back the
        // uncontrolled setting.
        EntityMetadataCache.register(PERSON_FORM, new PermissionControlType(true));
        try {
            assertTrue(cancelled(bill(PERSON_FORM)));
            RequestContext.set(new RequestContext(host.getAccountId(), host.getTenantId(), -1L));
            // Under user id -1 the permission-controlled form opens unchecked, while the host's
            // own user is still stopped.
            assertFalse(cancelled(bill(PERSON_FORM)));
        } finally {
            RequestContext.set(host);
            EntityMetadataCache.register(PERSON_FORM, new PermissionControlType(false));
        }
    }

    private static void await(IntSupplier value, int expected) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, then asserts one last time so that a timeout reports
        // the last value seen.
        long deadline = System.currentTimeMillis() + 10_000;
        while (value.getAsInt() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, value.getAsInt());
    }

    private static Long historyCount(long groupId) {
        // Keeps the last row's count, or null when the group has no history row.
        Long count = null;
        for (Row row : HRDBUtil.queryDataSet("test", DBRoute.of("hr"),
                "select fusedcount from t_hbss_certhistoryinfo where fgroupid = ?", new Object[]{groupId})) {
            count = row.getLong("fusedcount");
        }
        return count;
    }

    private static String merged(DynamicObject... rows) {
        EarlyWarnContext context = new EarlyWarnContext();
        context.getWarnDataList().addAll(Arrays.asList(rows));
        // Runs the warning data source's merge over the rows, with no second argument.
        return new HRUsedCertNumWarnDataSource().getMergeMessage("licence", null, context);
    }

    private static boolean cancelled(FormShowParameter form) {
        PreOpenFormEventArgs event = new PreOpenFormEventArgs();
        HRCertCheckServiceHelper.check(form, event);
        // The check signals that the form is stopped only through the event's cancel flag.
        return event.isCancel();
    }

    /**
     * Asks the whitelist from depth frames further down the stack than its caller.
     */
    private static final class Deep {
        static void check(int depth, Set<String> allowed) {
            // Depth 0 calls the check directly, so check(n) puts n + 1 of its own frames between
            // the check and the caller.
            if (depth == 0) {
                HRCertUtils.isAllowedClassName(allowed);
            } else {
                check(depth - 1, allowed);
            }
        }
    }
}
