package prisato.core;

import prisato.ClassForName;
import prisato.ErrorMessages;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs an action's prescript or postscript through a scripting engine of the Java scripting API.
 * The engine is the one that the configuration's SCRIPTING_LANGUAGES maps the language to, given as
 * the class name of its javax.script.ScriptEngineFactory, or else the one registered for the
 * language's name. The flow chart executor loads this class by name and calls it by reflection.
 */
public class ScriptExecutor
{
    private final ScriptEngine engine;

    public ScriptExecutor(String language, String scriptingClass) throws Exception
    {
        // A named factory class wins over lookup by the language's name.
        if (scriptingClass != null && scriptingClass.length() > 0) {
            // The class needs a public no-argument constructor and must implement
            // ScriptEngineFactory, or this throws.
            engine = ((ScriptEngineFactory) ClassForName.forName(scriptingClass).newInstance()).getScriptEngine();
        }
        else {
            engine = new ScriptEngineManager().getEngineByName(language);
        }
        // An unknown language name makes getEngineByName return null.
        if (engine == null) {
            throw new IllegalArgumentException(ErrorMessages.makeUnknownScriptingLanguage(language));
        }
    }

    /**
     * Makes the object known to scripts under the given name.
     */
    public void makeObjectAvailableToScriptingEngine(String name, Object object, Class type)
    {
        // The object is bound in the engine's scope, so it stays visible to later execute calls.
        engine.put(name, object);
    }

    /**
     * Runs the script and returns its value.
     */
    public Object execute(String script) throws ScriptException
    {
        return engine.eval(script);
    }
}
