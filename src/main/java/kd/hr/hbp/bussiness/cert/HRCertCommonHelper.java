/*
 * Serves as a static facade for license point queries and checks. Each public method logs its
 * inputs, resolves an app and object pair to a group or packet id through HRCertUtils, and
 * delegates the counting or checking to HRCertManager or HRCertCacheManager. It then logs the
 * result, with elapsed milliseconds where it measures time. The id-based overloads build on each
 * other: the total starts from the purchase count of the group's packet and is adjusted by
 * HRCertManager, and the usable count is total minus used, floored at zero. The list builders walk
 * the fixed id sets in HRCertConstant, and the packet list reuses the group list, overwriting each
 * matched group's total.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.bussiness.cert.model.HRCertGroup;
import kd.hr.hbp.bussiness.cert.model.HRCertPacket;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hr许可公共类
 */
public final class HRCertCommonHelper {

    private static final Log logger = LogFactory.getLog(HRCertCommonHelper.class);

    /**
     * 获取总许可数，若在特定组内，则返回赠送后的数据；若在套餐内，则返回套餐总数
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static int getTotalCount(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.getTotalCount,bizAppID={},bizObjID={}", bizAppID, bizObjID);

        // HRCertUtils is asked with true here, the same form used for purchase counts, while used
        // counts pass false; getUsableCount keeps the two results apart as packetId and groupId.
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, true);
        // The resolved id goes through getTotalCount(String), which maps it again with
        // getPacketIdByGroupId before reading the cache.
        int totalCount = getTotalCount(groupId);

        logger.info("HRCertCommonHelper.getTotalCount,totalCount:{}", totalCount);
        return totalCount;
    }

    /**
     * 获取已使用数量
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static int getUsedCount(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.getUsedCount,bizAppID={},bizObjID={}", bizAppID, bizObjID);
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, false);
        int usedCount = getUsedCount(groupId);

        logger.info("HRCertCommonHelper.getUsedCount,usedCount:{}", usedCount);
        return usedCount;
    }

    /**
     * 根据bizAppId 和 bizobjId,获取指定套壳的购买许可数量
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static int getPurchaseCount(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.getPurchaseCount,bizAppID={},bizObjID={}", bizAppID, bizObjID);
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, true);
        // The cache is read with the resolved id as is, without the getPacketIdByGroupId step that
        // getPurchaseCount(String) applies.
        int purchaseCount = HRCertCacheManager.getPurchaseCount(groupId);

        logger.info("HRCertCommonHelper.getPurchaseCount,purchaseCount:{}", purchaseCount);
        return purchaseCount;
    }

    /**
     * 获取可用点数量
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static int getUsableCount(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.getUsableCount,bizAppID={},bizObjID={}", bizAppID, bizObjID);

        // Two lookups are needed because the total and the used count are resolved with different
        // flags and can land on different ids.
        String packetId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, true);
        int totalCount = getTotalCount(packetId);
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, false);
        int usedCount = getUsedCount(groupId);

        // Example: a total of 100 with 30 used gives 70; a total of 100 with 120 used gives -20,
        // which the check below turns into 0.
        int num = totalCount - usedCount;
        logger.info("HRCertCommonHelper.getUsableCount,num:{}", num);

        if (num > 0) {
            return num;
        }
        return 0;
    }

    /**
     * 校验当前app的许可数
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static Map<String, String> verifyCertCount(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.verifyCertCount,bizAppID={},bizObjID={}", bizAppID, bizObjID);

        Map<String, String> map = HRCertManager.verifyCertCount(bizAppID, bizObjID);

        logger.info("HRCertCommonHelper.verifyCertCount,map:{}", map);
        return map;
    }

    /**
     * 校验当前app 一次性使用 num 个许可数
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static Map<String, String> verifyCertCount(String bizAppID, String bizObjID, int num) {
        logger.info("HRCertCommonHelper.verifyCertCount,bizAppID={},bizObjID={},num={}", bizAppID, bizObjID, num);

        // Passing null as the group id makes the manager resolve the group from the app and object
        // ids; the id-based overloads further down do the reverse and pass nulls for app and
        // object.
        Map<String, String> map = HRCertManager.verifyCertCount(bizAppID, bizObjID, num, null);

        logger.info("HRCertCommonHelper.verifyCertCount,map:{}", map);
        return map;
    }

    /**
     * 更新许可数量
     *
     * @param bizAppID
     * @param bizObjID
     * @param count
     * @return
     */
    public static Map<String, String> updateUsedCertCount(String bizAppID, String bizObjID, int count) {
        logger.info("HRCertCommonHelper.updateUsedCertCount,bizAppID={},bizObjID={},num={}", bizAppID, bizObjID, count);

        // Uses the same argument layout as the three-argument verifyCertCount, but goes through
        // the manager's update path instead of the check-only path.
        Map<String, String> map = HRCertManager.updateUsedCertCount(bizAppID, bizObjID, count, null);

        logger.info("HRCertCommonHelper.updateUsedCertCount,map:{}", map);
        return map;
    }


