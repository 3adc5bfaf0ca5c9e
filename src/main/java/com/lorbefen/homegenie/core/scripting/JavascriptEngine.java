/*
 * Runs JavaScript through Rhino in interpreted mode, each call in a fresh Context and scope. Both
 * entry points build the same global: a ScriptProxy exposing ScriptingHost and the given context
 * values and arguments as read-only constants. They then create a ScriptingHost bound to $$ and hg
 * and give its program helper the context and scope. run evaluates the whole script, while
 * applyProgramConfig evaluates only its config object and registers its options. Errors are caught
 * so the Context is always exited, then rethrown unchecked.
 */
package com.lorbefen.homegenie.core.scripting;

import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenie.core.scripting.api.ModuleHelper;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class represents a Javascript based interpreter/compiler.
 */
public class JavascriptEngine
{

    /**
     * Builds a fresh scope, then evaluates the script's first "config = {...}" object. Each
     * entry of the resulting options object is registered as a program option. Returns the
     * evaluated value, or null when no config is found.
     */
    public Object applyProgramConfig(String script, Object[] args) {
        Object robj = null;

        Context rhinoCx = Context.enter();
        // Level -1 makes Rhino interpret the script instead of compiling it to bytecode.
        rhinoCx.setOptimizationLevel(-1);
        Exception error = null;
        try {
        	// Initialize standard objects
            ScriptProxy proxy = new ScriptProxy(args, null);
            final Scriptable scope = rhinoCx.initStandardObjects(proxy);
            // new ScriptingHost() works because ScriptProxy registered that class, and the
            // trailing $$ makes the host the value of the evaluation.
            ScriptingHost hg = (ScriptingHost)rhinoCx.evaluateString(scope, "var $$ = new ScriptingHost(); var hg = $$; $$;", "context_init", 0, null);
            // init must follow the host's creation so a "program" entry in the first argument can
            // select the program.
            proxy.init(hg);
            hg.getProgram().setContext(rhinoCx, scope);

            // try to find program config settings
            Matcher m = Pattern.compile("(?<![\\w.$])config\\s*=\\s*\\{").matcher(script);
            {
                // The lookbehind rejects a match preceded by a word character, dot or $, so
                // "myconfig = {" or "x.config = {" is not taken.
                if (m.find()) {
                    // config settings found! Only "config = {...}" is evaluated, up to the brace
                    // that closes the object, so the rest of the script does not run here.
                    int depth = 0, end = m.end() - 1;
                    // Scanning starts on the opening brace, so depth is 1 after the first step;
                    // for "config = {a:{b:1}}" it stops just after the last brace. If braces never
                    // balance, the scan stops at the end of the script.
                    do {
                        char c = script.charAt(end++);
                        if (c == '{') depth++;
                        else if (c == '}') depth--;
                    } while (depth > 0 && end < script.length());
                    String config_settings = script.substring(m.start(), end);
                    // Evaluating an assignment yields the assigned value, so robj is the config
                    // object itself.
                    robj = rhinoCx.evaluateString(scope, config_settings, "<config>", 1, null);
                    for (Object key : ((NativeObject)robj).keySet().toArray()) {
                    	if ("options".equals(key)) {
                    		NativeObject scriptOptions = ((NativeObject)((NativeObject)robj).get(key));
                    		for (Object optionKey : scriptOptions.keySet().toArray()) {
                        		String keyName = (String)optionKey;
                        		// Each option must be an array of a label string and a settings
                        		// object, e.g. delay: ["Delay", {...}]. Any other shape throws
                        		// ClassCastException, which is caught and rethrown.
                        		String optionLabel = (String)((NativeArray)scriptOptions.get(keyName)).get(0);
                        		NativeObject optionSettings = ((NativeObject)((NativeArray)scriptOptions.get(keyName)).get(1));
                        		hg.getProgram().option(
                        				keyName,
                                        optionLabel,
                                        optionSettings
                        		);
                    		}
                    	}
                    }
                }

            }
        } catch (Exception e) {
        	error = e;
            e.printStackTrace();
        }
        finally {
            Context.exit(); // Close the Javascript context and release any resources
        }
        if (error != null) {
            // Rethrown only after Context.exit so the context is released first.
            sneakyThrow(error);
        }
        
        return robj;
    }

