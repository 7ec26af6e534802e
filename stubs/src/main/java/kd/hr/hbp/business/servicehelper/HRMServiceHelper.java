/*
 * Stand-in for the HR base platform's remote service calls: invokes the named method on the
 * stand-in's replacement of the named service (see the remote package).
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.remote.CertDetailRefreshService;
import kd.hr.hbp.business.servicehelper.remote.HSBSCertService;

public final class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("swc/hsbs/IHSBSService", new HSBSCertService("swc/hsbs/IHSBSService"));
        for (String name : new String[]{"swc/hcdm/IAdjFileInfoService", "opmc/pbs/IPBSLicenseService",
                "sihc/soebs/ISIHCLicenseService", "tdc/tdcs/ITDCSLicenseService", "tsc/tsirm/ITSIRMLicenseService",
                "wtc/wtbs/ILicenseService", "hr/hpfs/IHPFSLicenseService"}) {
            SERVICES.put(name, new CertDetailRefreshService(name));
        }
    }

    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String name = cloudId + "/" + appId + "/" + serviceName;
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new KDBizException("no such service: " + name);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause
                            : new KDBizException(cause, new ErrorCode(name, String.valueOf(cause.getMessage())));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e, new ErrorCode(name, e.getMessage()));
                }
            }
        }
        throw new KDBizException("no such method: " + name + "." + methodName);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService("hr", appId, serviceName, methodName, params);
    }
}