    /**
     * 获取总的许可数量；若有特定组，则是赠送后的点数；若在套餐内部，则是套餐的点数
     *
     * @param groupId
     * @return
     */
    public static int getTotalCount(String groupId) {
        logger.info("HRCertCommonHelper.getTotalCount,groupId={}", groupId);

        // The purchase count is read for the packet that owns the group and then handed to
        // HRCertManager, which derives the group's total from it; per the doc comment, inside a
        // packet this is the packet total.
        int purchaseCount = HRCertCacheManager.getPurchaseCount(HRCertUtils.getPacketIdByGroupId(groupId));
        int totalCountIncludedOverPct = HRCertManager.getTotalCountIncludedOverPct(groupId, purchaseCount);

        logger.info("HRCertCommonHelper.getTotalCount,totalCountIncludedOverPct:{}", totalCountIncludedOverPct);
        return totalCountIncludedOverPct;
    }

    /**
     * 根据组标志获取购买的数量.
     *
     * @param groupId
     * @return
     */
    public static int getPurchaseCount(String groupId) {
        logger.info("HRCertCommonHelper.getPurchaseCount,groupId={}", groupId);

        // Because the group is mapped to its packet before the cache lookup, groups that map to
        // the same packet id read the same cache entry.
        int num = HRCertCacheManager.getPurchaseCount(HRCertUtils.getPacketIdByGroupId(groupId));

        logger.info("HRCertCommonHelper.getPurchaseCount,num:{}", num);
        return num;
    }

    /**
     * 获取可用的点数量
     *
     * @param groupId
     * @return
     */
    public static int getUsableCount(String groupId) {
        logger.info("HRCertCommonHelper.getUsableCount,groupId={}", groupId);

        // The total is computed for the id returned by getPacketIdByGroupId, while the used count
        // below is taken for the group id itself.
        int totalCount = getTotalCount(HRCertUtils.getPacketIdByGroupId(groupId));
        // Example: a total of 40 with 55 used gives -15, which is returned as 0, so callers never
        // see a negative usable count.
        int usedCount = getUsedCount(groupId);

        int num = totalCount - usedCount;
        logger.info("HRCertCommonHelper.getUsableCount,num:{}", num);

        if (num > 0) {
            return num;
        }
        return 0;
    }

    /**
     * 获取已经使用的点数量
     *
     * @param groupId
     * @return
     */
    public static int getUsedCount(String groupId) {
        logger.info("HRCertCommonHelper.getUsedCount,groupId={}", groupId);

        // The start time is taken only to log how long the manager's count took.
        long startTime = System.currentTimeMillis();
        int usedCount = HRCertManager.getUsedCount(groupId);

        logger.info("HRCertCommonHelper.getUsedCount,usedCount:{},expense:{}", usedCount, System.currentTimeMillis() - startTime);
        return usedCount;
    }


