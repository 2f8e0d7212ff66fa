/*
 * Checks IdNameTool on a small enum-like class and a list holding RED, BLUE and a second entry
 * with BLUE's id 2.
 */
package commons.enums;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IdNameToolTest {

	public static class Colors {
		public static final IdName RED = new IdName(1, "red");
		public static final IdName BLUE = new IdName(2, "blue");
		/**
		 * Of the five fields only RED and BLUE are public static IdName fields, and the scan must
		 * return just those two, in declaration order.
		 */
		private static final IdName HIDDEN = new IdName(3, "hidden");
		public static final String NOT_ID_NAME = "x";
		public final IdName instance = new IdName(4, "instance");
	}

	private final List<IdName> all = Arrays.asList(Colors.RED, Colors.BLUE, new IdName(2, "second blue"));

	@Test
	public void scansOnlyReachableStaticIdNameFields() {
		assertEquals(Arrays.asList(Colors.RED, Colors.BLUE), IdNameTool.scanIdNameFields(Colors.class));
	}

	@Test
	public void findsTheFirstMatchOrNull() {
		// Two entries share id 2 and the first, BLUE, wins; an unknown id and a null id both give
		// null.
		assertSame(Colors.BLUE, IdNameTool.findIdName(all, 2));
		assertNull(IdNameTool.findIdName(all, 9));
		assertNull(IdNameTool.findIdName(all, null));
	}

	@Test
	public void findsListsInTheOrderOfIds() {
		// Results follow the order of the ids and id 9, with no match, is dropped; an empty id
		// list gives null, while a null source list gives an empty list.
		assertEquals(Arrays.asList(Colors.BLUE, Colors.RED), IdNameTool.findIdNameList(all, Arrays.asList(2, 9, 1)));
		assertNull(IdNameTool.findIdNameList(all, Collections.<Integer>emptyList()));
		assertEquals(0, IdNameTool.findIdNameList(null, Arrays.asList(1)).size());
	}
}
