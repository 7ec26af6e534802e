/*
 * Plays the host platform's part: sets the request context, saves the platform rows the licence
 * jobs read, registers the forms, then calls each job once and prints what comes back. The licence
 * service stand-in refuses everything, so nothing is bought and every total is 0.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=example.CertExample
 */
package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.remote.CertDetailRefreshService;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertConstant;
import kd.hr.hbp.bussiness.cert.HRCertDBUtils;
import kd.hr.hbp.bussiness.cert.HRUsedCertNumWarnDataSource;
import kd.hr.hbp.bussiness.cert.model.HRCertGroup;
import kd.hr.hbp.bussiness.cert.model.HRCertPacket;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * Each numbered job prints a header and then its result, and a failing job prints its exception
 * without stopping the ones after it.
 */
public final class CertExample {

    public static final String APP_ID = "APP_HRPI";
    /** Bound to group 517, whose employees hold licences. */
    public static final String PERSON_FORM = "hrpi_person";
    /** Bound to group 580, which no one holds yet. */
    public static final String ADJFILE_FORM = "hcdm_adjfile";
    /** Bound to no group. */
    public static final String NOTE_FORM = "hrpi_note";

    private static boolean hostReady;

    private CertExample() {
    }

    public static void main(String[] args) throws Exception {
        // Raises the java.util.logging root level to WARNING so that info logging does not bury
        // the printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        // Must come first: it sets the request context that the account-keyed caches read and
        // saves every row the jobs query.
        setUpHost();

        // Each form gets its own PreOpenFormEventArgs, so a cancel in one case cannot show up in
        // the next.
        job("1 form-open check", () -> {
            List<String> results = new ArrayList<>();
            // The same person form is built twice more, once marked isIgnoreLicense and once with
            // a parent page id that matches the designer page put in the session by setUpHost.
            FormShowParameter ignored = bill(PERSON_FORM);
            ignored.setCustomParam("isIgnoreLicense", "true");
            FormShowParameter fromDesigner = bill(PERSON_FORM);
            fromDesigner.setParentPageId("designer-page");
            // cases and forms are parallel arrays, and cases[i] labels forms[i].
            String[] cases = {"bound to 517", "bound to no group", "isIgnoreLicense", "opened from a designer"};
            FormShowParameter[] forms = {bill(PERSON_FORM), bill(NOTE_FORM), ignored, fromDesigner};
            for (int i = 0; i < forms.length; i++) {
                PreOpenFormEventArgs event = new PreOpenFormEventArgs();
                HRCertCheckServiceHelper.check(forms[i], event);
                // The cancel form is read only when the event was cancelled. The tests expect
                // bos_licensenotice for the form bound to 517.
                results.add(cases[i] + ": cancel=" + event.isCancel() + (event.isCancel()
                        ? " form=" + event.getCancelFormShowParameter().getFormId() : ""));
            }
            return results;
        });
        // Counts resolved from the person form's binding to group 517. The tests expect total 0,
        // purchase 0, used 3 and usable 0.
        job("2 counts by business object " + PERSON_FORM, () -> "total=" + HRCertCommonHelper.getTotalCount(APP_ID, PERSON_FORM)
                + " purchase=" + HRCertCommonHelper.getPurchaseCount(APP_ID, PERSON_FORM)
                + " used=" + HRCertCommonHelper.getUsedCount(APP_ID, PERSON_FORM)
                + " usable=" + HRCertCommonHelper.getUsableCount(APP_ID, PERSON_FORM));
        // The same four counts, asked for by group id instead of through a business object.
        job("3 counts by group 550", () -> "total=" + HRCertCommonHelper.getTotalCount("550")
                + " purchase=" + HRCertCommonHelper.getPurchaseCount("550") + " used=" + HRCertCommonHelper.getUsedCount("550")
                + " usable=" + HRCertCommonHelper.getUsableCount("550"));
        // Each of the four verifyCertCount overloads: by object, by object with an added count, by
        // group with an added count, and by group.
        job("4 verify", () -> List.of(HRCertCommonHelper.verifyCertCount(APP_ID, PERSON_FORM),
                HRCertCommonHelper.verifyCertCount(APP_ID, ADJFILE_FORM, 0), HRCertCommonHelper.verifyCertCount("580", 1),
                HRCertCommonHelper.verifyCertCount("518")));
        job("5 consume", () -> {
            List<Object> results = new ArrayList<>();
            // Adding 0, then -1, to group 580, which no one holds yet.
            results.add(HRCertCommonHelper.updateUsedCertCount(APP_ID, ADJFILE_FORM, 0));
            results.add(HRCertCommonHelper.updateUsedCertCount("580", 0));
            results.add(HRCertCommonHelper.updateUsedCertCount("580", -1));
            try {
                // Nothing is bought, so adding 1 is expected to throw a KDBizException. The
                // exception is caught and its message kept, so the list still gets returned.
                HRCertCommonHelper.updateUsedCertCount("580", 1);
            } catch (RuntimeException e) {
                results.add("past the purchase: " + e.getMessage());
            }
            return results;
        });
        job("6 overview", () -> {
            List<String> results = new ArrayList<>();
            // One line for each group in the overview, which holds one HRCertGroup per HR group.
            for (HRCertGroup group : HRCertCommonHelper.getHRCertGroupList()) {
                results.add(group.getGroupId() + " " + group.getGroupName() + " used=" + group.getUsedNumber()
                        + " total=" + group.getTotalNumber());
            }
            List<HRCertPacket> packets = HRCertCommonHelper.getHRCertPacketList();
            // Only the size is printed. With nothing bought the tests expect 0.
            results.add("bought packets: " + packets.size());
            return results;
        });
        // The group bound to the person form, every group bound to it, and the name saved for 517
        // in setUpHost.
        job("7 lookup", () -> List.of(HRCertCommonHelper.getGroupIdByBizObjID(APP_ID, PERSON_FORM),
                HRCertCommonHelper.getGroupIdSetByBizObjID(APP_ID, PERSON_FORM), HRCertCommonHelper.getGroupName("517")));
        job("8 holders", () -> {
            List<String> results = new ArrayList<>();
            // The eight HR groups saved in setUpHost. 517 has no detail rows in setUpHost, while
            // each of the others is listed in the detail table.
            for (String groupId : new String[]{"517", "518", "550", "580", "582", "583", "662", "672"}) {
                // A null filter list, an empty list, and numberFilter, each paged. For 517 the A00
                // holders are Alice, Bob and Carol, so start 1 with limit 1 gives the second one,
                // printed as 2.Bob.
                results.add(groupId + " holders=" + HRCertCommonHelper.getRealCount(groupId, null)
                        + " " + members(HRCertCommonHelper.getData(groupId, new ArrayList<>(), 0, 10))
                        + " | number A00*: " + HRCertCommonHelper.getRealCount(groupId, numberFilter(groupId))
                        + " " + members(HRCertCommonHelper.getData(groupId, numberFilter(groupId), 1, 1)) + " from row 2");
            }
            return results;
        });
        // The tests expect the refresh to run for 580 and to be refused for 517. getRefreshed
        // lists the refresh calls that reached the service.
        job("9 refresh business assignment", () -> List.of(HRCertCommonHelper.updateBizAssignData("580"),
                HRCertCommonHelper.updateBizAssignData("517"), CertDetailRefreshService.getRefreshed()));
        job("10 clear cache and sync", () -> {
            // Polls every 100 ms until there is one history row per group in GROUP_ID_SET, or
            // until 20 seconds have passed. On timeout it goes on and prints whatever is stored.
            HRCertCommonHelper.clearCache();
            long deadline = System.currentTimeMillis() + 20_000;
            while (historyRows() < HRCertConstant.GROUP_ID_SET.size() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            List<String> results = new ArrayList<>();
            // Only groups whose used count has been written are listed, in group id order.
            for (Row row : HRDBUtil.queryDataSet("example", DBRoute.of("hr"),
                    "select fgroupid, fusedcount from t_hbss_certinfo where fusedcount is not null order by fgroupid", null)) {
                results.add(row.getString("fgroupid") + "=" + row.getString("fusedcount"));
            }
            results.add("history rows=" + historyRows());
            // The counts last reported to the licence service helper, keyed by group id.
            results.add("reported to the licence service=" + LicenseServiceHelper.getLastAssignCount());
            return results;
        });
        job("11 notice form", () -> {
            List<String> results = new ArrayList<>();
            // unknown matches no notice type; the tests expect such a type to open hbss_licnotice.
            for (String type : new String[]{"warning", "exceed", "forbidden", "unknown"}) {
                // The second argument becomes the noticeTitle custom parameter, so a null title
                // prints as null here.
                FormShowParameter notice = HRCertCommonHelper.getFormShowParameter(type, null, "msg");
                results.add(type + "->" + notice.getFormId() + " " + notice.getCustomParam("noticeTitle"));
            }
            return results;
        });
        job("12 signing (only the other HR apps and the test HRCertCommonHelperTest may sign)", () -> {
            // CertExample is not on the signing whitelist, so the refusal is caught and printed
            // instead.
            try {
                return HRBizCertSignHelper.getSignData("data", "salt");
            } catch (RuntimeException e) {
                return "refused for this caller: " + e.getMessage();
            }
        });
        job("13 early warning", () -> {
            HRUsedCertNumWarnDataSource warning = new HRUsedCertNumWarnDataSource();
            EarlyWarnContext context = new EarlyWarnContext();
            // Two rows in the shape warnRow builds. The merged message joins their groupusedmsg
            // texts, and the single message is taken from the first row.
            context.getWarnDataList().add(warnRow("Payroll", 10, "Payroll: 105 used of 100;", "exceed"));
            context.getWarnDataList().add(warnRow("Core HR", 10, "Core HR: 80 used of 100;", "normal"));
            return List.of("rows from the stored counts: " + warning.getData("hbss_certusedwarning", null, context).size(),
                    warning.getMergeMessage("licence", null, context),
                    warning.getSingleMessage("licence", null, context.getWarnDataList().get(0), context));
        });
        // 517 belongs to both kits, and a kit counts as a packet group while 517 does not.
        job("14 packet membership", () -> List.of(HRCertDBUtils.getPacketIDs("517"),
                HRCertDBUtils.isPacketGroup(HRCertConstant.HR_PACKET_CERT_GROUP_ID), HRCertDBUtils.isPacketGroup("517")));
        // Ends the JVM without waiting for other threads, such as the sync schedule that the
        // counts start.
        System.exit(0);
    }

    /**
     * The host's data: context, licence groups and their bindings, employees, licence details, the
     * root organisation, apps and forms. Saved once per JVM.
     */
    public static synchronized void setUpHost() {
        // Set before the hostReady check, so every call, not only the first, leaves the account
        // context in place.
        RequestContext.set(new RequestContext("account-1", "tenant-1", 1001L));
        if (hostReady) {
            return;
        }
        // Each entry is id, number and name. The two kits take their ids from HRCertConstant.
        String[][] groups = {{"517", "HR_CORE", "Core HR"}, {"518", "HR_PAYROLL", "Payroll"}, {"550", "HR_WTC", "Time"},
                {"580", "HR_HCDM", "Compensation"}, {"582", "HR_TDC", "Talent"}, {"583", "HR_TSIRM", "Recruiting"},
                {"662", "HR_OPMC", "Performance"}, {"672", "HR_SIHC", "Social insurance"},
                {HRCertConstant.HR_PACKET_CERT_GROUP_ID, "HR_BCS_KIT", "Basic kit"},
                {HRCertConstant.HR_ADVANCE_PACKET_CERT_GROUP_ID, "HR_ACS_KIT", "Advanced kit"}};
        for (String[] group : groups) {
            save("lic_group", "id", Long.valueOf(group[0]), "number", group[1], "name", group[2]);
        }
        // Only 517 and 580 are bound to forms, so NOTE_FORM resolves to no group.
        save("lic_groupdetail", "group", 517L, "bizappid", APP_ID, "bizobjid", PERSON_FORM);
        save("lic_groupdetail", "group", 580L, "bizappid", APP_ID, "bizobjid", ADJFILE_FORM);

        // One post type with category 1010 is shared by every assignment relation below.
        DynamicObject postType = save("hbss_postype", "id", 70L, "postcategory", 1010L);
        // Each entry is id, name, number and quit flag. Dave is the only one with a quit
        // assignment and the only number that does not start with A00.
        String[][] people = {{"1", "Alice", "A001", "0"}, {"2", "Bob", "A002", "0"}, {"3", "Carol", "A003", "0"},
                {"4", "Dave", "B004", "1"}};
        for (String[] person : people) {
            long id = Long.parseLong(person[0]);
            // Ids are derived from the person id: employee 10+id, old version 20+id, employment
            // 30+id, assignment 40+id and relation 50+id. Bob (2) gets 12, 22, 32, 42 and 52.
            DynamicObject globalPerson = save("hrpi_globalperson", "id", id, "number", person[2]);
            DynamicObject employee = save("hrpi_employee", "id", 10 + id, "globalperson", globalPerson, "name", person[1],
                    "empnumber", person[2], "number", person[2], "iscurrentversion", "1", "isprimary", true,
                    "datastatus", "1", "isdeleted", false);
            // A non-current version of the same person. The tests expect each person once, so it
            // must not be counted or listed as a holder.
            save("hrpi_employee", "id", 20 + id, "globalperson", globalPerson, "name", person[1] + " (old)",
                    "empnumber", person[2], "number", person[2], "iscurrentversion", "0", "isprimary", true,
                    "datastatus", "1", "isdeleted", false);
            save("hrpi_empentrel", "id", 30 + id, "employee", employee, "ishired", true, "iscurrentdata", true);
            DynamicObject assignment = save("hrpi_assignment", "id", 40 + id, "isprimary", true, "orgtype", 1010L,
                    "isdeleted", false);
            save("hrpi_empposorgrel", "id", 50 + id, "employee", employee, "number", person[2],
                    "isquitassignment", "1".equals(person[3]), "iscurrentdata", true, "isdeleted", false,
                    "isprimary", true, "postype", postType, "assignment", assignment);
        }
        // Each entry is detail entity, group and person id. For example, 582 holds persons 1 and 4
        // (Alice and Dave), so its A00 filter leaves only Alice.
        Object[][] details = {{"hsbs_certdetail", "518", 1L}, {"hsbs_certdetail", "518", 2L}, {"wtbs_certdetail", "550", 1L},
                {"wtbs_certdetail", "550", 2L}, {"wtbs_certdetail", "550", 3L}, {"tdcs_certdetail", "582", 1L},
                {"tdcs_certdetail", "582", 4L}, {"tsirm_certdetail", "583", 2L}, {"pbs_certdetail", "662", 1L},
                {"pbs_certdetail", "662", 2L}, {"pbs_certdetail", "662", 3L}, {"soebs_certdetail", "672", 3L},
                {"soebs_certdetail", "672", 4L}};
        for (Object[] detail : details) {
            save((String) detail[0], "groupid", Long.valueOf((String) detail[1]), "pid", detail[2]);
        }
        // The tests expect the merged warning message to start with this root organisation's name.
        DynamicObject root = save("haos_adminorg", "id", 100L, "name", "Demo Co");
        save("haos_adminorg", "id", 101L, "name", "Demo Co Sales", "parent", root);

        // Registers the app and all three forms under hrpi, so the form-open check can resolve
        // each form's app.
        BizAppServiceHelp.registerApp("hrpi", APP_ID);
        for (String form : new String[]{PERSON_FORM, ADJFILE_FORM, NOTE_FORM}) {
            FormMetadataCache.register(form, new FormConfig(form, "hrpi"));
        }
        // A designer page with id designer-page in the session. Job 1's fromDesigner form names it
        // as its parent.
        FormShowParameter designer = new FormShowParameter();
        designer.setFormId("ide_formdesigner");
        designer.setPageId("designer-page");
        SessionManager.getCurrent().put(designer);
        // Set only after every row is saved.
        hostReady = true;
    }

    /**
     * A number filter in the form each group's calculator reads: "number#value" for 517, else a
     * condition on the holders' number.
     */
    public static List<QFilter> numberFilter(String groupId) {
        List<QFilter> filters = new ArrayList<>();
        // 517 takes the filter value as "number#A00" with =, while every other group takes ftlike
        // on A00. Both are meant to select the A001 to A003 holders.
        filters.add("517".equals(groupId) ? new QFilter("number", "=", "number#A00") : new QFilter("number", "ftlike", "A00"));
        return filters;
    }

    public static DynamicObject warnRow(String groupName, int allowOverPct, String message, String infoType) {
        // The fields the early-warning data source reads: group name, allowed over-issue percent,
        // usage message and band.
        DynamicObject row = new DynamicObject(new DynamicObjectType("hbss_certusedwarning"));
        row.set("groupname", groupName);
        row.set("allowoverpct", allowOverPct);
        row.set("groupusedmsg", message);
        row.set("infotype", infoType);
        return row;
    }

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        // Values come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Returns the saved row so that later rows can point to it, as employees point to global
        // persons.
        return row;
    }

    public static BillShowParameter bill(String formId) {
        BillShowParameter form = new BillShowParameter();
        form.setFormId(formId);
        return form;
    }

    private static String members(DynamicObjectCollection members) {
        List<String> names = new ArrayList<>();
        // Each member prints as seqnumber.name, such as 2.Bob.
        members.forEach(member -> names.add(member.getInt("seqnumber") + "." + member.getString("name")));
        return names.toString();
    }

    private static int historyRows() {
        int rows = 0;
        // Counts by iterating, because the result is a row set, not a count.
        for (Row ignored : HRDBUtil.queryDataSet("example", DBRoute.of("hr"), "select fid from t_hbss_certhistoryinfo", null)) {
            rows++;
        }
        return rows;
    }

    private interface Job {
        Object run() throws Exception;
    }

    private static void job(String name, Job job) {
        Object result;
        try {
            result = job.run();
        } catch (Exception e) {
            // A failure becomes the printed result, so the remaining jobs still run.
            result = "failed: " + e;
        }
        System.out.println("== " + name);
        // A List prints one indented line per element, and anything else prints on one line.
        if (result instanceof List) {
            ((List<?>) result).forEach(line -> System.out.println("   " + line));
        } else {
            System.out.println("   " + result);
        }
    }
}