    /**
     * 校验点数量.验证通过，也不会扣减点.
     *
     * @param groupId
     * @param operatorCount 本次操作的数量
     * @return
     */
    public static Map<String, String> verifyCertCount(String groupId, int operatorCount) {
        logger.info("HRCertCommonHelper.verifyCertCount,groupId={},num={}", groupId, operatorCount);

        // Nulls for app and object make the manager work from groupId alone; per the doc comment,
        // operatorCount is checked but no points are consumed.
        Map<String, String> map = HRCertManager.verifyCertCount(null, null, operatorCount, groupId);

        logger.info("HRCertCommonHelper.verifyCertCount,map:{}", map);
        return map;
    }

    /**
     * 使用点数量.验证通过，会使用点.
     *
     * @param groupId
     * @param operatorCount 本次操作的数量
     * @return
     */
    public static Map<String, String> updateUsedCertCount(String groupId, int operatorCount) {
        logger.info("HRCertCommonHelper.updateUsedCertCount,groupId={},num={}", groupId, operatorCount);

        // The arguments match the verify overload above, but the update path records the points
        // once the check passes.
        Map<String, String> map = HRCertManager.updateUsedCertCount(null, null, operatorCount, groupId);

        logger.info("HRCertCommonHelper.updateUsedCertCount,map:{}", map);
        return map;
    }

    /**
     * 校验点数量.不会扣减点.
     *
     * @param groupId
     * @return
     */
    public static Map<String, String> verifyCertCount(String groupId) {
        logger.info("HRCertCommonHelper.verifyCertCount,groupId={}", groupId);

        long startTime = System.currentTimeMillis();
        // An operator count of 0 checks the group's current state without adding any pending
        // amount.
        Map<String, String> map = HRCertManager.verifyCertCount(null, null, 0, groupId);

        logger.info("HRCertCommonHelper.verifyCertCount,expense:{}", System.currentTimeMillis() - startTime);
        return map;
    }


    /**
     * 获取当前组的许可相关属性
     *
     * @return
     */
    public static List<HRCertGroup> getHRCertGroupList() {
        // An initial capacity of 10 holds the eight ids in GROUP_ID_SET without resizing.
        List<HRCertGroup> groupList = new ArrayList<>(10);

        long startTime = System.currentTimeMillis();
        // GROUP_ID_SET is a hash set, so the list order follows hashing, not the order of the
        // declarations.
        for (String groupId : HRCertConstant.GROUP_ID_SET) {
            // A failure for one group is logged and that group is left out, so the list can hold
            // fewer than eight entries.
            try {
                logger.debug("getHRCertGroupList begin groupId:{}", groupId);

                HRCertGroup group = new HRCertGroup();
                group.setGroupId(groupId);

                group.setGroupName(HRCertUtils.getGroupName(groupId));
                group.setUsedNumber(getUsedCount(groupId));
                // The total is the raw purchase count of the group's packet, not the adjusted
                // value from getTotalCount; getHRCertPacketList may overwrite it later.
                group.setTotalNumber(getPurchaseCount(groupId));
                groupList.add(group);

                logger.debug("getHRCertGroupList end groupId:{}", groupId);
            } catch (Exception exp) {
                // 忽略错误
                logger.error("create cert group info error: groupid=" + groupId);
                logger.error(exp);
            }
        }

        logger.info("HRCertCommonHelper.getHRCertGroupList,expense:{}", System.currentTimeMillis() - startTime);
        return groupList;
    }

