/*
 * Reads and writes per-group resource usage in the t_hbss_certinfo and t_hbss_certhistoryinfo
 * tables on the "hr" route. updateCertUseCountToCertInfoTable asks each group's calculator for its
 * used count and pushes the count to HRCertCacheManager. It then batch-updates t_hbss_certinfo and
 * passes the same rows to saveCertHistoryInfo, which keeps one history row per group per day. The
 * read helpers return column strings keyed by group id, left in their stored encoded form unless
 * decoded here. Package membership lives in the encoded fgrouptype and fgroupdetail columns, which
 * getDetailGroups, getPacketIDs and isPacketGroup decode and split on colons and commas.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.bussiness.cert.model.HRCertInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Cert db processing tool
 */
public final class HRCertDBUtils {
    private static final Log logger = LogFactory.getLog(HRCertDBUtils.class);

    /**
     * Fully qualified class names handed to HRCertUtils.isAllowedClassName at the start of
     * updateCertUseCountToCertInfoTable.
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet("kd.hr.hbp.bussiness.cert.HRCertCommonHelper",
            "kd.hr.hbp.bussiness.cert.HRCertManager", "kd.hr.hbp.bussiness.cert.HRCertCacheManager",
            "kd.hr.hbp.bussiness.cert.HRCertCalClassLoader");


    /**
     * Get the number of used resources from db
     *
     * @param groupId id of resource group
     */
    static int getGroupUsedCountFromDB(String groupId) {
        String selectSql = "select fgroupid,fusedcountstring from t_hbss_certinfo where fgroupid = ?";
        // Stays -1 when no row matches or every decoded value is empty, so callers can tell a
        // missing record from a real count of zero.
        int usedcount = -1;
        // Long.valueOf throws NumberFormatException for a non-numeric groupId before any query
        // runs.
        try (DataSet dataSet = HRDBUtil.queryDataSet("hrcertgroupquery", DBRoute.of("hr"), selectSql, new Object[]{Long.valueOf(groupId)})) {
            for (Row row : dataSet) {
                // The stored string is decoded before parsing; if several rows match, the last
                // non-empty one wins, and a non-numeric decoded value makes Integer.parseInt throw
                // out of this method.
                String usedCountStr = HRCertUtils.decode4Cache(row.getString("fusedcountstring"));
                if (!HRStringUtils.isEmpty(usedCountStr)) {
                    usedcount = Integer.parseInt(usedCountStr);
                }
            }
        }
        return usedcount;
    }

    /**
     * Calculate the number of resources used in each group,
     * update it to the cache and to the db.
     */
    static Map<String, String> updateCertUseCountToCertInfoTable() {
        // Runs before any calculation, cache update or database write.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);

        // Each row follows the update statement's placeholder order: used count, encoded count,
        // modify time, group id as Long; saveCertHistoryInfo reads these by index, so the layout
        // must stay in step with it.
        List<Object[]> groupDataList = new ArrayList<>(16);
        Map<String, String> currentGroupMap = new HashMap<>(16);

        // Groups are handled one at a time; one whose calculator or cache update throws is logged
        // and left out of both the batch and the returned map, while the rest carry on.
        HRCertConstant.GROUP_ID_SET.forEach(groupId -> {
            try {
                int usedCertCount = HRCertCalculatorFactory.getInstance(groupId).calculateUsedCertCount(groupId);
                String encode4CacheUsedCount = HRCertUtils.encode4Cache(String.valueOf(usedCertCount));

                // update cache
                HRCertCacheManager.updateUsedCertCount(groupId, usedCertCount);

                // The group id is stored as a Long so it matches the Long keys that
                // getTodayMaxUsedCountFromDB builds with row.getLong.
                groupDataList.add(new Object[]{usedCertCount, encode4CacheUsedCount, new Date(), Long.valueOf(groupId)});
                // The map holds the same encoded string written to fusedcountstring, the form
                // getCurrentCertCountFromDB reads back.
                currentGroupMap.put(groupId, encode4CacheUsedCount);

            } catch (Exception e) {
                logger.error("HRCertDBUtils.updateCertCountToCertInfoTable groupId : {}, get cert calculator error!", groupId);
                logger.error(e);
            }
        });


        // With no successful group nothing is written and an empty map is returned.
        if (groupDataList.size() > 0) {
            // Timely update of database
            String updateSql = "update t_hbss_certinfo set fusedcount=? , fusedcountstring=? ,fmodifytime=?  where fgroupid=?";
            // Not wrapped in a try, so a failing batch propagates to the caller after the cache
            // has already been updated, and no history is saved.
            HRDBUtil.executeBatch(DBRoute.of("hr"), updateSql, groupDataList);

            //record the data in the t_hbss_certhistoryinfo table
            try {
                // A history failure is only logged; the t_hbss_certinfo update has already gone
                // through and stays.
                saveCertHistoryInfo(groupDataList);
            } catch (Exception e) {
                logger.error("HRCertDBUtils.saveCertHistoryInfo error!");
                logger.error(e);
            }
        }

        logger.debug("HRCertDBUtils.updateCertUseCountToCertInfoTable update cert info success!groupDataList:{},currentGroupMap:{}", groupDataList, currentGroupMap);
        return currentGroupMap;
    }


