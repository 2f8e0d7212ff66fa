/*
 * Evaluates JavaScript source in a fresh engine that has first run a script read from the
 * classpath resource commons/js/common.js, optionally binding Java values as script globals. The
 * static initializer reads that script once into MATH_JS_STR. Each eval call builds a new engine
 * through createScriptEngine, runs the preload, binds the VarValue values and then evaluates the
 * caller's string. Because every call gets its own engine, bindings and definitions from one call
 * are not seen by the next.
 */
package commons.js;

import java.io.InputStream;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSMathFunction {

    private static Logger log = LoggerFactory.getLogger(JSMathFunction.class);
    
    /**
     * Set once by the static block below; if reading fails, the RuntimeException aborts class
     * initialization and the class cannot be used.
     */
    private static String MATH_JS_STR = null;

    static {
        try {
            InputStream is = JSMathFunction.class.getClassLoader()
                    .getResourceAsStream("commons/js/common.js");
            // The resource bytes are decoded as GBK, so the script file must be stored in that
            // encoding.
            MATH_JS_STR = IOUtils.toString(is, "GBK");
            is.close();
            log.debug("Load math functon string successfulq! \n\n" + MATH_JS_STR);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Object eval(String scriptStr) throws ScriptException, NoSuchMethodException {
        return eval(null, scriptStr);
    }

    public static Object eval(Map<String, VarValue> initVars, String scriptStr)
            throws ScriptException, NoSuchMethodException {
        ScriptEngine engine = createScriptEngine();
        if (initVars != null) {
            for (String key : initVars.keySet()) {
                // Only the wrapped value is bound under the map key; descr, script and the inner
                // flag are not read here.
                engine.put(key, initVars.get(key).getValue());
            }
        }
        return engine.eval(scriptStr);
    }

    /**
     * Pairs a value to bind with a description, an optional script text and an inner flag; eval
     * reads only the value.
     */
    public static class VarValue {
        private final Object value;
        private final String descr;
        private final String script;
        private boolean isInner = false;

        @Override
        public String toString() {
            return "[" + isInner + ", " + value + ", " + descr + ", " + script + "]";
        }

        public VarValue(Object value, String descr) {
            this.value = value;
            this.descr = descr;
            this.script = null;
        }

        public VarValue(Object value, String descr, String script) {
            this.value = value;
            this.descr = descr;
            this.script = script;
        }

        public Object getValue() {
            return value;
        }

        public String getDescr() {
            return descr;
        }

        public String getScript() {
            return script;
        }

        public boolean isInner() {
            return isInner;
        }

        public void setInner(boolean isInner) {
            this.isInner = isInner;
        }
    }

    private static ScriptEngine createScriptEngine() throws ScriptException {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("javascript");
        // The preload runs before the caller's script, so anything it defines is already visible
        // to that script.
        engine.eval(MATH_JS_STR);
        return engine;
    }
    
    /**
     * Prints the same subtraction done once through a preload-provided method and once with the
     * plain operator, for comparison.
     */
    public static void main(String[] args) throws Exception {
        Object r1 = JSMathFunction.eval("(1.0).sub(0.9);");
        Object r2 = JSMathFunction.eval("1.0-0.9;");
        System.out.println(r1);
        System.out.println(r2);
    }
}