    /**
     * 获取当前套餐的许可相关属性
     *
     * @return
     */
    public static List<HRCertPacket> getHRCertPacketList() {
        List<HRCertPacket> packetList = new ArrayList<>(10);
        // The group list is built once before the loop, so a group matched by several packets is
        // the same object each time, and its total ends up as that of the last purchased packet in
        // PACKET_ID_SET order.
        List<HRCertGroup> hrCertGroupList = getHRCertGroupList(); // 不分套餐，共用组数据

        long startTime = System.currentTimeMillis();
        // PACKET_ID_SET is a LinkedHashSet, so packets are visited in insertion order, which
        // decides the overwrite order described above.
        for (String packetId : HRCertConstant.PACKET_ID_SET) {
            try {
                logger.debug("getHRCertPacketList begin packetId:{}", packetId);

                HRCertPacket packet = new HRCertPacket();
                packet.setGroupId(packetId);
                // getPurchaseCount(String) first maps packetId through getPacketIdByGroupId before
                // reading the cache.
                packet.setTotalNumber(getPurchaseCount(packetId));

                // A purchase count of zero or less means the packet was not bought; such a packet
                // is skipped before it can touch any group's total.
                if (packet.getTotalNumber() <= 0) {
                    continue; // 未购买套餐，直接跳过
                }

                packet.setGroupName(HRCertUtils.getGroupName(packetId));

                // 有效范围的业务组
                Set<String> detailGroups = HRCertDBUtils.getDetailGroups(packetId);

                // Groups that failed in getHRCertGroupList are missing from the shared list, so
                // they never appear under a packet.
                List<HRCertGroup> hasGroups = hrCertGroupList.stream().filter(group -> detailGroups.contains(group.getGroupId())).collect(Collectors.toList());
                // Example: a packet with a purchase count of 500 sets the total of each listed
                // group to 500, whatever that group held before.
                hasGroups.forEach(group -> group.setTotalNumber(packet.getTotalNumber())); // 更新各组的总点数为套餐点数
                packet.setHasGroups(hasGroups);
                packetList.add(packet);

                logger.debug("getHRCertPacketList end packetId:{}", packetId);
            } catch (Exception exp) {
                // 忽略错误
                logger.error("create cert packet info error: packetId=" + packetId);
                logger.error(exp);
            }
        }

        logger.info("HRCertCommonHelper.getHRCertPacketList,expense:{}", System.currentTimeMillis() - startTime);
        return packetList;
    }

    /**
     * 通过单据获取所在的次级组
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static String getGroupIdByBizObjID(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.getGroupIdByBizObjID,bizAppID={}...bizObjID={}", bizAppID, bizObjID);

        // The false flag matches getUsedCount, so this returns the id that usage is counted
        // against.
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID, false);

        logger.info("HRCertCommonHelper.getGroupIdByBizObjID,groupId={}", groupId);
        return groupId;
    }

    /**
     * 通过单据获取所在的次级组
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static Set<Long> getGroupIdSetByBizObjID(String bizAppID, String bizObjID) {
        logger.info("HRCertCommonHelper.getGroupIdSetByBizObjID,bizAppID={}...bizObjID={}", bizAppID, bizObjID);

        Set<Long> groupIdSetByBizObjID = HRCertUtils.getGroupIdSetByBizObjID(bizAppID, bizObjID);

        logger.info("HRCertCommonHelper.getGroupIdSetByBizObjID,groupIdSet={}", groupIdSetByBizObjID);
        return groupIdSetByBizObjID;
    }


    /**
     * 根据传递的条件，获取对应的人员信息.
     *
     * @param groupId
     * @param qFilters
     * @param start
     * @param limit
     * @return
     */
    public static DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        logger.info("HRCertCommonHelper.getData,groupId={}...qFilters={}...start={}...limit={}", groupId, qFilters, start, limit);

        long startTime = System.currentTimeMillis();
        // The factory picks the calculator for the group; start and limit are passed through
        // unchanged for paging.
        DynamicObjectCollection objs = HRCertCalculatorFactory.getInstance(groupId).getData(groupId, qFilters, start, limit);

