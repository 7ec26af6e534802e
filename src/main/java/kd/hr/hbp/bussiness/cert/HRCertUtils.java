/*
 * Shared helpers of the licence-point module: the caller whitelist check, the reversible encoding
 * of the counts, class names and packet fields kept in the cache and in t_hbss_certinfo, the
 * signature of signed data, and the lookups from a business object to its licence groups and from
 * a group to its packet and name, read from the platform's licence metadata (lic_group, and
 * lic_groupdetail binding a group to an app and business object).
 */
package kd.hr.hbp.bussiness.cert;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hr许可工具类
 */
final class HRCertUtils {

    private HRCertUtils() {
    }

    /**
     * 当前调用类是否在白名单中 不在白名单内则抛异常
     *
     * @param allowedClassNameSet 允许的调用类全路径类名
     */
    static void isAllowedClassName(Set<String> allowedClassNameSet) {
        // The same rule as HRCertCalculatorFactory.isAllowedClassName: a listed class among the
        // first ten frames of the call stack.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        boolean isAllowedClass = Arrays.stream(stackTraceElements).limit(10).anyMatch(e -> allowedClassNameSet.contains(e.getClassName()));
        if (!isAllowedClass) {
            throw new KDBizException(ResManager.loadKDString("当前调用类不在白名单范围内。请检查并修改。", "HRCertManager_5", "hrmp-hbp-certmanager", new Object[0]));
        }
    }

    /**
     * 缓存及表中数据的编码
     */
    static String encode4Cache(String data) {
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 缓存及表中数据的解码
     *
     * @return 原文；null、空串或无法解码时为null
     */
    static String decode4Cache(String data) {
        if (HRStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(data.trim());
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return null;
        }
    }

    static String convertStringToHex(String data) {
        return HexFormat.of().formatHex(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 加盐签名：SHA-256(盐值, 0, 源数据)，十六进制
     */
    static String getSignData(String data, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(data.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 业务对象绑定的许可分组
     *
     * @param isPacket true：计算购买数量的套件；false：计算占用数量的分组
     * @return 未绑定HR分组时为空串
     */
    static String getGroupIdByBizObjID(String bizAppID, String bizObjID, boolean isPacket) {
        String groupId = getGroupIdSetByBizObjID(bizAppID, bizObjID).stream().map(String::valueOf)
                .filter(HRCertConstant.GROUP_ID_SET::contains).findFirst().orElse("");
        if (isPacket && !groupId.isEmpty()) {
            return getPacketIdByGroupId(groupId);
        }
        return groupId;
    }

    /**
     * 许可元数据绑定到该应用和业务对象的所有许可分组
     */
    static Set<Long> getGroupIdSetByBizObjID(String bizAppID, String bizObjID) {
        Set<Long> groupIdSet = new HashSet<>(16);
        QFilter[] filters = {new QFilter("bizappid", "=", bizAppID), new QFilter("bizobjid", "=", bizObjID)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("HRCertUtils.getGroupIdSetByBizObjID", "lic_groupdetail", "group", filters, null)) {
            for (Row row : dataSet) {
                groupIdSet.add(row.getLong("group"));
            }
        }
        return groupIdSet;
    }

    /**
     * 分组所在的套件：已购买的套件优先，否则按PACKET_ID_SET顺序的第一个；套件为其自身，不在套件内的分组也为其自身
     */
    static String getPacketIdByGroupId(String groupId) {
        if (HRCertConstant.PACKET_ID_SET.contains(groupId)) {
            return groupId;
        }
        Set<String> packetIds = HRCertDBUtils.getPacketIDs(groupId);
        if (packetIds.isEmpty()) {
            return groupId;
        }
        Map<String, Integer> purchasedPacketMap = HRCertDBUtils.getHasPurchasePacketCertMap();
        String firstPacketId = null;
        for (String packetId : HRCertConstant.PACKET_ID_SET) {
            if (packetIds.contains(packetId)) {
                if (purchasedPacketMap.containsKey(packetId)) {
                    return packetId;
                }
                firstPacketId = firstPacketId == null ? packetId : firstPacketId;
            }
        }
        return firstPacketId == null ? groupId : firstPacketId;
    }

    /**
     * 许可分组名称，无此分组时为null
     */
    static String getGroupName(String groupId) {
        DynamicObject group = QueryServiceHelper.queryOne("lic_group", "name", new QFilter[]{new QFilter("id", "=", groupId)});
        return group == null ? null : group.getString("name");
    }

    /**
     * 当前账套是否使用HR：平台存在HR许可分组
     */
    static boolean isHRTenant() {
        return QueryServiceHelper.queryOne("lic_group", "id", new QFilter[]{new QFilter("id", "in", HRCertConstant.GROUP_ID_SET)}) != null;
    }
}
