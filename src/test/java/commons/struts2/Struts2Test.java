package commons.struts2;

import static org.junit.Assert.*;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.mock.MockActionInvocation;
import com.opensymphony.xwork2.mock.MockActionProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class Struts2Test {

	public static class TestAction extends BaseAction {
		public String list() { return "list"; }
		@AuthOperate(1)
		public String edit() { return "edit"; }
		@AuthOperate(2)
		public String remove() { return "remove"; }
		public String fail() { throw new ForbiddenException("no"); }
		public int count() { return 1; }
	}

	/** Allows operation 1 only; reports a timeout for the method named "expired". */
	static class Checker implements AuthChecker {
		public boolean canDo(int[] operIds, Method mh) { return operIds[0] == 1; }
		public boolean isTimeout(Object actionObj, String methodName) { return "expired".equals(methodName); }
	}

	/** Struts' invocation, calling the proxy's method on the action as the framework does. */
	static class Invocation extends MockActionInvocation {
		Invocation(String method) {
			MockActionProxy proxy = new MockActionProxy();
			proxy.setMethod(method);
			setProxy(proxy);
			setAction(new TestAction());
		}

		public String invoke() throws Exception {
			try {
				return (String) getAction().getClass().getMethod(getProxy().getMethod()).invoke(getAction());
			} catch (InvocationTargetException ex) {
				throw (Exception) ex.getCause();
			}
		}
	}

	@After
	public void noChecker() {
		AuthManager.registAuthChecker(null);
	}

	private String intercept(String method) throws Exception {
		return new AuthInterceptor().intercept(new Invocation(method));
	}

	@Test
	public void interceptorChecksTimeoutAndOperations() throws Exception {
		assertEquals("remove", intercept("remove"));
		AuthManager.registAuthChecker(new Checker());
		assertEquals("timeout", intercept("expired"));
		assertEquals("list", intercept("list"));
		assertEquals("edit", intercept("edit"));
		assertEquals("forbidden", intercept("remove"));
		assertEquals("forbidden", intercept("fail"));
		Invocation operate = new Invocation("operate");
		((TestAction) operate.getAction()).setOper("fail");
		assertEquals("forbidden", new AuthInterceptor().intercept(operate));
	}

	@Test
	public void operateDispatchesByOper() throws Exception {
		AuthManager.registAuthChecker(new Checker());
		TestAction action = new TestAction();
		for (String[] c : new String[][] { { "edit", "edit" }, { "remove", "forbidden" }, { "missing", "forbidden" },
				{ "count", "forbidden" } }) {
			action.setOper(c[0]);
			assertEquals(c[0], c[1], action.operate());
		}
	}

	@Test
	public void messageParamsAndOrderBy() {
		TestAction action = new TestAction();
		action.setMessage("saved", true);
		assertEquals("plaintext", action.messageJsonResult());
		assertEquals("{\"success\":true,\"message\":\"saved\"}", action.getPlaintext());
		action.setMessage("name \"a\\b\"\nis taken", false);
		action.messageJsonResult();
		assertEquals("{\"success\":false,\"message\":\"name \\\"a\\\\b\\\"\\u000ais taken\"}", action.getPlaintext());

		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("ids", new String[] { " 1 ", "", "2" });
		req.addParameter("blank", " ");
		ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
		ActionContext.getContext().setParameters(new HashMap<String, Object>(req.getParameterMap()));
		assertEquals(Arrays.asList("1", "2"), action.getParams("ids"));
		assertEquals("1", action.getParam("ids"));
		assertNull(action.getParam("blank"));
		assertNull(action.getParams("missing"));

		assertEquals("id desc", action.getOrderBy("id desc"));
		action.setOrderBy("name");
		assertEquals("name", action.getOrderBy("id desc"));
	}

	@Test
	public void converterReadsEachFormatAndWritesTheFirst() throws Exception {
		DateTimeConverter conv = new DateTimeConverter();
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (String[] c : new String[][] { { "2024-03-05 14:30:15", "2024-03-05 14:30:15" },
				{ " 2024-03-05 ", "2024-03-05 00:00:00" }, { "2024-03", "2024-03-01 00:00:00" },
				{ "14:30", "1970-01-01 14:30:00" } }) {
			assertEquals(c[0], full.parse(c[1]), conv.convertFromString(null, new String[] { c[0] }, Date.class));
		}
		assertNull(conv.convertFromString(null, new String[] { " " }, Date.class));
		assertNull(conv.convertFromString(null, new String[] { "abcd" }, Date.class));
		assertNull(conv.convertFromString(null, new String[] { "2024/03/05 14" }, Date.class));
		assertEquals("2024-03-05 14:30:15", conv.convertToString(null, full.parse("2024-03-05 14:30:15")));
		assertNull(conv.convertToString(null, "not a date"));
	}
}