    /**
     * Save the number of used resources to the data table
     * t_hbss_certhistoryinfo
     */
    private static void saveCertHistoryInfo(List<Object[]> groupDataList) {

        // Groups with no history row created today get a new row here.
        List<Object[]> groupInsertHistoryDataList = new ArrayList<>(16);
        // Groups that already have a row today get it rewritten here, but only when the count has
        // risen.
        List<Object[]> groupUpdateHistoryDataList = new ArrayList<>(16);
        RequestContext requestContext = RequestContext.get();
        // Today's history rows keyed by group id, each holding its row id and recorded count.
        Map<Long, HRCertInfo> groupUsedCount = getTodayMaxUsedCountFromDB();
        for (Object[] obj : groupDataList) {
            if (obj[3] instanceof Long && groupUsedCount.containsKey(obj[3])) {
                // Keeps the day's maximum: stored 5 with new 7 queues an update to 7, while a new
                // 5 or 3 queues nothing.
                if (groupUsedCount.get(obj[3]).getUsedCount() < (int) obj[0]) {
                    //Update to the latest value
                    groupUpdateHistoryDataList.add(new Object[]{obj[0], obj[1], obj[2], requestContext.getCurrUserId(), groupUsedCount.get(obj[3]).getId()});
                }
            } else {
                // New row: global id, current user as both creator and modifier, and the batch's
                // Date as both create and modify time, then group id, count and encoded count.
                groupInsertHistoryDataList.add(new Object[]{DBServiceHelper.genGlobalLongId(), requestContext.getCurrUserId(), obj[2], requestContext.getCurrUserId(), obj[2], obj[3], obj[0], obj[1]});
            }

        }
        if (groupInsertHistoryDataList.size() > 0) {
            //insert to history table
            String insertSql = "insert into t_hbss_certhistoryinfo(fid, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fgroupid, fusedcount, fusedcountstring) values (?,?,?,?,?,?,?,?)";
            HRDBUtil.executeBatch(DBRoute.of("hr"), insertSql, groupInsertHistoryDataList);
        }

        if (groupUpdateHistoryDataList.size() > 0) {
            //update today groups to latest value
            String updateSql = "update t_hbss_certhistoryinfo  set fusedcount = ?,fusedcountstring = ?, fmodifytime =?, fmodifierid =? where fid = ? ";
            // Rows are matched by the history id from today's query, not by group id.
            HRDBUtil.executeBatch(DBRoute.of("hr"), updateSql, groupUpdateHistoryDataList);
        }

    }


    /**
     * Get the number of resources used by each group from db
     */
    static Map<String, String> getCurrentCertCountFromDB() {

        // The group ids from HRCertConstant.GROUP_ID_SET are joined with commas into the IN list.
        String selectSql = "select fgroupid,fusedcountstring from t_hbss_certinfo where fgroupid in (" + String.join(",", HRCertConstant.GROUP_ID_SET) + ")";
        Map<String, String> groupDbResMap = new HashMap<>(16);
        try (DataSet dataSet = HRDBUtil.queryDataSet("hrCertGroupUsedCountQuery", DBRoute.of("hr"), selectSql, null)) {
            for (Row row : dataSet) {
                // Values stay encoded; groups without a row are simply absent from the map.
                groupDbResMap.put(row.getString("fgroupid"), row.getString("fusedcountstring"));
            }

        }
        return groupDbResMap;
    }

    /**
     * Get the percent a group is using a resource package from db
     */
    static Map<String, String> getGroupCertPctStringFromDB() {

        // Only rows with a non-null fpctstring are returned, so groups without a stored percentage
        // are absent from the map.
        String selectSql = "select fgroupid,fpctstring from t_hbss_certinfo where fgroupid in (" + String.join(",", HRCertConstant.GROUP_ID_SET) + ") and fpctstring is not null";
        Map<String, String> groupDbResMap = new HashMap<>(16);
        try (DataSet dataSet = HRDBUtil.queryDataSet("hrCertGroupPCTQuery", DBRoute.of("hr"), selectSql, null)) {
            for (Row row : dataSet) {
                groupDbResMap.put(row.getString("fgroupid"), row.getString("fpctstring"));
            }

        }
        return groupDbResMap;
    }

