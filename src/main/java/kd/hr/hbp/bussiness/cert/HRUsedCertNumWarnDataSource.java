/*
 * Builds license-usage early-warning rows for the platform's early-warning framework and turns
 * them into message text. getData reads each group's stored used count and decodes it. Every group
 * with a positive purchase count becomes an HRCertGroup, classed as forbidden, exceed, warning or
 * normal, with a formatted message. When purchased packets exist, the groups are collapsed to one
 * representative per packet. The list is then sorted and turned into hbss_certusedwarning rows
 * only if its first element has reached its warning number. getMergeMessage later joins those rows
 * under a greeting and adds a closing sentence chosen from the first row; getSingleMessage returns
 * one row's message.
 */
package kd.hr.hbp.bussiness.cert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.bussiness.cert.model.HRCertGroup;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 许可占用预警数据源及消息实现
 */
public final class HRUsedCertNumWarnDataSource implements IEarlyWarnDataSource, IEarlyWarnMessageCompiler {
    /**
     * The log category is HRCertManager.class, so debug lines from this class appear under that
     * class's name.
     */
    private static final Log logger = LogFactory.getLog(HRCertManager.class);
    private static final String PCT_SYMBOL = "%";
    /**
     * Separates every line of the merged message, including the greeting and the closing sentence.
     */
    private static final String SPLIT_SYMBOL = "\r\n";

    /**
     * 我们不用构建FILTER
     * @param entityNumber  实体
     * @param filterCondition 过滤
     * @param earlyWarnContext 参数
     * @return null
     */
    @Override
    public List<QFilter> buildFilter(String entityNumber, FilterCondition filterCondition,
                                     EarlyWarnContext earlyWarnContext) {
        // No filters are needed because getData never reads qFilters and loads its data through
        // the cert helpers instead.
        return null;
    }

    /**
     * entityNumber and qFilters are ignored; the result depends only on the stored counts, the
     * purchase data and the packet configuration at call time.
     */
    @Override
    public DynamicObjectCollection getData(String entityNumber, List<QFilter> qFilters,
                                           EarlyWarnContext earlyWarnContext) {
        //值:已使用的数量
        Map<String, String> groupCertUsedCountMap = HRCertManager.getCurrentCertCountFromDB();

        DynamicObjectCollection dynWarnColl = new DynamicObjectCollection();
        List<HRCertGroup> hrCertGroupList = new ArrayList<>(16);
        // Each stored count is decoded before use, and a group whose decoded text is empty is
        // skipped and never reaches the warning rows.
        groupCertUsedCountMap.forEach((groupId,usedCountStr) -> {
            String decodeUsedCountStr = HRCertUtils.decode4Cache(usedCountStr);
            if (HRStringUtils.isEmpty(decodeUsedCountStr)) {
                return;
            }
            addCertGroupToList(hrCertGroupList,groupId,decodeUsedCountStr);
        });

        //判断是否打包模式
        Map<String,Integer> packetMap = HRCertDBUtils.getHasPurchasePacketCertMap();
        // With no purchased packets every group stays separate. In either case the list is then
        // sorted with HRCertGroup's own compareTo, so assembleWarningCollection can judge the
        // whole set by its first element.
        if(!packetMap.isEmpty()){
            logger.debug("HRUsedCertNumWarnDataSource getData isPacketMode:{},hrCertGroupList.size:{} ",true,hrCertGroupList.size());
            //组装一下自定义分组
            assemblePacketGroupList(hrCertGroupList,packetMap);
        }
        //排序之后获取开头元素
        Collections.sort(hrCertGroupList);
        //组装告警集合
        assembleWarningCollection(dynWarnColl, hrCertGroupList);
        logger.debug("HRUsedCertNumWarnDataSource getData hrCertGroupList:{} ",hrCertGroupList.size());
        return dynWarnColl;
    }

