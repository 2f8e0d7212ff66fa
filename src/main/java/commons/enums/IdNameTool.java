/*
 * Finds IdName entries by integer id and gathers the IdName values held in a class's static
 * fields; findIdNameList calls findIdName once per requested id.
 */
package commons.enums;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class IdNameTool {

	/**
	 * 根据id查找id-name对，id为空、找不到，返回null
	 * @param ins
	 * @param id
	 * @return
	 */
    public static IdName findIdName(List<? extends IdName> ins, Integer id) {
    	// Linear scan: with duplicate ids the first match in list order wins, and an entry whose
    	// getId() is null never matches.
    	if (id == null || ins == null) {
    		return null;
    	}
    	for (IdName in : ins) {
    		if (id.equals(in.getId())) {
    			return in;
    		}
    	}
    	return null;
    }
    /**
     * 根据ID列表查找，ID列表为空返回null
     * @param ins
     * @param ids
     * @return
     */
	public static List<? extends IdName> findIdNameList(List<? extends IdName> ins, Collection<Integer> ids) {
		if (ids == null || ids.size() < 1) {
			return null;
		}
		List<IdName> res = new ArrayList<IdName>();
		// Keeps the order of ids and skips unmatched ones, so a null ins gives an empty list
		// rather than null.
		for (Integer id : ids) {
			IdName in = findIdName(ins, id);
			if (in != null) {
				res.add(in);
			}
		}
		
		return res;
    }
	
	/**
	 * 扫描所有IdName静态字段
	 * @param containerClass
	 * @return
	 */
	public static List<? extends IdName> scanIdNameFields(Class<?> containerClass) {
		try {
			ArrayList<IdName> res = new ArrayList<IdName>();
			Field[] fds = containerClass.getDeclaredFields();// 得到所有定义字段
			for (Field f : fds ) {
				try {
					// Instance fields (null target) and fields this class may not access throw
					// here and are skipped.
					Object obj = f.get(null);
					if (obj != null && IdName.class.isInstance(obj)) {
						res.add((IdName)obj);
					}
				} catch (Exception e) {
					// 取不到值的字段忽略
				}
			}
			return res;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