    /**
     * Get the usage recorded today from DB
     */
    private static Map<Long, HRCertInfo> getTodayMaxUsedCountFromDB() {
        // fcreatetime > curdate() keeps only rows created since the start of the database's
        // current day.
        String selectSql = "select thc.fgroupid,thc.fid,thc.fusedcount from t_hbss_certhistoryinfo thc where thc.fgroupid in (" +
                String.join(",", HRCertConstant.GROUP_ID_SET) + ") and  thc.fcreatetime > curdate()";
        Map<Long, HRCertInfo> groupDbResMap = new HashMap<>(16);
        try (DataSet dataSet = HRDBUtil.queryDataSet("hrcertgrouphistoryquery", DBRoute.of("hr"), selectSql, null)) {
            for (Row row : dataSet) {
                HRCertInfo certInfo = new HRCertInfo();
                certInfo.setId(row.getLong("fid"));
                certInfo.setUsedCount(row.getLong("fusedcount"));
                // If a group has several rows today, the last one read replaces the earlier ones
                // in the map.
                groupDbResMap.put(row.getLong("fgroupid"), certInfo);
            }
        }
        return groupDbResMap;
    }

    /**
     * Get the calculation class corresponding to each group from DB
     *
     * @return calculation class of each group
     */
    static Map<String, String> getGroupUsedCalClass() {
        // Unlike the other readers, this reads every row, not just the groups in GROUP_ID_SET.
        String selectSql = "select fgroupid,fcalclass from t_hbss_certinfo";
        Map<String, String> groupCalClassMap = new HashMap<>(16);
        try (DataSet dataSet = HRDBUtil.queryDataSet("hrcertgroupquery", DBRoute.of("hr"), selectSql, null)) {
            for (Row row : dataSet) {
                groupCalClassMap.put(row.getString("fgroupid"), row.getString("fcalclass"));
            }
        }
        return groupCalClassMap;
    }


    /**
     * Resource details under resource packages
     *
     * @param packetGroupId Resource package ID
     */
    protected static Set<String> getDetailGroups(String packetGroupId) {
        Set<String> groupSet = new HashSet<>(16);

        // packetGroupId is not the resource package type
        if (!HRCertConstant.PACKET_ID_SET.contains(packetGroupId)) {
            // Ids outside PACKET_ID_SET get an empty set without touching the database.
            return groupSet;
        }

        String selectSql = "select fgroupid,fgrouptype,fgroupdetail from t_hbss_certinfo where fgroupid = " + Long.parseLong(packetGroupId);
        // The DataSet is closed in the finally block below, which also runs on the early returns
        // inside the loop.
        DataSet dataSet = HRDBUtil.queryDataSet("hrCertGroupDetailQuery", DBRoute.of("hr"), selectSql, new Object[]{});
        try {
            for (Row row : dataSet) {
                String groupType = row.getString("fgrouptype");
                String groupDetail = row.getString("fgroupdetail");

                // A row missing either column ends the method with whatever has been collected so
                // far.
                if (HRStringUtils.isEmpty(groupType) || HRStringUtils.isEmpty(groupDetail)) {
                    return groupSet;
                }

                groupType = HRCertUtils.decode4Cache(groupType);
                groupDetail = HRCertUtils.decode4Cache(groupDetail);

                if (HRStringUtils.isEmpty(groupType) || HRStringUtils.isEmpty(groupDetail)) {
                    return groupSet;
                }

                String[] params = groupType.split(":");
                String[] details = groupDetail.split(":");
                // Both decoded fields must name this package, and the type must be marked "1". For
                // example, packet "100" with type "100:1" and detail "100:201,202" yields
                // {"201","202"}.
                if (params.length > 1 && packetGroupId.equals(params[0]) && "1".equals(params[1]) && details.length > 1
                        && packetGroupId.equals(details[0])) {
                    Collections.addAll(groupSet, details[1].split(","));
                } else {
                    // Any row that fails the format check stops the scan and returns what has been
                    // collected so far.
                    return groupSet;
                }
            }
        } catch (Exception exp) {
            // Errors are logged and the partly filled set is returned instead of the exception.
            logger.error("isPacketGroup error");
            logger.error(exp);
        } finally {
            dataSet.close();
        }
        logger.debug("HRCertDBUtils.getDetailGroups.getDetailGroups groupSet is " + groupSet);
        return groupSet;
    }