    public Object run(String script, Object[] args, HashMap<String, Object> context)
    {
        Object robj = null;
        Context rhinoCx = Context.enter();
        rhinoCx.setOptimizationLevel(-1);

        Exception error = null;
        try
        {

            // Initialize standard objects
            ScriptProxy proxy = new ScriptProxy(args, context);
            final Scriptable scope = rhinoCx.initStandardObjects(proxy);
            ScriptingHost hg = (ScriptingHost)rhinoCx.evaluateString(scope, "var $$ = new ScriptingHost(); var hg = $$; $$;", "context_init", 0, null);
            proxy.init(hg);
            hg.getProgram().setContext(rhinoCx, scope);

            // Evaluate script string
            robj = rhinoCx.evaluateString(scope, script, "<script>", 1, null);
        }
        catch (Exception e)
        {
        	error = e;
        }
        finally
        {
            Context.exit(); // Close the Javascript context and release any resources
        }
        if (error != null) {
            sneakyThrow(error);
        }

        return robj;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unchanged without a
        // throws clause.
        throw (T) thrown;
    }



	/**
	 * Used as the global object of each scope, so properties defined here become global names in
	 * the script.
	 */
	public class ScriptProxy extends ScriptableObject {

	    private static final long serialVersionUID = -636695493890903856L;

	    private ScriptingHost hg;
	    private HashMap<String, Object> ctx;

	    public ScriptProxy(Object[] args, HashMap<String, Object> context)
	    {
            // We define the class so that the global object have access to ScriptingHost class members
            try {
                ScriptableObject.defineClass(this, ScriptingHost.class);
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            }

            // Script's context
            if (context != null) for (Map.Entry<String, Object> entry : context.entrySet()) {
                // Each context entry becomes a permanent read-only global of the same name.
                defineProperty(entry.getKey(), entry.getValue(), ScriptableObject.UNINITIALIZED_CONST|ScriptableObject.PERMANENT|ScriptableObject.READONLY);
            }
	        if (args != null && args.length > 0)
	        {
	            // args[0] must be a HashMap, args[1] a ModuleHelper and args[2] a ModuleParameter,
	            // and each later argument is read only when the earlier ones exist.
	            ctx = (HashMap<String, Object>)args[0];
	            defineProperty("context", ctx, ScriptableObject.UNINITIALIZED_CONST|ScriptableObject.PERMANENT|ScriptableObject.READONLY);
	            defineProperty("$$.context", ctx, ScriptableObject.UNINITIALIZED_CONST|ScriptableObject.PERMANENT|ScriptableObject.READONLY);
	            if (args.length > 1)
	            {
	                ModuleHelper moduleHelper = (ModuleHelper)args[1];
	                defineProperty("module", moduleHelper, ScriptableObject.UNINITIALIZED_CONST|ScriptableObject.PERMANENT|ScriptableObject.READONLY);
	                if (args.length > 2)
	                {
	                    ModuleParameter moduleParam = (ModuleParameter)args[2];
	                    defineProperty("parameter", moduleParam, ScriptableObject.UNINITIALIZED_CONST|ScriptableObject.PERMANENT|ScriptableObject.READONLY);
	                }
	            }
	        }
	    }

	    @Override
	    public String getClassName() {
	        return "global";
	    }

	    public void init(ScriptingHost hg) {

	        this.hg = hg;

	        // Only a non-null "program" entry in args[0] switches the host's program. Otherwise
	        // the helper made in the ScriptingHost constructor, with no program, stays in place.
	        if (this.hg != null && this.ctx != null && this.ctx.get("program") != null) {
	            hg.setProgram((String)this.ctx.get("program"));
	        }

	    }

	}

    /**
     * Copies an object's own ids into a map, using string ids as keys and integer ids as their
     * decimal text, e.g. index 0 becomes "0". Values that are not Serializable are dropped, and
     * any other kind of id throws IllegalArgumentException.
     */
    public static Map<String, Serializable> objectToMap(final NativeObject o) {
        final Map<String, Serializable> map = new HashMap<String, Serializable>();
        final Object[] ids = o.getIds();
        for (Object id : ids) {
            String key = null;
            Object value = null;
            if (id instanceof String) {
                key = (String) id;
                value = o.get(key, o);
            } else if (id instanceof Integer) {
                key = id.toString();
                value = o.get(((Integer)id).intValue(), o);
            } else {
                throw new IllegalArgumentException();
            }
            if (value instanceof Serializable) {
                map.put(key, (Serializable)value);
            }
        }
        return map;
    }

}
