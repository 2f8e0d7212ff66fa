/*
 * Checks that JSMathFunction's main prints an exact decimal result first, that eval resolves named
 * variables and plain arithmetic, and that a malformed script raises ScriptException.
 */
package commons.js;

import static org.junit.Assert.*;

import commons.TestMain;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.junit.Test;

public class JSMathFunctionTest {

	@Test
	public void mainPrintsTheExactDifferenceFirst() throws Exception {
		String[] lines = TestMain.run(JSMathFunction::main);
		// The first printed line must read exactly 0.1 and the second must not, so the order of
		// main's output is part of what is checked.
		assertEquals("0.1", lines[0]);
		assertNotEquals("0.1", lines[1]);
	}

	@Test
	public void evalUsesTheGivenVariables() throws Exception {
		Map<String, JSMathFunction.VarValue> vars = new HashMap<String, JSMathFunction.VarValue>();
		vars.put("price", new JSMathFunction.VarValue(2.3, "price"));
		vars.put("discount", new JSMathFunction.VarValue(0.1, "discount"));
		// The delta is 0, so sub must return exactly 2.2, which plain double subtraction 2.3 - 0.1
		// does not give (it yields 2.1999999999999997).
		assertEquals(2.2, ((Number) JSMathFunction.eval(vars, "price.sub(discount)")).doubleValue(), 0);
		assertEquals(6, ((Number) JSMathFunction.eval("2*3")).intValue());
		assertEquals(1.0E-7, ((Number) JSMathFunction.eval("(0.0000001).sub(0)")).doubleValue(), 0);
	}

	@Test(expected = ScriptException.class)
	public void aBadScriptThrows() throws Exception {
		JSMathFunction.eval("1 +* 2");
	}
}
