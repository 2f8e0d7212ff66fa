package commons.struts2;

import java.lang.reflect.Method;

/**
 * 权限接口<br/>
 * 服务端权限验证接口，在Action方法上使用注解 {@link AuthOperate}<br/>
 * 将导致使用{@link AuthManager#canDo(Method)}验证<br/>
 */

public interface AuthChecker {

    /**
     * 返回方法的验证结果
     */
    public boolean canDo(int[] operIds, Method mh);

    /**
     * 超时检测
     */
    public boolean isTimeout(Object actionObj, String methodName);
}
