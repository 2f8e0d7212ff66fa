/*
 * Holds one process-wide AuthChecker in a static field and routes checks to it. With no checker
 * registered, isTimeout returns false and canDo returns true, so every check passes. After
 * registAuthChecker, canDo consults the checker only for methods annotated with AuthOperate,
 * passing the annotation's operation ids.
 */
package commons.struts2;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理服务端权限验证功能
 */
public class AuthManager {
    
    protected static Logger log = LoggerFactory.getLogger(AuthManager.class);

    /**
     * 权限验证接口，设置后才验证<br/>
     * 
     * @see #isNeedCheck()
     * @see #canDo(Method)
     */
    private static AuthChecker authChecker = null;

    /**
     * 注册权限验证接口<br/>
     * 
     * @param checker
     */
    public static void registAuthChecker(AuthChecker checker) {
        // Replaces the checker for all later checks in the process; passing null turns checking
        // off again.
        authChecker = checker;
    }

    /**
     * 检测超时
     */
    public static boolean isTimeout(Object actionObj, String methodName) {
        if (authChecker != null && authChecker.isTimeout(actionObj, methodName))
            return true;
        return false;
    }

    /**
     * 设置权限处理类，为true<br/>
     */
    public static boolean isNeedCheck() {
        if (authChecker != null)
            return true;
        return false;
    }

    /**
     * 验证当前请求是否允许执行<br/>
     * 必须设置security处理器，否则默认返回true
     */
    static boolean canDo(Method mh) {

        if (!isNeedCheck())
            return true;

        if (mh.isAnnotationPresent(AuthOperate.class)) {

            AuthOperate ao = mh.getAnnotation(AuthOperate.class);
            // For example, @AuthOperate({3, 7}) hands {3, 7} to the checker together with the
            // method.
            int[] operIds = ao.value();

            // 验证权限
            return authChecker.canDo(operIds, mh);

        } else {
            if (log.isDebugEnabled()) {
                log.debug("[AuthManager] ignore method : " + mh.getName());
            }
            return true;
        }
    }
}