        logger.info("HRCertCommonHelper.getData,expense:{}", System.currentTimeMillis() - startTime);
        return objs;
    }

    /**
     * 根据传递的条件，获取对应的人员信息数量.
     *
     * @param groupId
     * @param qFilters
     * @return
     */
    public static int getRealCount(String groupId, List<QFilter> qFilters) {
        logger.info("HRCertCommonHelper.getRealCount,groupId={}...qFilters={}", groupId, qFilters);

        long startTime = System.currentTimeMillis();
        // Uses the same filters as getData, so the count can be paired with paged getData calls to
        // size a result.
        int realCount = HRCertCalculatorFactory.getInstance(groupId).getRealCount(groupId, qFilters);

        logger.info("HRCertCommonHelper.getRealCount,expense:{}", System.currentTimeMillis() - startTime);
        return realCount;
    }

    /**
     * 获取当前次级组对应的次级组名称
     *
     * @param groupId 次级组id
     * @return 返回当前次级组对应的次级组名称.eg: 人员
     */
    public static String getGroupName(String groupId) {
        return HRCertUtils.getGroupName(groupId);
    }

    /**
     * 规整历史未维护单据关联服务套壳的数据.
     *
     * @param groupId 次级组标识.
     * @return
     */
    public static Map<String, Object> updateBizAssignData(String groupId) {
        // The calculator chosen for the group does the work; this path does no logging or timing.
        return HRCertCalculatorFactory.getInstance(groupId).updateBizAssignData(groupId);
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        HRCertManager.clearCache();

        HRCertManager.checkSyncCertInfoThread(); // 检查同步许可信息的线程
    }

    /**
     * @param noticeType license校验结果类型
     * @param title      从License传递的提示标题
     * @param message    从License传递的信息
     * @return
     */
    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter licCheckLogShowParam = new FormShowParameter();
        // Each branch sets a form id and a localized fallback title by notice type; a null or
        // unknown type falls through to the generic notice form.
        String noticeTitle = "";
        // equals is called on the enum name, not on noticeType, so a null noticeType reaches the
        // else branch without an exception.
        if (HRCertNoticeTypeEnum.WARNING.getName().equals(noticeType)) {
            licCheckLogShowParam.setFormId("hbss_licover90");
            noticeTitle = ResManager.loadKDString("许可占用数量即将达到上限", "HRCertCommonHelper_1", "hrmp-hbp-certmanager", new Object[0]);
        } else if (HRCertNoticeTypeEnum.EXCEED.getName().equals(noticeType)) {
            licCheckLogShowParam.setFormId("hbss_licover100");
            noticeTitle = ResManager.loadKDString("许可占用数量超过购买数量", "HRCertCommonHelper_3", "hrmp-hbp-certmanager", new Object[0]);
        } else if (HRCertNoticeTypeEnum.FORBIDDEN.getName().equals(noticeType)) {
            licCheckLogShowParam.setFormId("hbss_licover110");
            noticeTitle = ResManager.loadKDString("许可占用数量超出上限", "HRCertCommonHelper_2", "hrmp-hbp-certmanager", new Object[0]);
        } else {
            licCheckLogShowParam.setFormId("hbss_licnotice");
            noticeTitle = ResManager.loadKDString("许可校验异常", "HRCertCommonHelper_0", "hrmp-hbp-certmanager", new Object[0]);
        }

        // The window title bar is hidden, and the title travels to the form as the noticeTitle
        // custom parameter instead.
        licCheckLogShowParam.setShowTitle(Boolean.FALSE);
        licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
        // A non-empty title from the caller takes precedence over the type-based default.
        if (HRStringUtils.isNotEmpty(title)) {
            licCheckLogShowParam.setCustomParam("noticeTitle", title);
        } else {
            licCheckLogShowParam.setCustomParam("noticeTitle", noticeTitle);
        }
        // The message parameter is set only when it is non-empty, so otherwise the form receives
        // no message key at all.
        if (HRStringUtils.isNotEmpty(message)) {
            licCheckLogShowParam.setCustomParam("message", message);
        }
        return licCheckLogShowParam;
    }
}
