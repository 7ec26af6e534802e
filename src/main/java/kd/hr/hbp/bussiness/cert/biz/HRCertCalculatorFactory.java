/*
 * Resolves which IHRCertCalculator implementation handles a certificate group, and guards
 * calculator use with a caller whitelist. getInstance looks the group up in a static cache that
 * maps group id to class name. On a miss it reloads the whole mapping from HRCertCalClassLoader
 * under a lock and tries again. The class is then created by name through TypesContainer, so each
 * call gets a new instance. The calculators call isAllowedClassName themselves, so their counting
 * methods fail unless a listed class is near the top of the call stack.
 */
package kd.hr.hbp.bussiness.cert.biz;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.bussiness.cert.HRCertCalClassLoader;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 人力云证书数据计算方案的获取工厂
 */
public final class HRCertCalculatorFactory {

    private static final Log logger = LogFactory.getLog(HRCertCalculatorFactory.class);

    /**
     * 缓存：分组使用的计算类
     * key，分组id
     * value 计算类
     */
    private static final Map<String, String> groupCalClassMap = new ConcurrentHashMap<>(16);

    /**
     * 允许使用计算类的类名记录,因为获取类使用了反射，存在安全隐患，不合法的类名会报错。
     */
    private static final Set<String> allowedClassNameSet = ImmutableSetUtil.of(
            "kd.hr.hbp.bussiness.cert.HRCertManager",
            "kd.hr.hbp.bussiness.cert.HRCertCacheManager",
            "kd.hr.hbp.bussiness.cert.HRCertCommonHelper",
            "kd.hr.hbp.bussiness.cert.HRCertDBUtils"
    );


    /**
     * 获取分组使用的计算实现类
     * 不能传null
     */
    public static IHRCertCalculator getInstance(String groupId) {
        // 校验当前调用类是否在白名单中
        HRCertCalculatorFactory.isAllowedClassName();
        // 先从缓存获取
        String calClassName = groupCalClassMap.get(groupId);
        logger.info("IHRCertCalculator_getInstance,calClassName:{}", calClassName);
        try {
            // A cache hit skips the lock entirely; only misses serialize on groupCalClassMap.
            if (calClassName != null) {
                return (IHRCertCalculator) (TypesContainer.getOrRegister(calClassName).newInstance());
            } else {
                // Misses reload under the map's monitor, so two reloads never run at the same
                // time. Every miss still reloads, even when another thread has just filled the
                // entry.
                synchronized (groupCalClassMap) {
                    // 缓存里面找不到，重新加载分组使用的计算类
                    loadGroupUsedCalClass();
                    calClassName = groupCalClassMap.get(groupId);
                    logger.info("IHRCertCalculator_getInstance,calClassName:{}", calClassName);
                    if (calClassName != null) {
                        return (IHRCertCalculator)TypesContainer.getOrRegister(calClassName).newInstance();
                    } else {
                        // 仍然找不到则抛出异常
                        String errorMessage =  String.format(ResManager.loadKDString("获取计算处理类出现异常，分组ID为 %s。", "HRCertCalculatorFactory_0", "hrmp-hbp-certmanager", new Object[0]), groupId);
                        // This exception is thrown inside the try, so the catch below wraps it
                        // again in a KDBizException carrying an ErrorCode; callers always see the
                        // wrapped form.
                        throw new KDBizException(errorMessage);
                    }
                }
            }
        } catch (Exception exception) {
            // Every failure is logged and rethrown with the group id in the message. This covers a
            // missing mapping, a class that cannot be loaded or created, and a class that is not
            // an IHRCertCalculator.
            String errorMessage =  String.format(ResManager.loadKDString("获取计算处理类出现异常，分组ID为 %s。", "HRCertCalculatorFactory_0", "hrmp-hbp-certmanager", new Object[0]), groupId);
            logger.error(exception);
            ErrorCode errorCode = new ErrorCode("kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory.getInstance", errorMessage);
            throw new KDBizException(exception, errorCode, new Object[0]);
        }
    }

    /**
     * 当前调用类是否在白名单中 不在白名单内则抛异常
     */
    static void isAllowedClassName() {
        // 获取当前调用栈
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // 判断当前调用类
        boolean isAllowedClass = Arrays.stream(stackTraceElements).limit(10).anyMatch(e -> allowedClassNameSet.contains(e.getClassName()));
        // Only the first ten stack frames are checked. These include getStackTrace,
        // isAllowedClassName itself and the calculator method, so a whitelisted caller sitting
        // behind several wrapper calls is not found and the call is rejected.
        if (!isAllowedClass) {
            throw new KDBizException(ResManager.loadKDString("当前调用类不在白名单范围内。请检查并修改。", "HRCertManager_5", "hrmp-hbp-certmanager", new Object[0]));
        }
    }

    /**
     * 获取指定使用计算类的 分组和计算类 关系
     */
    static void loadGroupUsedCalClass(){
        // Entries from the source map are added or overwritten but never removed. A group dropped
        // from the source therefore keeps its cached class for as long as the static map lives.
        Map<String, String> groupCalClassSrcMap = HRCertCalClassLoader.getGroupUsedCalClass();
            groupCalClassSrcMap.forEach((groupId, calClassName) -> {
                // 判断当前传入的类名是否为指定包路径下
                if (calClassName.contains("kd.hr.hbp.bussiness.cert.biz")) {
                    groupCalClassMap.put(groupId, calClassName);
                } else {
                    logger.error(String.format(ResManager.loadKDString("获取计算处理类出现异常，分组ID:%1$s，类名:%2$s。", "HRCertCalculatorFactory_1", "hrmp-hbp-certmanager", new Object[0]), groupId, calClassName));
                }
        });
    }

}
