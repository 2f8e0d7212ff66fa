/*
 * Servlet filter that holds a Pager for the request passing through it, built from the request
 * parameters currentPage and recordPerPage (a missing or bad value keeps the Pager's default).
 * DBService.createPageQuery reads it through getPager(), which gives null outside a filtered
 * request.
 */
package commons.tags;

import commons.db.Pager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PagerFilter implements Filter {

	public static final String PARAM_CURRENT_PAGE = "currentPage";
	public static final String PARAM_RECORD_PER_PAGE = "recordPerPage";

	private static final ThreadLocal<Pager> PAGER = new ThreadLocal<Pager>();

	public static Pager getPager() {
		return PAGER.get();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		Pager pager = new Pager();
		pager.setCurrentPage(intParam(request, PARAM_CURRENT_PAGE, pager.getCurrentPage()));
		pager.setRecordPerPage(intParam(request, PARAM_RECORD_PER_PAGE, pager.getRecordPerPage()));
		PAGER.set(pager);
		try {
			chain.doFilter(request, response);
		} finally {
			PAGER.remove();
		}
	}

	private static int intParam(ServletRequest request, String name, int defaultValue) {
		try {
			int value = Integer.parseInt(request.getParameter(name).trim());
			return value > 0 ? value : defaultValue;
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}
}
