/*
 * Gates each Struts2 action call. It first asks AuthManager whether the session has timed out and,
 * if so, returns the "timeout" result. Otherwise it finds the action's public no-argument method
 * named by the proxy and invokes the action only if AuthManager.canDo allows it. A denial, or a
 * ForbiddenException thrown during invocation, becomes the "forbidden" result.
 */
package commons.struts2;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端权限验证<br/>
 * 对请求方法进行检测, 通过{@link AuthManager#canDo(Method)}<br/>
 * 拦截注解{@link AuthOperate}
 */
public class AuthInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = 327512814180641304L;
	
	protected static Logger log = LoggerFactory.getLogger(AuthInterceptor.class);
	
	@Override
	public String intercept(ActionInvocation invo) throws Exception {
		/*
		 * -> Timeout
		 */
		String mhName = invo.getProxy().getMethod();
		if (AuthManager.isTimeout(invo.getAction(), mhName)) {
			return BaseAction.RESULT_LOGIN_TIMEOUT;// timeout
		}
		
		// get method
		Method mh = invo.getAction().getClass().getMethod(mhName);

		/*
		 * -> forbidden
		 */
		if (AuthManager.canDo(mh)) {

			/*
			 * execute result
			 */
			try {
				return invo.invoke();
			} catch (ForbiddenException fe) {// 抛出无权限拦截异常
				if (log.isDebugEnabled()) {
					log.debug("[AuthInterceptor] forbidden exception : " + fe.getMessage());
				}
				return BaseAction.RESULT_FORBIDDEN;
			}

		} else {
			if (log.isDebugEnabled()) {
				log.debug("[AuthInterceptor] Can no invoke method : " + mh.getName());
			}
			return BaseAction.RESULT_FORBIDDEN;
		}
	}
}
