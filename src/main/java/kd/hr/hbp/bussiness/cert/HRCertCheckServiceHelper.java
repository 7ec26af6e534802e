/*
 * Runs before a form opens and cancels the open when the current user lacks a license for it.
 * check first resolves the entity type from the show parameter and returns early for anonymous
 * access to anonymously controlled entities, for an isIgnoreLicense custom parameter, or when the
 * parent or grandparent page is a designer or preview form. It then resolves the app id and the
 * license groups bound to the form or entity. Only when groups exist does it call
 * LicenseServiceHelper.checkByAppAndBizObj, and a negative result marks the event cancelled with
 * the cancel form parameter the result carries. The other private helpers look up a group number
 * and compose localized cancel messages.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 证书校验服务类
 */
public class HRCertCheckServiceHelper {

    private static final Log logger = LogFactory.getLog(HRCertCheckServiceHelper.class);

    /**
     * 校验证书
     *
     * @param showParameter 表单打开参数
     * @param e             关于事件的参数（请提前初始化并new该类）
     */
    public static void check(FormShowParameter showParameter, PreOpenFormEventArgs e) {
        logger.debug("HRCertCheckServiceHelper.check start.");
        //获取业务实体
        String entityTypeId = getEntityTypeId(showParameter);

        // The parent page is fetched from the current session by parent page id. It can be null
        // for a top-level page, and the ignore checks accept null.
        FormShowParameter parentShowParameter = SessionManager.getCurrent()
                .getFormShowParameter(showParameter.getParentPageId());
        //判断是否忽略证书校验

        Boolean isIgnoreLicense = isIgnoreLicense(showParameter, parentShowParameter, entityTypeId);
        if (isIgnoreLicense) {
            logger.info("HRCertCheckServiceHelper.check isIgnoreLicense:entityTypeId={}", entityTypeId);
            return;
        }

        String appId = showParameter.getCheckRightAppId();

        String formId = showParameter.getFormId();

        //根据业务实体获取应用id
        appId = getAppId(appId, entityTypeId);

        //小程序订购单据或列表歧异性处理
        String bizObjId = formId;
        // Starts empty so that desktop parameters skip the mobile branch and fall through to the
        // entity lookup.
        Set<Long> groupIdSet = new HashSet<>(16);

        // Mobile bill, list and form parameters look up groups by their form id first. If that
        // yields none, the entity type id is used instead and also becomes the object id sent to
        // the license check. For example, a desktop bill always checks against its entity type id.
        if (showParameter instanceof MobileBillShowParameter
                || showParameter instanceof MobileListShowParameter
                || showParameter instanceof MobileFormShowParameter) {
            groupIdSet = HRCertCommonHelper.getGroupIdSetByBizObjID(appId, formId);
        }

        if (groupIdSet.size() <= 0) {
            groupIdSet = HRCertCommonHelper.getGroupIdSetByBizObjID(appId, entityTypeId);
            //这时候就是实体编码
            bizObjId = entityTypeId;
        }
        // A form with no license groups bound opens without any license call.
        if (groupIdSet.size() <= 0) {
            logger.info("HRCertCheckServiceHelper.check groupIdSet is empty");
            return;
        }

        Long userId = RequestContext.get().getCurrUserId();
        logger.info("HRCertCheckServiceHelper.check:userId={},,appId={},entityTypeId={},formId={}",
                userId, appId, entityTypeId, formId);
        //校验许可，没有许可则取消打开表单
        LicenseCheckResult licCheckResult = LicenseServiceHelper
                .checkByAppAndBizObj(appId, bizObjId, userId);
        // A licensed user leaves the event untouched. Otherwise cancel is set, together with the
        // cancel form parameter supplied by the license result.
        if (licCheckResult.getHasLicense()) {
            return;
        }
        e.setCancel(true);
        e.setCancelFormShowParameter(licCheckResult.getCancelFormShowParameter());

    }


