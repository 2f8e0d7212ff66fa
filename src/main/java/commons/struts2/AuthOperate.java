package commons.struts2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 权限验证<br/>
 * 
 * 用于Action方法上，表示需要权限验证<br/>
 * ，验证处理在{@link AuthManager}上设置，如果未设置，方法将不会被验证<br/>
 * 
 * 
 * 验证 {@link AuthManager#canDo(Method)}
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthOperate {
	/**
	 * 操作ID数组
	 */
	int[] value();
}
