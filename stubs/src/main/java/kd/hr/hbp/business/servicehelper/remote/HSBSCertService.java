/*
 * Stand-in for the payroll app's IHSBSService: counts and pages the holders that its entity
 * hsbs_certdetail (groupid, pid) records for a group, joined with their current, primary
 * hrpi_employee rows; refreshes are recorded as by the other licence services.
 */
package kd.hr.hbp.business.servicehelper.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HSBSCertService extends CertDetailRefreshService {

    private static final String DETAIL_ENTITY = "hsbs_certdetail";

    public HSBSCertService(String serviceName) {
        super(serviceName);
    }

    /**
     * Without filters the group's detail rows; with filters its distinct holders that pass them.
     */
    public Map<String, Object> getCertCount(Map<String, Object> param) {
        List<QFilter> filters = filters(param);
        Map<String, Object> result = new HashMap<>();
        if (filters.isEmpty()) {
            result.put("data", ORM.create().count("hsbs", DETAIL_ENTITY, new QFilter[]{groupFilter(param)}));
            return result;
        }
        try (DataSet holders = holders(param, filters, "globalperson")) {
            result.put("data", holders.count("globalperson", true));
        }
        return result;
    }

    /**
     * The page of holders from row start, at most limit rows, numbered from start + 1.
     */
    public Map<String, Object> getCertData(Map<String, Object> param) {
        int start = (Integer) param.get("start");
        int limit = (Integer) param.get("limit");
        DynamicObjectCollection data = new DynamicObjectCollection(new DynamicObjectType("hbss_certmember"), null);
        try (DataSet page = holders(param, filters(param), "name,empnumber").limit(start, limit)) {
            int seq = start;
            for (Row row : page) {
                DynamicObject member = new DynamicObject(new DynamicObjectType("hbss_certmember"));
                member.set("name", row.getString("name"));
                member.set("number", row.getString("empnumber"));
                member.set("seqnumber", ++seq);
                data.add(member);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    private DataSet holders(Map<String, Object> param, List<QFilter> filters, String fields) {
        filters.add(new QFilter("iscurrentversion", "=", "1"));
        filters.add(new QFilter("isprimary", "=", Boolean.TRUE));
        try (DataSet pids = QueryServiceHelper.queryDataSet("hsbs1", DETAIL_ENTITY, "pid", new QFilter[]{groupFilter(param)}, null);
             DataSet employees = QueryServiceHelper.queryDataSet("hsbs2", "hrpi_employee", "globalperson,name,empnumber",
                     filters.toArray(new QFilter[0]), "empnumber")) {
            return pids.join(employees).on("pid", "globalperson").select(new String[0], fields.split(",")).finish();
        }
    }

    private static QFilter groupFilter(Map<String, Object> param) {
        return new QFilter("groupid", "=", param.get("groupId"));
    }

    @SuppressWarnings("unchecked")
    private static List<QFilter> filters(Map<String, Object> param) {
        List<QFilter> given = (List<QFilter>) param.get("qFilters");
        return given == null ? new ArrayList<>() : new ArrayList<>(given);
    }
}