    /**
     * Returns the number field of the lic_group row with this id, or null when no row matches.
     */
    private static String getGroupNumber(Long groupId) {

        QFilter groupNumberFilter = new QFilter("id", "=", groupId);
        QFilter[] filters = {groupNumberFilter};
        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("lic_group", "number", filters);
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        }
        return null;
    }

    /**
     * Builds the cancel text from group names resolved by HRCertCommonHelper.getGroupName. The
     * title, keyed HRCertCheckServiceHelper_1, gets one name or several; each group also adds a
     * detail line keyed HRCertCheckServiceHelper_2. The title and the detail lines are then passed
     * to buildNoticeFormShowParameter.
     */
    private static void setCancelMessage(PreOpenFormEventArgs e, Set<Long> groupIdSet) {
        String noticeTitle = "";
        List<String> msgList = new ArrayList<>(10);

        // With one group, its name fills both templates directly. With several groups, the title
        // receives the joined names.
        if (groupIdSet.size() == 1) {

            String groupName = HRCertCommonHelper.getGroupName(String.valueOf(groupIdSet.iterator().next()));
            noticeTitle = String.format(
                    ResManager.loadKDString("\u6ca1\u6709%1$s\u8bb8\u53ef\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "HRCertCheckServiceHelper_1",
                            "hrmp-hbp-certmanager",
                            new Object[0]),
                    groupName);

            e.setCancelMessage(noticeTitle);

            msgList.add(String.format(
                    ResManager.loadKDString("\u79df\u6237\u672a\u8d2d\u4e70\u201c%1$s\u201d\u8bb8\u53ef\u3002", "HRCertCheckServiceHelper_2",
                            "hrmp-hbp-certmanager",
                            new Object[0]),
                    groupName));
        } else {

            List<String> groupNameList = new ArrayList<>(16);

            for (Long groupId : groupIdSet) {
                String tempGroupName = HRCertCommonHelper
                        .getGroupName(String.valueOf(groupId));

                groupNameList.add(tempGroupName);

                msgList.add(String.format(
                        ResManager.loadKDString("\u79df\u6237\u672a\u8d2d\u4e70\u201c%1$s\u201d\u8bb8\u53ef\u3002", "HRCertCheckServiceHelper_2",
                                "hrmp-hbp-certmanager",
                                new Object[0]),
                        tempGroupName));
            }

            // The names are joined with '/', so groups named A and B give A/B in the single title.
            // Set iteration order decides the sequence.
            String groupNames = Joiner.on("/").join(groupNameList);

            noticeTitle = String.format(
                    ResManager.loadKDString("\u6ca1\u6709%1$s\u8bb8\u53ef\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "HRCertCheckServiceHelper_1",
                            "hrmp-hbp-certmanager",
                            new Object[0]),
                    groupNames);

            e.setCancelMessage(noticeTitle);
        }

        LicenseServiceHelper.buildNoticeFormShowParameter(noticeTitle, msgList);
    }

    /**
     * 不校验证书情况：匿名用户访问受匿名控制的实体、参数isIgnoreLicense为true，
     * 或父级（及其父级）表单为开发者中心的设计、预览等表单
     * @param parentShowParameter 父级表单打开参数
     * @return 是否忽略证书
     */
    private static Boolean isIgnoreLicense(FormShowParameter showParameter,
                                           FormShowParameter parentShowParameter, String entityTypeId) {
        //匿名用户访问时忽略
        PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(entityTypeId);
        // A user id of -1 marks the anonymous user here. Both that and the entity's anonymous-user
        // control must hold, and a null control type means the check continues.
        if (permControlType != null && permControlType.isAnonymousUserControl()
                && "-1".equalsIgnoreCase(RequestContext.get().getUserId())) {
            logger.info("isIgnoreLicense_checkLicenseRight perm return");
            return Boolean.TRUE;
        }

        Object param = showParameter.getCustomParam("isIgnoreLicense");
        // The custom parameter is checked after the anonymous rule, so a form can opt out of the
        // license check for any user.
        Boolean isIgnoreLicense = isIgnoreByParam(param);
        if (isIgnoreLicense) {
            logger.info("isIgnoreLicense_isIgnoreByParam isIgnoreLicense is true");
            return Boolean.TRUE;
        }

        //通过父parentShowParameter 判断是否忽略。
        if (isIgnoreByParent(parentShowParameter)) {
            logger.info("isIgnoreLicense_isIgnoreByParent1 return true");
            return Boolean.TRUE;
        }

        //查看页面时候调用的单据视图
        if (parentShowParameter != null) {
            // Steps one level further up, to the grandparent page. A form opened from a page that
            // a designer or preview form opened is therefore also skipped. No level above the
            // grandparent is examined.
            parentShowParameter = SessionManager
                    .getCurrent().getFormShowParameter(parentShowParameter.getParentPageId());

            if (isIgnoreByParent(parentShowParameter)) {
                logger.info("isIgnoreLicense_isIgnoreByParent2 return true");
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Compares the page's form id against a fixed list of developer-portal designer and preview
     * form ids. A null page is never ignored.
     */
    private static Boolean isIgnoreByParent(FormShowParameter parentShowParameter) {
        if (parentShowParameter != null) {
            String parentFormId = parentShowParameter.getFormId();
            //开发者中心，表单设计，页面预览等表单调用的
            if ("ide_formdesigner".equals(parentFormId)
                    || "bos_devp_pagepreview".equals(parentFormId)
                    || "bos_devportal_bizpagelist".equals(parentFormId)
                    || "bos_mobilepreview".equals(parentFormId)
                    || "bos_devpn_formdesign".equals(parentFormId)
                    || "devpn_formpreview".equals(parentFormId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Accepts the string "true" (case-sensitive, so "TRUE" yields false) or a Boolean value. Any
     * other type, including null, yields false.
     */
    private static Boolean isIgnoreByParam(Object param) {
        Boolean isIgnoreLicense = Boolean.FALSE;
        if (param instanceof String) {
            isIgnoreLicense = "true".equals(param);
        }

        if (param instanceof Boolean) {
            isIgnoreLicense = (Boolean) param;
        }

        return isIgnoreLicense;
    }

    /**
     * List parameters resolve through the config of their bill form id, falling back to the list's
     * own form id for report lists that have no bill form. Bill and mobile form parameters use
     * their own form config's entity type. Every other parameter uses its form id directly.
     */
    private static String getEntityTypeId(FormShowParameter showParameter) {
        String entityTypeId;
        if (showParameter instanceof ListShowParameter) {
            String formId = ((ListShowParameter) showParameter).getBillFormId();
            if (StringUtils.isBlank(formId)) {
                //报表列表
                entityTypeId = showParameter.getFormId();
            } else {
                entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            }
        } else if (showParameter instanceof BillShowParameter
                || showParameter instanceof MobileFormShowParameter) {

            entityTypeId = showParameter.getFormConfig().getEntityTypeId();
        } else {
            entityTypeId = showParameter.getFormId();
        }
        return entityTypeId;
    }


    /**
     * An explicit check-right app id is mapped to the id from its AppInfo. Otherwise the app is
     * found from the entity's form config: by the business app number when one is set, or else by
     * the entity's form number.
     */
    private static String getAppId(String appId, String entityTypeId) {
        String bizAppId;
        // 节点 >- 表单 >- 业务对象实体
        // 根据业务对象的标识去获取到对应的应用id
        if (StringUtils.isBlank(appId)) {
            FormConfig fc = FormMetadataCache.getFormConfig(entityTypeId);
            if (StringUtils.isBlank(fc.getBizAppNumber())) {
                bizAppId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
            } else {
                bizAppId = BizAppServiceHelp.getAppIdByAppNumber(fc.getBizAppNumber());
            }
        } else {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            bizAppId = app.getId();
        }
        return bizAppId;
    }


}
