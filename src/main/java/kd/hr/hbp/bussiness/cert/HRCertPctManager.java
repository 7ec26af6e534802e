/*
 * Keeps each group's allowed over-issue percent, decoded from t_hbss_certinfo.fpctstring, cached
 * per account. A group with no stored percent is allowed 0.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 许可超发比例管理类
 */
final class HRCertPctManager {

    /**
     * 账套id -> (分组id -> 超发比例)
     */
    private static final Map<String, Map<String, Integer>> accountGroupPctMap = new ConcurrentHashMap<>(16);

    /**
     * 分组允许的超发比例(整数百分比)
     */
    static int getAllowedOverPct(String groupId) {
        // The account id of the current request context is the key, so each account reads its
        // table rows once, on its first call, and keeps them until clearCache or
        // updateCurrentOverPctCountFromDB replaces the entry.
        Map<String, Integer> groupPctMap = accountGroupPctMap.computeIfAbsent(RequestContext.get().getAccountId(),
                accountId -> loadGroupPctFromDB());
        // A group whose percent was never stored, or could not be decoded, gets 0.
        return groupPctMap.getOrDefault(groupId, 0);
    }

    /**
     * 从表中重新加载当前账套的超发比例
     */
    static void updateCurrentOverPctCountFromDB() {
        // Replaces the whole entry, even if one is already cached.
        accountGroupPctMap.put(RequestContext.get().getAccountId(), loadGroupPctFromDB());
    }

    static void clearCache() {
        accountGroupPctMap.remove(RequestContext.get().getAccountId());
    }

    private static Map<String, Integer> loadGroupPctFromDB() {
        Map<String, Integer> groupPctMap = new HashMap<>(16);
        HRCertDBUtils.getGroupCertPctStringFromDB().forEach((groupId, pctString) -> {
            // decode4Cache gives null for an empty or undecodable value, and such groups are
            // skipped by the check below.
            String pct = HRCertUtils.decode4Cache(pctString);
            if (HRStringUtils.isNotEmpty(pct)) {
                // Integer.parseInt throws NumberFormatException if the decoded text is not a whole
                // number.
                groupPctMap.put(groupId, Integer.parseInt(pct.trim()));
            }
        });
        return groupPctMap;
    }
}