    /**
     * Resource package to which the resource belongs
     *
     * @param groupId Resources under the resource package ID
     */
    public static Set<String> getPacketIDs(String groupId) {
        Set<String> groupSet = new HashSet<>(16);

        // if groupId is the resource package type
        if (HRCertConstant.PACKET_ID_SET.contains(groupId)) {
            // A package id maps to itself, with no database read.
            groupSet.add(groupId);
            return groupSet;
        }
        // Scans every certinfo row to find the packages whose detail list names groupId.
        String selectSql = "select fgroupid,fgrouptype,fgroupdetail from t_hbss_certinfo ";
        DataSet dataSet = HRDBUtil.queryDataSet("hrCertPacketGroupsQuery", DBRoute.of("hr"), selectSql, new Object[]{});
        try {
            for (Row row : dataSet) {
                String groupType = row.getString("fgrouptype");
                String groupDetail = row.getString("fgroupdetail");
                if (HRStringUtils.isEmpty(groupType) || HRStringUtils.isEmpty(groupDetail)) {
                    continue;
                }
                groupType = HRCertUtils.decode4Cache(groupType);
                groupDetail = HRCertUtils.decode4Cache(groupDetail);

                if (HRStringUtils.isEmpty(groupType) || HRStringUtils.isEmpty(groupDetail)) {
                    // Rows whose decoded columns are empty are skipped rather than ending the
                    // scan.
                    continue;
                }
                String[] params = groupType.split(":");
                String[] details = groupDetail.split(":");
                // Only the field counts are checked here, not the package id or the "1" marker
                // that getDetailGroups requires. Detail "100:201,202" with groupId "202" adds that
                // row's fgroupid.
                if (params.length > 1 && details.length > 1) {
                    Set<String> groupDetails = new HashSet<>(16);
                    Collections.addAll(groupDetails, details[1].split(","));
                    if (groupDetails.contains(groupId)) {
                        // The undecoded fgroupid column is added as it is stored.
                        groupSet.add(row.getString("fgroupid"));
                    }
                }
            }
        } catch (Exception exp) {
            logger.error("isPacketGroup error");
            logger.error(exp);
        } finally {
            dataSet.close();
        }
        logger.debug("HRCertDBUtils.getPacketIDs groupId:{},groupSet:{}", groupId, groupSet);
        return groupSet;
    }


    /**
     * Is it a resource package
     *
     * @param groupId id of resource group
     */
    public static boolean isPacketGroup(String groupId) {

        // groupId is not the resource package type
        if (!HRCertConstant.PACKET_ID_SET.contains(groupId)) {
            // Ids outside PACKET_ID_SET are never packages and need no query.
            return false;
        }

        String selectSql = "select fgroupid,fgrouptype from t_hbss_certinfo where fgroupid = " + Long.parseLong(groupId);
        DataSet dataSet = HRDBUtil.queryDataSet("hrCertGroupTypeQuery", DBRoute.of("hr"), selectSql, new Object[]{});
        try {
            for (Row row : dataSet) {
                String groupType = row.getString("fgrouptype");
                if (HRStringUtils.isEmpty(groupType)) {
                    return false;
                }

                groupType = HRCertUtils.decode4Cache(groupType);
                if (HRStringUtils.isEmpty(groupType)) {
                    return false;
                }
                String[] params = groupType.split(":");
                // The first row decides: true only when the decoded type reads as this id followed
                // by "1", such as "100:1".
                if (params.length > 1 && groupId.equals(params[0]) && "1".equals(params[1])) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception exp) {
            logger.error("isPacketGroup error");
            logger.error(exp);
        } finally {
            dataSet.close();
        }
        return true;
    }

    /**
     * Get the resource packages that have been purchased
     *
     * @return purchased resource packages and their purchase counts
     */
    protected static Map<String, Integer> getHasPurchasePacketCertMap() {
        // Built entirely from HRCertCacheManager purchase counts, with no database read.
        Map<String, Integer> packetMap = new HashMap<>(16);
        for (String curPacketId : HRCertConstant.PACKET_ID_SET) {
            int count = HRCertCacheManager.getPurchaseCount(curPacketId);
            // Packets whose cached count is zero or below are left out, so an empty map means none
            // has been bought.
            if (count > 0) {
                packetMap.put(curPacketId, count);
            }
        }
        return packetMap;
    }
}
