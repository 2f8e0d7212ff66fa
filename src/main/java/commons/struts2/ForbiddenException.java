/*
 * Unchecked exception an action method throws to deny a request; AuthInterceptor catches it and
 * returns "forbidden".
 */
package commons.struts2;

/**
 * 服务器方法拒绝异常<br/>
 * 
 * 
 * 方法验证不通过将抛出异常，客户端将返回Forbidden 提示
 * 
 * {@link AuthManager}
 */
public class ForbiddenException extends RuntimeException {

    private static final long serialVersionUID = -939530694674294873L;

    public ForbiddenException() {}

    public ForbiddenException(String message) {
        super(message);
    }
}
