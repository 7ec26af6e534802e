/*
 * Keeps a per-group count of used certificates in the shared HBSS app cache, encoded with
 * HRCertUtils.encode4Cache. Every write is mirrored into an in-process map keyed by account id and
 * then group id. Reads decode the shared value and check it against that local mirror. A shared
 * value more than 200 below the local one is reported as -1, the same marker returned when nothing
 * is cached. Writes and clearing must pass isAllowedClassName for HRCertManager, reads need not,
 * and the purchased total comes directly from LicenseServiceHelper.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 证书缓存管理类
 * 缓存已经消耗的证书数量，数据通过HRCertUtils.encode4Cache加密
 */
final class HRCertCacheManager {

    private static final Log logger = LogFactory.getLog(HRCertCacheManager.class);

    /**
     * The key is hex-encoded by convertStringToHex and then suffixed with the group id, giving one
     * shared entry per group.
     */
    private static final String CERT_CACHE_KEY = "hrcertcachekey";

    private static final Set<String> allowedClassNameSet = ImmutableSetUtil.of(
            "kd.hr.hbp.bussiness.cert.HRCertManager"
    );

    /**
     * 获取证书已经使用的数量
     *
     * @return 证书已经使用的数量，缓存无值或疑似错乱时为-1
     */
    static int getUsedCertCount(String groupId) {


        String certCacheKey = getCertCacheKey(groupId);
        String usedCertCountStr = HRAppCache.get("HBSS").get(certCacheKey, String.class);


        String logKey = "HRCertCacheManager.getUsedCertCount groupId=" + groupId;
        logger.info(logKey);

        //对于初始为空，手动标记为非法值-1。
        int usedCertCount = -1;

        // The result stays at -1 when the shared entry is missing or empty, or when decode4Cache
        // returns null.
        if (!HRStringUtils.isEmpty(usedCertCountStr)) {
            String decodeUsedCount = HRCertUtils.decode4Cache(usedCertCountStr);
            if (decodeUsedCount != null) {

                // The decoded text must be an integer. Anything else throws NumberFormatException
                // to the caller.
                usedCertCount = Integer.parseInt(decodeUsedCount);

                logger.info(logKey + " usedCertCount : {} ", usedCertCount);

                int localDecodeUsedCount = HRCertLocalCacheManager.getUsedCertCount(groupId);
                logger.info(logKey + " localDecodeUsedCount : {} ", localDecodeUsedCount);

                //为了避免缓存出错，做一层过滤。
                //usedCertCount < localUsedCertCount - 200 ，代表可能出现了缓存错乱的情况。
                int maxSubLimit = 200;
                // A shared count below the local mirror is tolerated within 200. For example, with
                // a local count of 500, a shared count of 350 is returned as is, while 250 (below
                // 300) becomes -1.
                if (usedCertCount < localDecodeUsedCount) {
                    logger.info(logKey + " usedCertCount={},localDecodeUsedCount={}", usedCertCount, localDecodeUsedCount);
                    if (usedCertCount < localDecodeUsedCount - maxSubLimit) {
                        usedCertCount = -1;
                    }
                }


            }

        }

        return usedCertCount;
    }

    /**
     * 更新已经使用的数量
     *
     * @param usedCertCount 已经使用的数量，写入缓存前加密
     */
    static void updateUsedCertCount(String groupId, int usedCertCount) {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        // Negative counts, including the -1 marker, are never written to either cache.
        if (usedCertCount < 0) {
            return;
        }

        HRAppCache.get("HBSS").put(getCertCacheKey(groupId), HRCertUtils.encode4Cache(String.valueOf(usedCertCount)));

        //同步更新本地缓存
        HRCertLocalCacheManager.updateUsedCertCount(groupId, usedCertCount);

    }

    /**
     * 获取购证数量
     *
     * @return 购证数量
     */
    static int getPurchaseCount(String groupId) {
        int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
        logger.info("HRCertCacheManager.getPurchaseCount groupId : {},totalNumber:{}", groupId, totalNumber);
        return totalNumber;
    }

    private static String getCertCacheKey(String groupId) {
        return HRCertUtils.convertStringToHex(CERT_CACHE_KEY) + groupId;
    }

    /**
     * 按数据中心保存的本地缓存
     */
    private static final class HRCertLocalCacheManager {


        /**
         * Outer key is the request's account id, inner key the group id, and the value is the
         * encoded count. This map lives for the JVM, and clearCache does not touch it.
         */
        final private static Map<String, Map<String, String>> dataCenterGroupCertCountMap = new ConcurrentHashMap<>(16);

        static int getUsedCertCount(String groupId) {
            String accountId = RequestContext.get().getAccountId();
            Map<String, String> certUsedCountMap = dataCenterGroupCertCountMap.get(accountId);
            if (certUsedCountMap == null) {
                // Zero, not -1, is returned when this node has nothing recorded for the account.
                // Any non-negative shared value then passes the comparison in the outer
                // getUsedCertCount unchanged.
                return 0;
            }

            String certUsedCountDecodeStr = certUsedCountMap.get(groupId);

            String useCertCount = HRCertUtils.decode4Cache(certUsedCountDecodeStr);

            // An empty decode result also counts as zero.
            if (HRStringUtils.isEmpty(useCertCount)) {
                return 0;
            }
            return Integer.parseInt(useCertCount);
        }

        static void updateUsedCertCount(String groupId, int usedCertCount) {
            HRCertUtils.isAllowedClassName(allowedClassNameSet);
            String accountId = RequestContext.get().getAccountId();
            Map<String, String> certUsedCountMap = dataCenterGroupCertCountMap.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>(16));
            certUsedCountMap.put(groupId, HRCertUtils.encode4Cache(String.valueOf(usedCertCount)));

        }

    }

    /**
     * 清除缓存
     */
    static void clearCache() {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        // Only the shared entries for groups in HRCertConstant.GROUP_ID_SET are removed. Later
        // reads then find no shared value and return -1, while the local mirror keeps its counts.
        HRCertConstant.GROUP_ID_SET.forEach(groupId -> {
            String certCacheKey = getCertCacheKey(groupId);
            HRAppCache.get("HBSS").remove(certCacheKey);
        });
    }
}
