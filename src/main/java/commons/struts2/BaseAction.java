/*
 * Base class for Struts2 actions, carrying a service object, a Message result, the requested
 * operation name, a plaintext response and a sort rule. operate() dispatches to the public
 * no-argument String method named by oper, after the AuthManager permission check.
 * messageJsonResult renders the current Message as a small JSON object into plaintext and selects
 * the "plaintext" result. getParams and getParam read request parameters, trimmed and with blank
 * values dropped.
 */
package commons.struts2;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.xwork.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action基础类
 */
public class BaseAction extends ActionSupport implements OrderByBean {

    private static final long serialVersionUID = 1L;

    // 公用参数
    public static final String OPER_ADD = "add";
    public static final String OPER_EDIT = "edit";

    // 返回值
    public static final String RESULT_FORBIDDEN = "forbidden";
    public static final String RESULT_LOGIN_TIMEOUT = "timeout";
    public static final String RESULT_PLAINTEXT = "plaintext";
    public static final String RESULT_MESSAGE = "message";
    public static final String RESULT_MESSAGE_BODY = "message_body";

    // Log
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    // 服务类
    protected Object service = null;

    // 操作结果
    protected Message message = null;

    // 客户端操作
    protected String oper = null;

    /** 返回Text */
    protected String plaintext;
    
    /** 排序规则 */
    protected String orderBy = null;

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String messageJsonResult() {
        // 消息按JSON字符串转义：引号、反斜杠和控制字符
        StringBuilder text = new StringBuilder();
        // String.valueOf turns a null message text into the four characters null.
        for (char c : String.valueOf(this.message.getMessage()).toCharArray()) {
            if (c == '"' || c == '\\') text.append('\\').append(c);
            else if (c < ' ') text.append(String.format("\\u%04x", (int) c));
            else text.append(c);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{\"success\":").append(this.message.isSuccess()).append(",\"message\":\"")
                .append(text).append("\"}");
        this.plaintext = sb.toString();
        return RESULT_PLAINTEXT;
    }

    /**
     * 根据操作属性调用方法<br/>
     * 方法类型必需是String<br/>
     * 可以标注{@link AuthOperate}拦截权限<br/>
     * {@link AuthManager#canDo(Method)}
     */
    public String operate() throws Exception {
        Method mh = null;
        // operate自身不能作为操作，否则无限递归
        if ("operate".equals(this.oper)) {
            return RESULT_FORBIDDEN;
        }
        try {
            // The lookup covers public no-argument methods, inherited ones included; a null oper
            // or an unknown name throws inside this try and yields forbidden.
            mh = this.getClass().getMethod(this.oper);
            // The return type must be exactly String, because the result is cast to String and
            // used as the Struts result name.
            if (!mh.getReturnType().equals(String.class)) {
                log.warn("Method '" + this.oper + "' result type is not String.");
                return RESULT_FORBIDDEN;
            }
        } catch (Exception ex) {
            log.debug("operate find method '" + this.oper + "' occurred exception.", ex);
            return RESULT_FORBIDDEN;
        }

        if (AuthManager.isNeedCheck() && !AuthManager.canDo(mh)) {
            if (log.isDebugEnabled()) {
                log.debug("[BaseAction] Can no invoke method : " + mh.getName());
            }
            return RESULT_FORBIDDEN;
        }

        // invoke; what the method throws comes out as itself
        try {
            return (String) mh.invoke(this);
        } catch (InvocationTargetException ex) {
            // An Error is rethrown separately because casting it to Exception would fail.
            if (ex.getCause() instanceof Error) throw (Error) ex.getCause();
            // An unwrapped ForbiddenException thrown by the action method propagates to
            // AuthInterceptor, which maps it to the forbidden result.
            throw (Exception) ex.getCause();
        }
    }

    // service

    public <T> void setService(T obj) {
        this.service = obj;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService() {
        return (T) this.service;
    }

    // message

    public void setMessage(Message msg) {
        this.message = msg;
    }

    public void setMessage(String msg, boolean isSuccess) {
        this.message = new Message(msg, isSuccess);
    }

    public Message getMessage() {
        return this.message;
    }

    // params

    /**
     * 返回字符串类型的页面参数的值。
     * 
     * 
     * 效果类似于 request.getParameter("id");
     */
    public List<String> getParams(String key) {
        // Parameter values arrive as String arrays; for example id values " 5 ", "" and "7" give
        // the list 5, 7.
        Map mp = ActionContext.getContext().getParameters();
        String[] ss = (String[]) mp.get(key);
        List<String> res = new ArrayList<String>();
        if (ss != null) {

            for (int i = 0; i < ss.length; i++) {
                String s = ss[i].trim();
                if (!"".equals(s)) {
                    res.add(s);
                }
            }
        }
        // Returns null rather than an empty list when no non-blank value remains, so callers must
        // check for null.
        return res.size() > 0 ? res : null;
    }

    /**
     * 如果获取单个参数值，直接通过这个方法获取。 如果是一组参数请使用
     * 
     * public List<String> getParams(String key) <br/>
     * 
     * 来获取。多消息的前台页面一个参数将拥有多个值。
     */
    public String getParam(String key) {
        List<String> ss = this.getParams(key);
        // Gives the first non-blank trimmed value, or null when there is none.
        return ss != null ? ss.get(0) : null;
    }

    public String getPlaintext() {
        return plaintext;
    }
    
    public String getOrderBy() {
        return orderBy;
    }

    @Override
    public String getOrderBy(String defaultValue) {
        // A blank sort rule is replaced by the default and stored, so a later getOrderBy() returns
        // that default too.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = defaultValue;
        }
        return this.orderBy;
    }
    
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
    
}