    /**
     * The decoded text must parse as a BigDecimal, or the constructor throws
     * NumberFormatException. intValue drops any fraction, so "12.7" counts as 12 used.
     */
    private void addCertGroupToList(List<HRCertGroup> hrCertGroupList, String groupId,String decodeUsedCountStr) {
        //已使用人数
        BigDecimal usedCountDecimal = new BigDecimal(decodeUsedCountStr);
        int usedCount = usedCountDecimal.intValue();
        //获取当前分组的总人数
        int purchaseCount = HRCertCommonHelper.getPurchaseCount(groupId);
        // Groups with no positive purchase count are left out entirely, which also keeps the
        // divisions below from dividing by zero.
        if (purchaseCount <= 0) {
            return;
        }
        int overPctCount = HRCertManager.getOverPctCount(groupId, purchaseCount);
        int warningCount = HRCertManager.getWarningCount(purchaseCount);
        int allowedOverPct = HRCertManager.getAllowedOverPct(groupId);
        String groupName = HRCertUtils.getGroupName(groupId);

        HRCertGroup certGroup = new HRCertGroup();
        certGroup.setGroupId(groupId);
        certGroup.setTotalNumber(purchaseCount);
        certGroup.setGroupName(groupName);
        certGroup.setUsedNumber(usedCount);
        certGroup.setAllowedOverPct(allowedOverPct);
        certGroup.setWarningNumber(warningCount);
        // The ratio is rounded to two decimals before scaling, so the whole percent comes out
        // exact. For example, 45 used of 50 gives 0.90, then 90; 2 of 3 gives 0.67, then 67; 1 of
        // 3 gives 0.33, then 33.
        int usedPct = usedCountDecimal.divide(BigDecimal.valueOf(purchaseCount), 2, RoundingMode.HALF_DOWN)
                .multiply(BigDecimal.valueOf(100)).intValue();

        certGroup.setUsedPct(usedPct);

        //添加一个详细的比例
        BigDecimal usedPctDetail = usedCountDecimal.divide(BigDecimal.valueOf(purchaseCount), 5, RoundingMode.HALF_DOWN);
        // Keeps five decimals of the same ratio, so 2 of 3 becomes 0.66667, where usedPct only
        // holds 67.
        certGroup.setUsedPctDetail(usedPctDetail);

        String certUsedMsg;
        // When over-use is allowed, there are four bands. For example, with 100 purchased and an
        // overPctCount of 10, 111 used is FORBIDDEN, 101 to 110 is EXCEED, used at or above
        // warningCount is WARNING, and anything lower is NORMAL. EXCEED reuses the forbidden text.
        if (overPctCount > 0) {
            if (usedCount > (purchaseCount + overPctCount)) {
                certUsedMsg = getForbiddenString(usedCount, purchaseCount, groupName);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
            } else if (usedCount > purchaseCount) {
                certUsedMsg = getForbiddenString(usedCount, purchaseCount, groupName);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.EXCEED.getName());
            } else if (usedCount >= warningCount) {
                certUsedMsg = getWarningString(usedCount, groupName, purchaseCount);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.WARNING.getName());
            } else {
                certUsedMsg=getNormalString(usedCount, purchaseCount, groupName, usedPct);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.NORMAL.getName());
            }
        } else {
            // Without an over-use allowance there is no EXCEED band, so any use above the purchase
            // count is FORBIDDEN at once.
            if (usedCount > purchaseCount) {
                certUsedMsg = getForbiddenString(usedCount, purchaseCount, groupName);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
            } else if (usedCount >= warningCount) {
                certUsedMsg = getWarningString(usedCount, groupName, purchaseCount);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.WARNING.getName());
            } else {
                certUsedMsg=getNormalString(usedCount, purchaseCount, groupName, usedPct);
                certGroup.setGroupInfoType(HRCertPromptInfoTypeEnum.NORMAL.getName());
            }
        }
        certGroup.setGroupUsedMsg(certUsedMsg);
        hrCertGroupList.add(certGroup);
    }

    /**
     * 组装告警集合
     *
     * @param dynWarnColl 结果集
     */
    private void assembleWarningCollection(DynamicObjectCollection dynWarnColl, List<HRCertGroup> hrCertGroupList) {
        // An empty list adds no rows, so the framework receives an empty collection.
        if (hrCertGroupList.size() <= 0) {
            return;
        }
        // Only the sorted head is tested against its warning number. If it is below, nothing is
        // emitted. If it is at or above, every group is emitted, normal ones included, so the
        // merged message lists all groups.
        HRCertGroup certGroup = hrCertGroupList.get(0);
        // 提示起始点
        if (certGroup.getUsedNumber() >= certGroup.getWarningNumber()) {
            hrCertGroupList.forEach(hrCertGroup -> {
                // These field keys are the ones getMergeMessage and getSingleMessage read back:
                // groupusedmsg, infotype, groupname and allowoverpct.
                DynamicObject warnDynObj = BusinessDataServiceHelper.newDynamicObject("hbss_certusedwarning");
                warnDynObj.set("groupname", hrCertGroup.getGroupName());
                warnDynObj.set("allowoverpct", hrCertGroup.getAllowedOverPct());
                warnDynObj.set("groupusedmsg", hrCertGroup.getGroupUsedMsg());
                warnDynObj.set("infotype", hrCertGroup.getGroupInfoType());
                dynWarnColl.add(warnDynObj);
            });
        }

    }

    /**
     * Remaining count is purchase minus used, and the percent is the rounded usedPct with "%"
     * appended, for example "90%".
     */
    private String getNormalString(int usedCount, int purchaseCount, String groupName, int usedPct) {
        return String.format(
                ResManager.loadKDString("%1$s：购买数量%2$s，已占用数量%3$s，剩余许可数量%4$s，占用比例%5$s；", "HRUsedCertNumWarnDataSource_3",
                        "hrmp-hbp-certmanager", new Object[0]),
                groupName, purchaseCount, usedCount, (purchaseCount - usedCount), usedPct + PCT_SYMBOL);
    }

    /**
     * The fifth placeholder receives only the "%" sign, which follows the fixed 90 in the pattern.
     * Callers reach this only when used does not exceed purchase, so the remaining count is not
     * negative.
     */
    private String getWarningString(int usedCount, String groupName, int purchaseCount) {
        return String.format(
                ResManager.loadKDString("%1$s：购买数量%2$s，已占用数量%3$s，剩余许可数量%4$s，占用比例已超过90%5$s；", "HRUsedCertNumWarnDataSource_2",
                        "hrmp-hbp-certmanager", new Object[0]),
                groupName, purchaseCount, usedCount, (purchaseCount - usedCount), PCT_SYMBOL);
    }

    /**
     * The overrun shown is used minus purchase. For example, 105 used of 100 shows 5, and both
     * callers only reach here when used is above purchase.
     */
    private String getForbiddenString(int usedCount, int purchaseCount, String groupName) {
        return String.format(
                ResManager.loadKDString("%1$s：购买数量%2$s, 已占用数量%3$s，占用数量已超出购买数量%4$s；", "HRUsedCertNumWarnDataSource_1",
                        "hrmp-hbp-certmanager", new Object[0]),
                groupName, purchaseCount, usedCount, (usedCount-purchaseCount));
    }

    @Override
    public String getMergeMessage(String warnName, List<String> fieldNames, EarlyWarnContext earlyWarnContext) {
        StringBuilder stringBuilder = new StringBuilder();
        // Today's date with its time of day cut off, rendered as yyyy-MM-dd for the greeting line.
        String curDate = HRDateTimeUtils.format(HRDateTimeUtils.truncateDate(new Date()),"yyyy-MM-dd");
        String companyName = getRootAdminOrgName();
        stringBuilder.append(String.format(ResManager.loadKDString("%1$s 管理员，你好:\r\n截止到%2$s，星瀚HR %3$s 各许可分组占用情况如下：", "HRUsedCertNumWarnDataSource_7",
                "hrmp-hbp-certmanager", new Object[]{companyName,curDate,companyName}))).append(SPLIT_SYMBOL);

        DynamicObjectCollection warnDataColl = earlyWarnContext.getWarnDataList();
        StringBuilder groupNameBuilder = new StringBuilder();
        // With no rows, the greeting already built is discarded and null is returned.
        if (warnDataColl.size() <= 0) {
            return null;
        }
        DynamicObject dynamicObject = warnDataColl.get(0);
        // The first row's type decides whether any merged message is produced. Only forbidden,
        // exceed or warning continue; any other type returns null.
        String infoType = dynamicObject.getString("infotype");
        if(!(HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType)
                || HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType)
                || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType))){
            return null;
        }
        // Every row's message is added on its own line. The names of forbidden groups are also
        // gathered, space-separated, for the closing sentence.
        warnDataColl.forEach(warnDataObj->{
            stringBuilder.append(warnDataObj.getString("groupusedmsg")).append(SPLIT_SYMBOL);
            if(HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(warnDataObj.getString("infotype"))){
                groupNameBuilder.append(warnDataObj.getString("groupname")).append(" ");
            }
        });

        // The closing sentence depends only on the first row, not on every row.
        assembleSumUpMsg(stringBuilder, groupNameBuilder, dynamicObject);

        return stringBuilder.toString();
    }

    /**
     * 组装信息提示语
     * @param stringBuilder
     * @param groupNameBuilder
     * @param dynamicObject
     */
    private void assembleSumUpMsg(StringBuilder stringBuilder, StringBuilder groupNameBuilder,
                                  DynamicObject dynamicObject) {
        // With an over-use allowance, FORBIDDEN names the blocked groups, while EXCEED or WARNING
        // states the limit as 100 plus the allowance; for example, an allowance of 10 gives
        // "110%". Without an allowance, only FORBIDDEN and WARNING add a sentence. NORMAL adds
        // none.
        String infoType = dynamicObject.getString("infotype");
        int allowOverPct = dynamicObject.getInt("allowoverpct");
        if(allowOverPct > 0){
            if(HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType)){
                String certUsedSumUpMsg = String.format(ResManager.loadKDString("%1$s占用数量已超出购买数量上限，系统功能限制使用，请尽快补充许可购买数量。",
                                "HRUsedCertNumWarnDataSource_4", "hrmp-hbp-certmanager", new Object[0]),
                        groupNameBuilder);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            }else if(HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType)
                        || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)){
                String certUsedSumUpMsg = String.format(ResManager.loadKDString("当许可分组占用比例超出%1$s时，系统功能将限制使用，为避免影响业务，请尽快补充许可购买数量。",
                        "HRUsedCertNumWarnDataSource_5", "hrmp-hbp-certmanager", new Object[0]), (100+ allowOverPct) + PCT_SYMBOL);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            }
        }else{
            if(HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType)){
                String certUsedSumUpMsg = String.format(ResManager.loadKDString("%1$s占用数量已超出购买数量上限，系统功能限制使用，请尽快补充许可购买数量。",
                                "HRUsedCertNumWarnDataSource_4", "hrmp-hbp-certmanager", new Object[0]),
                        groupNameBuilder);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            }else if(HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)){
                String certUsedSumUpMsg = ResManager.loadKDString("当许可分组占用数量超出购买数量上限时，系统功能将限制使用，为避免影响业务，请尽快补充许可购买数量。",
                        "HRUsedCertNumWarnDataSource_6", "hrmp-hbp-certmanager", new Object[0]);
                stringBuilder.append(certUsedSumUpMsg).append(SPLIT_SYMBOL);
            }
        }
    }

    /**
     * Looks up the admin root organisation in haos_adminorg. When no record is found, it returns
     * an empty string, so the greeting carries an empty company name.
     */
    private String getRootAdminOrgName() {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorg");
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(OrgServiceUtil.getAdminRootOrgId());
        if(dynamicObject != null){
            return dynamicObject.getString("name");
        }
        return "";
    }

    @Override
    public String getSingleMessage(String warnName, List<String> fieldNames, DynamicObject rowDataEntity,
                                   EarlyWarnContext earlyWarnContext) {
        // A null row gives a null message; otherwise the row's prepared text is returned as is.
        if (rowDataEntity != null) {
            return rowDataEntity.getString("groupusedmsg");
        }
        return null;
    }

    /**
     * 重新组装一下分组集合
     */
    private void assemblePacketGroupList(List<HRCertGroup> hrCertGroupList,Map<String,Integer> packetMap) {
        // An empty group list leaves nothing to merge. Only the packet map's keys are used here,
        // and its values are ignored.
        if(hrCertGroupList.isEmpty()){
            return;
        }
        //先排序
        Collections.sort(hrCertGroupList);
        List<HRCertGroup> resultList = new LinkedList<>();
        for (Map.Entry<String, Integer> entry : packetMap.entrySet()) {
            //组包ID
            String packetId = entry.getKey();
            //获取该组包对应的分组id
            Set<String> detailGroups = HRCertDBUtils.getDetailGroups(packetId);
            // Group ids are compared in string form against the packet's member group ids.
            List<HRCertGroup> tempList = hrCertGroupList.stream().filter(groupEntry -> detailGroups.contains(groupEntry.getGroupId()))
                    .collect(Collectors.toList());
            if (tempList.isEmpty()) {
                continue;
            }
            //已经排序过了，取排序后的头部元素
            HRCertGroup maxCertGroup = tempList.get(0);
            String packetName = HRCertUtils.getGroupName(packetId);
            maxCertGroup.setGroupId(packetId);
            String oldGroupUsedMsg = maxCertGroup.getGroupUsedMsg();
            //替换新的名称
            String newGroupUsedMsg = oldGroupUsedMsg.replace(maxCertGroup.getGroupName(),packetName);
            maxCertGroup.setGroupUsedMsg(newGroupUsedMsg);
            maxCertGroup.setGroupName(packetName);
            resultList.add(maxCertGroup);
        }
        // The list now holds only packet representatives, and groups belonging to no packet are
        // dropped from the warning.
        hrCertGroupList.clear();
        hrCertGroupList.addAll(resultList);
        logger.debug("HRUsedCertNumWarnDataSource.assemblePacketGroupList resultList:{}",resultList.size());
    }

    /**
     * No common filter columns or message field trees are offered, so these hooks return null.
     */
    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String warnName) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String warnAlertID) {
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String warnAlertID) {
        return null;
    }


}
