/*
 * Carries the text and success flag reported to the client, plus an optional cause and a mutable
 * error list. Text, flag and cause are fixed at construction. Passing a non-null exception logs
 * the text and exception at error level right away. BaseAction.messageJsonResult renders only the
 * text and the flag.
 */
package commons.struts2;

import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 返回客户端的消息<br/>
 * 
 * 返回客户端的消息，在前台根据消息显示对应的错误图片<br/>
 * 
 * 将追加到 BaseAction 的 message字段中
 */
public class Message {

    private final Logger log = LoggerFactory.getLogger(Message.class);

    /** 消息详情 */
    private final String message;

    /** 执行成功 */
    private final boolean isSuccess;

    /** 产生的异常 */
    private final Throwable exception;
    
    /** 错误消息列表 */
    private LinkedHashSet<String> errorList;

    public Message(String message, boolean isSuccess) {
    	this(message, isSuccess, null);
    }
    
    public Message(String message, boolean isSuccess, Throwable exception) {
        this.message = message;
        this.isSuccess = isSuccess;
        this.exception = exception;
        if (this.exception != null)
        	log.error(message, exception);
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public Throwable getException() {
        return exception;
    }
    
	public LinkedHashSet<String> getErrorList() {
		return errorList;
	}

	/**
	 * Stores the given set by reference; the list stays null until set.
	 */
	public void setErrorList(LinkedHashSet<String> errorList) {
		this.errorList = errorList;
	}
}
