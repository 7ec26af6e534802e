/*
 * Enforces license-count limits per permission group. It resolves a business object to a packet
 * and a group, adds an allowed over-issue percentage to the purchased count, and classifies usage
 * as normal, warning, exceed or forbidden, returned as string maps. Used counts come from a cache,
 * falling back to a database table or a live calculation. A per-account-and-group flag in
 * queryByRealTimeMap decides whether the table can be trusted. One scheduled task, started lazily
 * by usage lookups for an HR tenant, periodically rewrites the table, recomputes those flags and
 * pushes per-packet usage to the platform license service.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.common.util.HRStringUtils;

final class HRCertManager {

    private static final Log logger = LogFactory.getLog(HRCertManager.class);

    /**
     * Prefix of the distributed lock name; the group id is appended directly with no separator, so
     * each group gets its own lock.
     */
    private static final String CERT_USED_COUNT_UPDATE_LOCK = "hbss/datalock/count";

    /**
     * When total minus used is at or below this many licenses, updateUsedCertCount takes the
     * distributed lock; above it, updates skip the lock.
     */
    private static final int CERT_VERIFY_RIGOROUS_THRESHOLD = 200;

    /**
     * Period in minutes between runs of the scheduled sync task.
     */
    private static final int CERT_THREAD_CIRCLE_TIME = 10;

    /**
     * Acts as a started flag for the sync scheduler: once it holds any entry, no further scheduler
     * is created in this JVM, whatever tenant is asking.
     */
    private static final Map<String, String> syncCertInfoThreadRecMap = new ConcurrentHashMap<>(16);

    /**
     * Keyed by accountId_groupId; a present key means the table value for that group was judged
     * unreliable, so getUsedCount skips the table and calculates live.
     */
    private static final Map<String, Boolean> queryByRealTimeMap = new ConcurrentHashMap<>(16);

    private static final Set<String> allowedClassNameSet = Sets.newHashSet("kd.hr.hbp.bussiness.cert.HRCertManager",
            "kd.hr.hbp.bussiness.cert.HRCertCommonHelper", "kd.hr.hbp.bussiness.cert.HRUsedCertNumWarnDataSource");

    /**
     * 查询当前正在使用的所有套件和占用的权限数量
     * */
    static Map<String, String> getCurrentCertCountFromDB() {
        // Returns the table contents keyed by group id, with counts in their encoded form (they
        // are decoded with decode4Cache elsewhere).
        return HRCertDBUtils.getCurrentCertCountFromDB();
    }

    /**
     * 同步当前分组的已占用数量
     *
     * @param groupId 权限组id
     * @return int 单租户的已占用用数量
     * */
    static int getUsedCount(String groupId) {
        // A negative value is treated as a cache miss.
        int num = HRCertCacheManager.getUsedCertCount(groupId);

        // 从缓存中获取groupId对应的权限占用个数，失败后将从表中计算；失败原因可能为缓存数据丢失，但表中的异步数据未丢失
        String logKey = "HRCertCacheManager.getUsedCertCount groupId=" + groupId;
        if (num < 0) {
            // 缓存中未获取到当前权限组的占用数量，会有两种情况
            // 情况1 : 缓存刚清理，表数据一致，直接从表中获取
            // 情况2和3 : 1.表中的数据不一致, 直接根据实时数量查询接口 或 表数据一致，但可能并没有把最新的信息更新到算法中，仍需要从表中从新查询一次
            String realTimeMapKey = getRealTimeMapKey(RequestContext.get().getAccountId(), groupId);
            // Table path only when the group is not flagged; the async task then recalculates the
            // real count and overwrites the cache, so the table value is served just until it
            // finishes.
            if (!queryByRealTimeMap.containsKey(realTimeMapKey)) {
                num = HRCertDBUtils.getGroupUsedCountFromDB(groupId);
                // 情况2
                logger.info(logKey + " num:{}, query actual used cert count by cert info table!", num);

                // 异步按实时数量刷新缓存
                ThreadPools.executeOnce("HRCertManager.updateCacheData", () -> {
                    int currentUsedCount =
                    HRCertCalculatorFactory.getInstance(groupId).calculateUsedCertCount(groupId);
                    HRCertCacheManager.updateUsedCertCount(groupId, currentUsedCount);
                    logger.info(logKey + "currentUsedCount:{}, query actual used cert count by realtime!",
                            currentUsedCount);
                });
            }
            // Reached when the group is flagged for live queries or the table also returned a
            // negative value; the count is then calculated synchronously and written back to the
            // cache before returning.
            if (num < 0) {
                // 情况3
                num = HRCertCalculatorFactory.getInstance(groupId).calculateUsedCertCount(groupId);
                HRCertCacheManager.updateUsedCertCount(groupId, num);
                logger.info(logKey + "num:{}, query actual used cert count by realtime!", num);
            }
        }
        // 检查同步任务是是否启动
        checkSyncCertInfoThread();
        return num;
    }

    /**
     *使用业务实际数据更新时，更新一个变动的组(单组更新)
     *
     *@param bizAppID 业务对象所在系统编号
     *@param bizObjID 业务对象编号
     *@param num 权限变动数量
     *@param inputGroupId 权限分组(不传，则通过元数据对应)
     */
    static Map<String, String> updateUsedCertCount(String bizAppID, String bizObjID, int num, String inputGroupId) {
        // Passes the allowed-class set to HRCertUtils.isAllowedClassName before any state changes.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        Map<String, String> resultMap = new HashMap<>();
        // A negative change is rejected with a FORBIDDEN result map rather than an exception, and
        // the cache is left untouched.
        if (num < 0) {
            resultMap.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
            resultMap.put("message", String.format(
                ResManager.loadKDString("更新许可占用数量为异常数据%s", "HRCertManager_0", "hrmp-hbp-certmanager"), num));
            return resultMap;
        }
        // 未传分组时，通过元数据获取分组
        String groupId = "";
        if (HRStringUtils.isEmpty(inputGroupId)) {
            groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, false);
        } else {
            groupId = inputGroupId;
        }

        // 应用控制权限控制校验
        resultMap = verifyCertCount(bizAppID, bizObjID, num, inputGroupId);
        String infoType = resultMap.get("infoType");
        if (infoType.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            throw new KDBizException(
                ResManager.loadKDString("许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。", "HRCertManager_4",
                    "hrmp-hbp-certmanager"));
        }
        // Both values come from verifyCertCount as strings; totalCount already includes the
        // over-issue allowance.
        int totalCount = Integer.parseInt(resultMap.get("totalCount"));
        int usedCertCount = Integer.parseInt(resultMap.get("usedCount"));
        // 进入锁, 保证组内更新数据一致性
        if (totalCount - usedCertCount <= CERT_VERIFY_RIGOROUS_THRESHOLD) {
            long beginTime = System.currentTimeMillis();
            // The lock is released by try-with-resources even if the cache write throws.
            try (DLock lock = DLock.create(CERT_USED_COUNT_UPDATE_LOCK + groupId)) {
                lock.lock();
                usedCertCount += num;
                HRCertCacheManager.updateUsedCertCount(groupId, usedCertCount);
            }
            long endTime = System.currentTimeMillis();
            logger.info("HRCertManager.updateUsedCertCount by fine-grain, cost:" + (endTime - beginTime));
        } else {
            // 房间够，直接更新权限，减少分布式锁带来的性能损耗
            usedCertCount += num;
            HRCertCacheManager.updateUsedCertCount(groupId, usedCertCount);
        }
        // Overwrites the pre-update usedCount so the caller sees the value just written to the
        // cache.
        resultMap.put("usedCount", String.valueOf(usedCertCount));
        String groupName = resultMap.get("groupName");
        String message = String.format(
            ResManager.loadKDString("许可分组 %1$s，可用许可总数为%2$s，已占用许可数量为%3$s。", "HRCertManager_1", "hrmp-hbp-certmanager"),
            groupName, totalCount, usedCertCount);
        resultMap.put("certDetailMessage", message);
        return resultMap;
    }

    static void checkSyncCertInfoThread() {
        logger.info("HRCertManager.checkSyncCertInfoThread started.");
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // 仅启动一次权限同步定时任务
        if (HRCertUtils.isHRTenant() && syncCertInfoThreadRecMap.isEmpty()) {
            synchronized (syncCertInfoThreadRecMap) {
                if (syncCertInfoThreadRecMap.isEmpty()) {
                    // The executor is not kept in a field; the map entry is the only record that
                    // it exists.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    HRCertCalculateRunnable certCalculateTask = new HRCertCalculateRunnable();
                    // The task is wrapped with ThreadLifeCycleManager.wrapRunnable before
                    // scheduling, so each run executes through that wrapper.
                    Runnable runnable = ThreadLifeCycleManager.wrapRunnable(certCalculateTask);
                    // Initial delay 0, so the first sync starts at once and then repeats every 10
                    // minutes.
                    scheduler.scheduleAtFixedRate(runnable, 0, CERT_THREAD_CIRCLE_TIME, TimeUnit.MINUTES);
                    syncCertInfoThreadRecMap.put(tenantId, accountId);
                }
            }
        }
        logger.info("HRCertManager.checkSyncCertInfoThread finished. isHRTenant:{},syncCertInfoThreadRecMap.size:{}",
            HRCertUtils.isHRTenant(), syncCertInfoThreadRecMap.size());
    }

    /**
     * 权限校验，单组判断
     *
     * @param bizAppID  业务对象所在系统编号
     * @param bizObjID  业务对象编号
     * */
    static Map<String, String> verifyCertCount(String bizAppID, String bizObjID) {
        // A zero change tests current usage only, with the group resolved from metadata.
        return verifyCertCount(bizAppID, bizObjID, 0, null);
    }

    /**
     * 权限校验，单组判断
     *
     * @param bizAppID      业务对象所在系统编号
     * @param bizObjID      业务对象编号
     * @param num           权限变动数量
     * @param inputGroupId  权限分组(不传，则通过元数据对应)
     * */
    static Map<String, String> verifyCertCount(String bizAppID, String bizObjID, int num, String inputGroupId) {
        Map<String, String> resultMap = new HashMap<>(16);
        // 未传分组时，通过元数据获取套件和分组；否则按分组获取套件
        String packetId = "";
        String groupId = "";
        // Without a group id, both the packet and the group come from the business object's
        // metadata; the boolean argument chooses packet (true) or group (false).
        if (HRStringUtils.isEmpty(inputGroupId)) {
            packetId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, true);
            groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, false);
        } else {
            packetId = HRCertUtils.getPacketIdByGroupId(inputGroupId);
            groupId = inputGroupId;
        }
        // Every later lookup needs the packet, so a missing packet stops here with an exception
        // instead of a result map.
        if (HRStringUtils.isEmpty(packetId)) {
            throw new KDBizException(
                ResManager.loadKDString("当前元数据没有关联的套件信息，请联系系统管理员。", "HRCertManager_9",
                    "hrmp-hbp-certmanager"));
        }

        // 从缓存中获取当前packetId对应购买的权限，超发比例，超发总数，已占用权限
        int purchaseCount = HRCertCacheManager.getPurchaseCount(packetId);
        int overPctCount = getOverPctCount(groupId, purchaseCount);
        // 总数 = 购买数量+超发总数
        int totalCount = purchaseCount + overPctCount;
        int usedCount = getUsedCount(groupId);
        // Thresholds use the purchased count, not the total, so the warning level ignores the
        // over-issue allowance.
        int warningCount = getWarningCount(purchaseCount);
        resultMap.put("totalCount", String.valueOf(totalCount));
        resultMap.put("usedCount", String.valueOf(usedCount));
        String groupName = HRCertUtils.getGroupName(packetId);
        resultMap.put("groupName", groupName);

        String certDetailMessage = String.format(
            ResManager.loadKDString("许可分组 %1$s，可用许可总数为%2$s，已占用许可数量为%3$s。", "HRCertManager_1", "hrmp-hbp-certmanager"),
            groupName, totalCount, usedCount);
        resultMap.put("certDetailMessage", certDetailMessage);
        // Example with purchase 100 and 10% over-issue: total 110, warning 90; used 95 plus 10
        // gives 105, which is EXCEED; used 105 plus 10 gives 115, which is FORBIDDEN.
        if (overPctCount > 0) {
            if (usedCount + num > totalCount) {
                setForbiddenResultMap(resultMap, groupName);
            } else if (usedCount + num > purchaseCount) {
                resultMap.put("message", String.format(ResManager.loadKDString(
                    "%1$s许可占用数量已超过购买数量即将达到可使用上限，请联系系统管理员及时补充许可购买数量。", "HRCertManager_8", "hrmp-hbp-certmanager"),
                    groupName));
                resultMap.put("infoType", HRCertPromptInfoTypeEnum.EXCEED.getName());
                resultMap.put("showMessage", "true");
            } else if (usedCount + num >= warningCount) {
                setWarningResultMap(resultMap, groupName);
                resultMap.put("showMessage", "false");
            } else {
                resultMap.put("message", "normal");
                resultMap.put("infoType", HRCertPromptInfoTypeEnum.NORMAL.getName());
                resultMap.put("showMessage", "false");
            }

        } else {
            if (usedCount + num > purchaseCount) {
                setForbiddenResultMap(resultMap, groupName);
            } else if (usedCount + num >= warningCount) {
                setWarningResultMap(resultMap, groupName);
                resultMap.put("showMessage", "true");
            } else {
                resultMap.put("message", "normal");
                resultMap.put("infoType", HRCertPromptInfoTypeEnum.NORMAL.getName());
                resultMap.put("showMessage", "false");
            }
        }

        return resultMap;
    }

    /**
     * Sets only message and infoType; each caller sets showMessage itself because the two branches
     * differ.
     */
    private static void setWarningResultMap(Map<String, String> resultMap, String groupName) {
        // 已使用数量大于等于警告数，则提示消息
        resultMap.put("message", String.format(ResManager.loadKDString("%1$s许可占用数量即将达到购买数量上限，请联系系统管理员及时补充许可购买数量。",
            "HRCertManager_6", "hrmp-hbp-certmanager"), groupName));
        resultMap.put("infoType", HRCertPromptInfoTypeEnum.WARNING.getName());
    }

    /**
     * 权限控制，超出数量则禁止使用
     * */
    private static void setForbiddenResultMap(Map<String, String> resultMap, String groupName) {
        // 已使用数量大于总数，则提示禁止
        resultMap
            .put("message", String.format(ResManager.loadKDString("%1$s许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。",
                "HRCertManager_7", "hrmp-hbp-certmanager"), groupName));
        // Always sets showMessage true, since a forbidden result must be visible.
        resultMap.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        resultMap.put("showMessage", "true");
    }

    /**
     * 警告数量，为购买数量的90%
     * */
    static int getWarningCount(int purchaseCount) {
        // BigDecimal multiply then intValue truncates: purchase 55 gives 49.5, so the warning
        // count is 49.
        BigDecimal purchaseCountDecimal = BigDecimal.valueOf(purchaseCount);
        return purchaseCountDecimal.multiply(new BigDecimal(HRCertConstant.THRESHOLD_WARNING)).intValue();

    }

    /**
     * 周期更新
     * */
    protected static void synchronizeCertInfo() {
        // 查询所有使用权限的套件，并以组为单位计算已使用权限数
        long beginTime = System.currentTimeMillis();
        // The table is rewritten first, so the comparison below reads the values just stored.
        Map<String, String> currentGroupMap = HRCertDBUtils.updateCertUseCountToCertInfoTable();

        // CertInfo 套件超发表的同步更新
        HRCertPctManager.updateCurrentOverPctCountFromDB();

        // Must follow the table update; it recomputes the live-query flags that getUsedCount
        // reads.
        checkUpdateCertInfoTableResult(currentGroupMap);

        // A license-service failure is only logged, so the table update and the flags from this
        // run still stand.
        try {
            updateBosUsedLicenseCount(currentGroupMap);
        } catch (Exception e) {
            logger.error("HRCertManager.synchronizeCertInfo: updateBosUsedLicenseCount error!");
            logger.error(e);
        }
        long endTime = System.currentTimeMillis();
        logger.info("HRCertManager.synchronizeCertInfo cost:" + (endTime - beginTime));
    }

    private static void updateBosUsedLicenseCount(Map<String, String> currentGroupMap) {
        Map<Long, Integer> groupUsedCountMap = new HashMap<>(16);
        // Values that decode to empty are sent as -1 per group rather than dropped.
        currentGroupMap.forEach((groupId, usedCertCountStr) -> {
            String usedCertCount = HRCertUtils.decode4Cache(usedCertCountStr);
            if (HRStringUtils.isEmpty(usedCertCount)) {
                groupUsedCountMap.put(Long.valueOf(groupId), -1);
            } else {
                groupUsedCountMap.put(Long.valueOf(groupId), Integer.valueOf(usedCertCount));
            }
        });

        // When purchased packets exist, counts are reported per packet; otherwise the per-group
        // map goes to the license service unchanged.
        Map<String, Integer> packetMap = HRCertDBUtils.getHasPurchasePacketCertMap();
        if (!packetMap.isEmpty()) {
            Map<Long, Integer> packetUsedCountMap = new HashMap<>(16);
            for (Map.Entry<String, Integer> entry : packetMap.entrySet()) {
                Set<String> detailGroups = HRCertDBUtils.getDetailGroups(entry.getKey());
                Map<Long, Integer> tempDetailMap = groupUsedCountMap.entrySet().stream()
                    .filter(groupEntry -> detailGroups.contains(String.valueOf(groupEntry.getKey())))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                // A packet's usage is the largest count among its detail groups, not their sum:
                // groups at 30 and 45 give 45.
                Optional<Integer> maxUsedCount = tempDetailMap.values().stream().max(Integer::compareTo);
                if (maxUsedCount.isPresent()) {
                    Integer usedCount = maxUsedCount.get();

                    // 套件占用权限大于0，则进行更新
                    if(usedCount > 0){
                        packetUsedCountMap.put(Long.parseLong(entry.getKey()), usedCount);
                    }
                } else {
                    logger.debug("HRCertManager.updateBosUsedLicenseCount: tempDetailMap is empty! tempDetailMap:{}",
                        tempDetailMap);
                }

            }
            LicenseServiceHelper.updateLicGroupAssignCount(packetUsedCountMap);
            logger.debug(
                "HRCertManager.updateBosUsedLicenseCount: updateBosUsedLicenseCount success! packetUsedCountMap:{}",
                packetUsedCountMap);
        } else {
            // 如果查询不到，则直接更新组占用权限
            LicenseServiceHelper.updateLicGroupAssignCount(groupUsedCountMap);
            logger.debug(
                "HRCertManager.updateBosUsedLicenseCount: updateBosUsedLicenseCount success! groupUsedCountMap:{}",
                groupUsedCountMap);
        }

    }

    /**
     * 校验本次计算结果与表中数据是否一致，不一致的分组改为实时查询
     *
     * @param currentGroupMap 当前计算的使用权情况
     * */
    private static void checkUpdateCertInfoTableResult(Map<String, String> currentGroupMap) {
        Map<String, String> groupDbResultMap = getCurrentCertCountFromDB();
        String accountId = RequestContext.get().getAccountId();

        // With an empty table nothing can be compared, so every group from this run is flagged for
        // live queries.
        if (groupDbResultMap.isEmpty()) {
            // 表为空的情况，本次计算的所有分组改为实时查询
            currentGroupMap.forEach((groupId, curGroupCountStr) -> {
                queryByRealTimeMap.put(getRealTimeMapKey(accountId, groupId), Boolean.TRUE);
            });
            return;
        }

        // Only groups found in the table are checked; a group present only in this run's result
        // keeps whatever flag it had before.
        groupDbResultMap.forEach((curGroupId, dbGroupCountStr) -> {
            String curGroupCountStr = currentGroupMap.get(curGroupId);
            checkUpdatedResultByGroupCount(accountId, curGroupId, dbGroupCountStr, curGroupCountStr);
        });
    }

    /**
     * 比较单个分组的计算值与表中值，决定该分组是否改为实时查询
     *
     * @param accountId       当前账套id
     * @param curGroupId      当前权限组id
     * @param dbGroupCountStr 表里查出来的当前权限组的已使用数量
     * @param curGroupCountStr 本次计算的当前权限组的已使用数量
     */
    private static void checkUpdatedResultByGroupCount(String accountId, String curGroupId, String dbGroupCountStr,
        String curGroupCountStr) {

        // 表中的已占用数量为空，或者本次计算的已占用数量为空的情况
        if (HRStringUtils.isEmpty(dbGroupCountStr) || HRStringUtils.isEmpty(curGroupCountStr)) {
            logger.error(
                "HRCertManager.checkUpdatedResultByGroupCount groupId : {} update error! query actual used cert count by real time!",
                curGroupId);
            queryByRealTimeMap.put(getRealTimeMapKey(accountId, curGroupId), Boolean.TRUE);
            return;
        }

        // Equal encoded strings are taken as a match without decoding.
        if (!curGroupCountStr.equals(dbGroupCountStr)) {
            // 当前组的数量不一致 ，需要异常处理
            String decodeCurGroupCountStr = HRCertUtils.decode4Cache(curGroupCountStr);
            String decodeDbGroupCountStr = HRCertUtils.decode4Cache(dbGroupCountStr);

            // A value that fails to decode is treated like a missing one.
            if (HRStringUtils.isEmpty(decodeCurGroupCountStr) || HRStringUtils.isEmpty(decodeDbGroupCountStr)) {
                logger.error(
                    "HRCertManager.checkUpdatedResultByGroupCount groupId : {} update error! query actual used cert count by real time!",
                    curGroupId);
                queryByRealTimeMap.put(getRealTimeMapKey(accountId, curGroupId), Boolean.TRUE);
            } else {
                updateRealTimeMapByGroupCount(accountId, curGroupId, decodeCurGroupCountStr, decodeDbGroupCountStr);
            }
        } else {
            // 正常情况，取消实时查询
            queryByRealTimeMap.remove(getRealTimeMapKey(accountId, curGroupId));

        }

    }

    private static void updateRealTimeMapByGroupCount(String accountId, String curGroupId,
        String decodeCurGroupCountStr, String decodeDbGroupCountStr) {
        int curGroupCount = Integer.parseInt(decodeCurGroupCountStr);
        int dbGroupCount = Integer.parseInt(decodeDbGroupCountStr);

        String realTimeMapKey = getRealTimeMapKey(accountId, curGroupId);
        // The calculated count is above the stored one, so the table undercounts; a small gap is
        // tolerated.
        if (curGroupCount > dbGroupCount) {
            // 计数缺少， 更新失败， 宁可超发，不可少发
            int purchaseCount = HRCertCacheManager.getPurchaseCount(curGroupId);
            // 购买数量的10%以内的差值视为可信
            int credibleCount = BigDecimal.valueOf(purchaseCount).multiply(new BigDecimal(HRCertConstant.CREDIBLE_RATIO)).intValue();

            if ((curGroupCount - dbGroupCount) > credibleCount) {
                // 可信值都无法满足，则计算改为实时查询
                logger.error(
                    "HRCertManager.updateRealTimeMapByGroupCount groupId : {} update error! query actual used cert count by real time!",
                    curGroupId);
                queryByRealTimeMap.put(realTimeMapKey, Boolean.TRUE);
            } else {
                queryByRealTimeMap.remove(realTimeMapKey);
            }

        } else {
            // 计数超发/正常 一律采用计算值
            queryByRealTimeMap.remove(realTimeMapKey);
        }

    }

    /**
     * 获取包含超发数量的许可总数
     * */
    public static int getTotalCountIncludedOverPct(String groupId, int purchaseCount) {
        // Same arithmetic verifyCertCount uses for its totalCount, available to callers outside
        // this package.
        int overPctCount = getOverPctCount(groupId, purchaseCount);

        return purchaseCount + overPctCount;
    }

    /**
     * 计算当前权限组的超发比例数量
     * */
    static int getOverPctCount(String groupId, int purchaseCount) {
        int overPct = HRCertPctManager.getAllowedOverPct(groupId);
        logger.info("HRCertManager.getOverPctCount:" + "overPct=" + overPct);
        // Whole percent to a two-decimal rate, then truncated after multiplying: 15% of 1000 gives
        // 150, and 33% of 10 gives 3.3, so 3.
        BigDecimal overPctDecimal =
            BigDecimal.valueOf(overPct).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        BigDecimal purchaseCountDecimal = BigDecimal.valueOf(purchaseCount);
        return purchaseCountDecimal.multiply(overPctDecimal).intValue();
    }

    static int getAllowedOverPct(String groupId) {
        return HRCertPctManager.getAllowedOverPct(groupId);
    }

    /**
     * 实时查询标记的键：账套id_权限组id
     * */
    private static String getRealTimeMapKey(String accountId, String groupId) {
        // Including the account id keeps flags from different accounts apart in the shared static
        // map.
        return accountId + "_" + groupId;
    }

    /**
     * 清理所有的数据缓存
     */
    static void clearCache() {
        // The same allowed-class check as in updateUsedCertCount runs before either cache is
        // cleared.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        HRCertCacheManager.clearCache();
        // Over-issue data is cleared with the count cache, so the next lookups reload both.
        HRCertPctManager.clearCache();
    }
}
