/*
 * Supplies an action's sort rule, falling back to a caller-given default when none was set.
 */
package commons.struts2;

/**
 * 获取Action排序规则{@link BaseAction}
 */
public interface OrderByBean {
    String getOrderBy(String defaultValue);
}
