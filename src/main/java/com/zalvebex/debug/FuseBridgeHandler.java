/*
 * Runs FuseSDK's static methods on request by name, for a caller that sends commands as plain
 * strings. genericCallParam takes a comma-separated argument string, and genericCallData takes a
 * JSON list of typed arguments that constructObject builds recursively; both hand the resolved
 * Method to execute. execute posts the reflective call to the main looper and blocks until the
 * result, stored in returnValues under a random key, comes back. Names starting with '?' skip
 * reflection and go to processInternalCommand, which reads device, SDK, callback-log and
 * log-buffer state. Returned replies start with a status prefix from responseCodes, and successful
 * values are turned into JSON by stringify.
 */
package com.zalvebex.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.WindowManager;

import com.zalvebex.BridgeHandler;
import com.zalvebex.FuseSDK;
import com.zalvebex.fuseapi.FuseAPI;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.Gender;
import com.zalvebex.util.StringUtil;
import com.zalvebex.util.VerifiedPurchase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is per instance: returnValues is shared between calling threads and the main thread, and
 * loggedCallbacks holds the callback log read by the '?' commands.
 */
public class FuseBridgeHandler implements BridgeHandler
{
	/**
	 * Appended as-is to the output of the "?" command, after the reflected FuseSDK method list;
	 * each line is a command name followed by a short description.
	 */
	private static final String internalCommands = 
			"? //List all commands\n" +
			"?Ambiguous:RegisterCustomEventInt //Calls the registerCustomEvent(int, int) function\n" +
			"?Ambiguous:RegisterCustomEventString //Calls the registerCustomEvent(int, String) function\n" +
			"?GetOrientation //Returns the current device orientation\n" +
			"?GetWaterfall //Returns the state of the specified waterfall\n" +
			"?HasSessionStarted //Returns whether the session has started successfully\n" +
			"?StealCallbacks //Overwrites the callbacks with an internal class\n" +
			"?ClearCallbacks //Clear the callback buffer\n" +
			"?GetCallbacks //Return the callback log\n" +
			"?ClearLogs //Clear the log buffer\n" +
			"?GetLogs //Return the log buffer\n"; 
	
	//Map useful for converting primitive classes into greater Object
	private static final Map<Class, Class<?>> classForPrimitive = new HashMap<Class, Class<?>>()
	{{
		// Finds the boxed type whose String constructor parses a text argument for a primitive
		// parameter, e.g. int gives Integer, so "42" becomes new Integer("42"), which
		// Method.invoke unboxes; Character and Void have no String constructor, so char parameters
		// fail to convert.
		put(int.class, Integer.class);
		put(long.class, Long.class);
		put(double.class, Double.class);
		put(float.class, Float.class);
		put(boolean.class, Boolean.class);
		put(char.class, Character.class);
		put(byte.class, Byte.class);
		put(void.class, Void.class);
		put(short.class, Short.class);
	}};
	
	//Map useful for getting a Class from a String.
	private static final Map<String, Class<?>> classFromString = new HashMap<String, Class<?>>()
	{{
		//Primitives
		put("int", int.class);
		// Consulted before Class.forName in constructObject, so these short names work as "type"
		// values; any other type must be a fully qualified class name, and lowercase "string" and
		// "bool" are aliases.
		put("long", long.class);
		put("double", double.class);
		put("float", float.class);
		put("boolean", boolean.class);
		put("bool", boolean.class);
		put("char", char.class);
		put("byte", byte.class);
		put("void", void.class);
		put("short", short.class);
		put("string", String.class);
		//Object
		put("Integer", Integer.class);
		put("Long", Long.class);
		put("Double", Double.class);
		put("Float", Float.class);
		put("Boolean", Boolean.class);
		put("Character", Character.class);
		put("Byte", Byte.class);
		put("Void", Void.class);
		put("Short", Short.class);
		//Base
		put("String", String.class);
		// The container entries let constructObject's genericTypes branches build a HashMap or
		// ArrayList through their public no-argument constructors and then fill it through a named
		// insert function.
		put("HashMap", HashMap.class);
		put("ArrayList", ArrayList.class);
		
		//Fuse
		put("VerifiedPurchase", VerifiedPurchase.class);
		put("Gender", Gender.class);
		put("Gendar", Gender.class); //Misspelled alias of Gender
	}};
	
	//A SparseArray is essentially a HashMap/Map, however is memory optimized for 
	//mapping int to Object, use this instead of a HashMap
	private static final SparseArray<String> responseCodes = new SparseArray<String>()
	{{
		// Each value is a reply prefix; the detail text is appended directly after the colon with
		// no space, e.g. an unknown command "foo" gives "592 Method not found:foo".
		put(200, "200 OK:"); //OK Normal response
		put(504, "504 Gateway Timeout:"); //Interrupted while waiting for the main thread
		put(591, "591 No response:"); //No response received from the main thread
		put(592, "592 Method not found:"); //Can't find method
		put(593, "593 Reflection error:"); //Reflection lookup or call failed
		put(594, "594 Bad arguments:"); //Illegal Argument
		put(595, "595 Function error:"); //Target function has error
		put(596, "596 Parameter init error:"); //Parameter creation failed
		put(597, "597 Parameter construct error:"); //Couldn't construct parameter
		put(598, "598 Parameter cast error:"); //Failed cast
		put(599, "599 JSON Parse Error:"); //Parsing error
	}};
	
	//Overwrites the built-in callbacks with an internal copy
	private FuseBridgeSDKListener callbackListener;
	//Locks outstanding return back log
	private final Semaphore arrayLock = new Semaphore(1);
	//Outstanding commands awaiting return
	private SparseArray<String> returnValues = new SparseArray<String>();
	//Random ID Generator
	private SecureRandom rand = new SecureRandom();
	//Callback log
	private List<String> loggedCallbacks = new LinkedList<String>();

	/**
	 * Intentionally empty; the environment string is ignored by this handler.
	 */
	@Override
	public void setEnv(String env)
	{
	}
	
	//Processes a function call without parameter listing, seperating the parameters by commas ','
	@Override
	public String genericCallParam(String commandName, String parameterString)
	{
		// Trimmed before the '?' check; an empty name makes charAt(0) throw
		// StringIndexOutOfBoundsException instead of returning a status string.
		commandName = commandName.trim();
		//Handle internal/special commands
		if (commandName.charAt(0) == '?') { return processInternalCommand(commandName, parameterString.split(",")); }

		//Handle regular commands	
		Method[] myMethods = FuseSDK.class.getDeclaredMethods();
		// Name matching ignores case, and the first declared method whose name matches and whose
		// arity fits is run; getDeclaredMethods has no defined order, so with overloads a
		// zero-argument variant may be chosen even when arguments were supplied.
		for (final Method method : myMethods) 
		{
			if (method.getName().equalsIgnoreCase(commandName))  //Query method by name
			{
				//Sanity check parameters and function
				final Class[] paramTypes = method.getParameterTypes();
				// Split values are not trimmed and trailing empty fields are dropped: "1, 2"
				// yields " 2", which Integer(String) rejects, and "a," yields one value, not two.
				final String[] paramValues = parameterString.trim().split(",");
				
				//Construct arguments
				final Object[] args;
				if (paramTypes.length > 0 && paramTypes.length == paramValues.length)
				{
					args = new Object[paramTypes.length];
					for (int i = 0; i < paramTypes.length; ++i)
					{
						try 
						{
							if (paramTypes[i].isPrimitive())
							{
								Class toCast = classForPrimitive.get(paramTypes[i]);
								// A failure inside the boxed constructor, such as
								// NumberFormatException for "abc", arrives wrapped in
								// InvocationTargetException and so is reported as 597, not 598.
								args[i] = toCast == null ? null : toCast.getConstructor(String.class).newInstance(paramValues[i]);
							}
							else if (paramTypes[i].isAssignableFrom(String.class))
							{
								// Parameters typed String or a supertype of it, such as Object,
								// receive the raw split text.
								args[i] = paramValues[i];
							}
							else
							{
								// Any other parameter type cannot be built from text here, so null
								// is passed and the method is still called.
								args[i] = null;
							}
						}
						catch (IllegalArgumentException e)
						{ e.printStackTrace(); return responseCodes.get(598) + e.getMessage(); } 
						catch (InvocationTargetException e)
						{ e.printStackTrace(); return responseCodes.get(597) + e.getMessage();  } 
						catch (ExceptionInInitializerError e)
						{ e.printStackTrace(); return responseCodes.get(597) + e.getMessage();  } 
						catch (Exception e) 
						{ e.printStackTrace(); return responseCodes.get(596) + e.getMessage();  }
					}
					
					// Reached only when every parameter converted; the method is then run on the
					// main thread via execute.
					return execute(method, args);
				}
				else if (paramTypes.length == 0) { return execute(method); }
			}
		}
		
		// Reached when no method has the name, or when every method with that name had a non-zero
		// arity different from the number of split values.
		return responseCodes.get(592) + commandName;
	}
	
	//Processes a function call that uses a JSON list of tuples identifying parameter type and value
	@Override
	public String genericCallData(String methodParameters)
	{
		//Grab parameters
		JSONObject object;
		
		// Expected shape: {"commandID":n or "commandName":s, "parameters":[{"type":t,"value":v},
		// ...]}; invalid JSON is reported as 599.
		try { object = new JSONObject(methodParameters); } 
		catch (JSONException e) { e.printStackTrace(); return responseCodes.get(599) + e.getMessage(); } 
		
		// -1 marks an absent commandID; when both are present a '?' name is still handled as an
		// internal command, otherwise the ID wins.
		int commandID = object.optInt("commandID", -1);
		String commandName = object.optString("commandName", null);
		JSONArray parameters = object.optJSONArray("parameters");
		
		//Sanity check
		if (commandID < 0 && commandName == null) 
		{ return responseCodes.get(599) + "No commandID or commandName specified"; }
		// The parameters array is required even for no-argument calls; an empty array [] is
		// accepted and gives zero types.
		if (parameters == null) 
		{ return responseCodes.get(599) + "No parameters specified"; }
		
		//Construct params
		Class[] types = new Class[parameters.length()];
		Object[] values = new Object[parameters.length()];
		for (int i = 0; i < types.length; ++i)
		{
			//Normal Retrieval
			final JSONObject parameter = parameters.optJSONObject(i);
			//Sanity Check
			if (parameter == null) { return responseCodes.get(599) + "Parameters array does not contain JSONObjects"; }
			
			//Grab type and construct
			String type = parameter.optString("type", null);
			Object value = parameter.opt("value");
			if (type == null || value == null) { return responseCodes.get(599) + "Parameter JSONObject does not contain type and value"; }
			
			//Create object
			Class[] typeBuffer = new Class[1]; Object[] valueBuffer = new Object[1];
			// On failure constructObject leaves a prefixed error message in valueBuffer[0], which
			// is returned as the reply.
			if (!constructObject(type, value, typeBuffer, valueBuffer)) { return (String)valueBuffer[0]; }
			// The collected types drive the exact getDeclaredMethod lookup below, so "int" and
			// "Integer" select different overloads.
			types[i] = typeBuffer[0]; values[i] = valueBuffer[0];
		}
		
		//Handle special commands
		if (commandName != null && commandName.charAt(0) == '?') { return processInternalCommand(commandName, values); }
		
		//Get method to execute
		try
		{
			final Method method;
			// The ID path indexes getDeclaredMethods directly and skips type matching, so
			// mismatched values surface later as 594 from execute; an out-of-range ID is caught
			// below as IndexOutOfBoundsException.
			if (commandID >= 0 && types.length == 0)
			{ method = FuseSDK.class.getDeclaredMethods()[commandID]; return execute(method); }
			else if (commandID >= 0)
			{ method = FuseSDK.class.getDeclaredMethods()[commandID]; return execute(method, values); }
			else 
			{
				// The name path needs the declared name and the exact parameter types; a miss
				// throws NoSuchMethodException, handled by the generic catch below.
				if (types.length == 0)
				{ method = FuseSDK.class.getDeclaredMethod(commandName); return execute(method); }
				else
				{ method = FuseSDK.class.getDeclaredMethod(commandName, types); return execute(method, values); }
			}
		}
		catch (IndexOutOfBoundsException e) { return responseCodes.get(593) + "Method to call does not exist: " + commandID; }
		catch (Exception e) 
		{
			// commandName is null only on the ID path, so the name is then read back from the
			// method table for the message.
			String mname = commandName == null ? FuseSDK.class.getDeclaredMethods()[commandID].getName() : commandName;
			
			StringBuilder error = new StringBuilder();
			error.append(responseCodes.get(593)) //Target not found log
				.append("Method to call does not exist: ")
				.append(mname)
				.append("( ");
			
			// Builds e.g. "593 Reflection error:Method to call does not exist: foo( int
			// java.lang.String )" followed by a line listing the attempted values, such as "( 5 hi
			// )".
			for (Class c : types) { error.append(c.getName()).append(" "); }
			error.append(")\nAttempting to call method with parameters: ").append("( ");
			
			for (Object o : values) { error.append(o.toString()).append(" "); }
			error.append(")");
			
			e.printStackTrace();
			
			return error.toString();
		}
	}
	
	//Attempts to construct Object, recursive function, call with buffer arrays of size [1]
	private boolean constructObject(final String className, 
			final Object argument, final Class[] typeBuffer, final Object[] valueBuffer)
	{
		//Variables used
		Class clazz;
		
		// Returns true with the class in typeBuffer[0] and the built value in valueBuffer[0], or
		// false with the error message in valueBuffer[0]. The argument is either a plain JSON
		// value, an object with constructorTypes, or an object with genericTypes, and nested
		// values recurse through this method.
		try 
		{ 
			if (classFromString.containsKey(className)) { clazz = classFromString.get(className); }
			else { clazz = Class.forName(className); } 
		} 
		catch (ClassNotFoundException e) 
		{ 
			e.printStackTrace(); 
			valueBuffer[0] = responseCodes.get(593) + "Could not create object with class: " + className; 
			return false; 
		}
		typeBuffer[0] = clazz;
		
		//Handle non-JSON Objects
		if (!(argument instanceof JSONObject)) 
		{ 
			// For enums the value's text must equal a constant name exactly; valueOf is invoked
			// with the raw argument, so a non-string JSON value fails and is reported as 593.
			if (clazz.isEnum())
			{
				try 
				{ valueBuffer[0] = clazz.getMethod("valueOf", String.class).invoke(null, argument); }
				catch (Exception e)
				{ 
					e.printStackTrace(); 
					valueBuffer[0] = responseCodes.get(593) + "Could not create Enum of type " + className + 
							" using value " + argument.toString(); 
					return false; 
				}
			}
			else { valueBuffer[0] = argument; }
			
			// Plain values pass through unconverted, so their JSON type must already fit the
			// declared parameter, e.g. a "String" type with value 5 keeps an Integer and later
			// fails with 594.
			return true;
		}
		
		//Get Type IDs
		JSONObject parameter = (JSONObject)argument;
		JSONArray genericTypes = parameter.optJSONArray("genericTypes");
		JSONArray constructorTypes = parameter.optJSONArray("constructorTypes");
		// An object value has to say how it is built; genericTypes takes precedence when both keys
		// are present.
		if (genericTypes == null && constructorTypes == null)
		{ valueBuffer[0] = responseCodes.get(599) + "No genericTypes or constructorTypes specified"; return false; }
		
		//Construct using the given constructor types
		if (genericTypes == null)
		{
			// Example: {"constructorTypes":["String","int"],"values":["a",1]} builds each value
			// recursively, then calls the public constructor taking (String, int).
			JSONArray args = parameter.optJSONArray("values");
			if (args == null) 
			{ valueBuffer[0] = responseCodes.get(599) + "No values array inside parameter definition"; return false; }
			
			//Condense types and parameters into respective arrays
			Class[] types = new Class[constructorTypes.length()];
			Object[] values = new Object[constructorTypes.length()];
			for (int i = 0; i < types.length; ++i)
			{
				//Get type
				final String innerClassName = constructorTypes.optString(i, null);
				final Object innerValue = args.opt(i);
				// A values array shorter than constructorTypes makes opt return null here, so the
				// whole build fails with 599.
				if (innerClassName == null || innerValue == null)
				{ valueBuffer[0] = responseCodes.get(599) + "Constructor parameters do not contain valid data"; return false; }
				
				//Construct object
				Class[] typeBuf = new Class[1]; Object[] valBuf = new Object[1];
				if (!constructObject(innerClassName, innerValue, typeBuf, valBuf)) { valueBuffer[0] = valBuf[0]; return false; }
				
				types[i] = typeBuf[0];
				values[i] = valBuf[0];
			}
			
			//Construct object
			try { valueBuffer[0] = clazz.getConstructor(types).newInstance(values); }
			catch (IllegalArgumentException e) 
			{ e.printStackTrace(); 
				// Bad argument types map to 598, an exception thrown by the constructor itself to
				// 597, and anything else, such as no public constructor with those types, to 596.
				valueBuffer[0] = responseCodes.get(598) + "Failed constructing class " + clazz.getName() + "\n" + e.getMessage();
				return false; } 
			catch (InvocationTargetException e) { e.printStackTrace(); 
				valueBuffer[0] = responseCodes.get(597) + "Failed constructing class " + clazz.getName() + "\n" + e.getMessage();
				return false; } 
			catch (ExceptionInInitializerError e) { e.printStackTrace(); 
				valueBuffer[0] = responseCodes.get(597) + "Failed constructing class " + clazz.getName() + "\n" + e.getMessage();
				return false; } 
			catch (Exception e) 
			{ e.printStackTrace(); 
				valueBuffer[0] = responseCodes.get(596) + "Failed constructing class " + clazz.getName() + "\n" + e.getMessage();
				return false; }
			
			return true;
		}
		else if (genericTypes.length() > 1)
		{
			//Grab necessary objects
			JSONObject values = parameter.optJSONObject("values");
			// Map form, e.g.
			// {"genericTypes":["int","String"],"insertFunc":"put","values":{"1":"a"}}: the first
			// generic type is the key type, the second the value type, and any further entries are
			// ignored.
			String functionName = parameter.optString("insertFunc", null);
			if (values == null || functionName == null) 
				{ valueBuffer[0] = responseCodes.get(599) + "No values object inside parameter definition"; return false; }
			
			//Construct object
			try { valueBuffer[0] = clazz.newInstance(); } 
			catch (Exception e) 
			{ e.printStackTrace(); valueBuffer[0] = responseCodes.get(593) + "Could not create object with class: " + className; return false; }
			
			//Handle keys
			Class keyType; Constructor keyConstructor;
			try
			{
				// Resolved separately from the value type because JSON object keys always arrive
				// as strings and must be converted to the key type.
				String type = genericTypes.optString(0, null);
				if (type == null) { valueBuffer[0] = responseCodes.get(599) + "Generic types array does not contain strings"; return false; }
				
				if (classFromString.containsKey(type)) { keyType = classFromString.get(type); }
				else { keyType = Class.forName(type); }
			}
			catch (ClassNotFoundException e) 
			{ valueBuffer[0] = responseCodes.get(593) + "Could not create object with class: " + className; return false; }
			
			try
			{ 
				if (keyType.isPrimitive())
				{
					Class toCast = classForPrimitive.get(keyType);
					// Primitive key types are parsed through their boxed String constructor; char
					// has none, so it fails here with 593.
					keyConstructor = toCast.getConstructor(String.class); 
				}
				else { keyConstructor = null; }
			}
			catch (Exception e) 
			{ 
				e.printStackTrace(); valueBuffer[0] = responseCodes.get(593) + "Could not create any map keys of type " + keyType.getName();
				return false; 
			}
			
			//Grab iterator
			Iterator<String> keys = values.keys();
			
			while (keys.hasNext())
			{
				String key = keys.next();
				Object converted; Object valuei;
				
				//Convert key into correct type
				try
				{
					// E.g. key "7" with key type int becomes Integer 7; String-compatible key
					// types keep the text, and any other key type is rejected with 593.
					if (keyConstructor != null) { converted = keyConstructor.newInstance(key); }
					else if (keyType.isAssignableFrom(String.class)) { converted = key; }
					else { converted = null; throw new NullPointerException(); }
				}
				catch (Exception e) 
				{ e.printStackTrace(); valueBuffer[0] = responseCodes.get(593) + "Could not convert " + key + " into type " + keyType.getName(); 
					return false; }
					
				//Setup value and type
				valuei = values.opt(key);
				// The value type is re-read for each key; each map value is built recursively with
				// it.
				String outerClassName = genericTypes.optString(1, null);			
				if (converted == null || valuei == null || outerClassName == null) 
				{ valueBuffer[0] = responseCodes.get(599) + "Map does not contain valid data"; return false; }
				
				//Retrieve object
				Class[] type = new Class[1]; Object[] value = new Object[1];
				// A nested failure's message is copied up unchanged, so the innermost error
				// reaches the reply.
				if (!constructObject(outerClassName, valuei, type, value)) 
				{ valueBuffer[0] = value[0]; return false; }
				
				//Run insert
				try 
				{ clazz.getMethod(functionName, Object.class, Object.class).invoke(valueBuffer[0], converted, value[0]); }
				catch (Exception e) 
				{ e.printStackTrace(); valueBuffer[0] = responseCodes.get(593) + "Could not call insert function " + className + 
						" using value " + argument.toString(); return false; }
			}
			
			// The insert function is looked up as (Object, Object), which matches erased generic
			// methods such as HashMap.put.
			return true;
		}
		else
		{
			//Grab necessary objects
			JSONArray values = parameter.optJSONArray("values");
			// List form, e.g. {"genericTypes":["int"],"insertFunc":"add","values":[1,2]}, built
			// element by element and inserted through a one-Object-argument method such as
			// ArrayList.add.
			String specificType = genericTypes.optString(0, null);
			String functionName = parameter.optString("insertFunc", null);
			if (values == null || functionName == null) 
				{ valueBuffer[0] = responseCodes.get(599) + "No values array inside parameter definition"; return false; }
			
			//Construct object
			try { valueBuffer[0] = clazz.newInstance(); } 
			catch (Exception e) 
			{ e.printStackTrace(); valueBuffer[0] = responseCodes.get(593) + "Could not create object with class: " + className; return false; }
			
			//Insert each value
			for (int i = 0; i < values.length(); ++i)
			{
				Object valuei = values.opt(i);
				//Setup value and type
				String innerClassName = specificType;
				
				// With an empty genericTypes array the element type is null, so any element fails
				// with 599, while an empty values array still yields the empty container.
				if (valuei == null || innerClassName == null) 
				{ valueBuffer[0] = responseCodes.get(599) + "Map does not contain valid data"; return false; }
				
				//Retrieve object
				Class[] type = new Class[1]; Object[] value = new Object[1];
				if (!constructObject(innerClassName, valuei, type, value)) 
				{ valueBuffer[0] = value[0]; return false; }
				
				//Run insert
				try
				{ clazz.getMethod(functionName, Object.class).invoke(valueBuffer[0], value[0]); }
				catch (Exception e) 
				{ e.printStackTrace(); valueBuffer[0] = responseCodes.get(593) + "Could not call insert function " + className + 
						" using value " + argument.toString(); return false; }
			}
			// Every element was built and inserted, so the filled container stays in
			// valueBuffer[0].
			return true;
		}
	}
	
	/**
	 * Appends a record that ?GetCallbacks returns and ?ClearCallbacks empties.
	 */
	public void logCallback(String callback)
	{ loggedCallbacks.add(callback); }
	
	/**
	 * Parameters are split strings from genericCallParam or built objects from genericCallData,
	 * and are read through toString. Commands that produce no value reply with NullJSON, e.g. "200
	 * OK:{ \"Null\":\"\" }".
	 */
	private String processInternalCommand(String command, Object... parameterString)
	{
		String result = NullJSON;
			
		if (command.equals("?Ambiguous:RegisterCustomEventInt"))
		{
			// The command name picks the registerCustomEvent overload, which a name-only
			// reflective lookup cannot tell apart; both parameters are required and the integer
			// ones must parse as int.
			result = stringify(FuseSDK.registerCustomEvent(Integer.parseInt(parameterString[0].toString()), Integer.parseInt(parameterString[1].toString())));
		}
		else if (command.equals("?Ambiguous:RegisterCustomEventString"))
		{
			result = stringify(FuseSDK.registerCustomEvent(Integer.parseInt(parameterString[0].toString()), parameterString[1].toString()));	
		}
		else if (command.equals("?GetOrientation"))
		{
			// getRotation yields one of the Surface.ROTATION_* values, 0 to 3, which is reported
			// as an Integer.
			int orientation =((WindowManager) FuseAPI.mainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			result = stringify(orientation);
		}
		else if (command.equals("?GetWaterfall"))
		{
			// The first parameter's text is passed straight to FuseAPI._getProvidersInWaterfall
			// and the returned map is stringified.
			Map<Integer, Boolean> retval =  FuseAPI._getProvidersInWaterfall(parameterString[0].toString());
			result = stringify(retval);
		}
		else if (command.equals("?HasSessionStarted"))
		{
			boolean retval = FuseAPI._ss;
			result = stringify(retval);
		}
		else if (command.equals("?StealCallbacks"))
		{
			//Steal the callbacks, forwarding listener, wrapped for future extension
			overwriteCallbacks();
		}
		else if (command.equals("?ClearCallbacks"))
		{
			//Immediately clear the log
			loggedCallbacks.clear();
		}
		else if (command.equals("?GetCallbacks"))
		{
			//Get a join delimiting string
			String delimiter = " , ";
			// An empty first parameter, which is what genericCallParam produces for "", keeps the
			// default " , "; only that default yields the JSON wrapper, and the joined entries are
			// not quoted.
			if (parameterString.length > 0 && !parameterString[0].equals("")) { delimiter = parameterString[0].toString(); }
			//Join elements in the list
			String value = StringUtil.join(loggedCallbacks, delimiter);
			//Add JSON extent
			if (delimiter.equals(" , ")) 
			{ result = String.format("{ \"Callbacks\":[ %s ] }", value); }
			else { result = value; }
		}
		else if (command.equals("?ClearLogs"))
		{
			// Takes no parameters and replies with NullJSON.
			FuseLog.clearBuffer();
		}
		else if (command.equals("?GetLogs"))
		{
			//Make a spot to dump the log buffer
			StringBuilder logBuilder = new StringBuilder();
			//Get the join delimiter
			String delimiter = " , ";
			// The default delimiter gives a JSON array of quoted lines, e.g. { "Logs":[ "a" , "b"
			// ] }; any other non-empty first parameter switches to HTML output, and its text is
			// otherwise unused.
			if (parameterString.length > 0 && !parameterString[0].equals("")) { delimiter = parameterString[0].toString(); }
			//Do a join
			if (delimiter.equals(" , ")) 
			{
				logBuilder.append("{ \"Logs\":[ ");
				String[] logs = FuseLog.getLogHistory();
				for (int i = 0; i < logs.length; ++i) 
				{ 
					logBuilder.append(JSONObject.quote(logs[i])); //Entry
					if (i < logs.length - 1) { logBuilder.append(delimiter); } //Join
				}
				logBuilder.append(" ] }"); //Extend
				result = logBuilder.toString();
			}
			else { result = htmlLogs(logBuilder, FuseLog.getLogHistory()); }
		}
		else if (command.equals("?"))
		{
			//Return a list of all commands and methods
			StringBuilder methodData = new StringBuilder();
			// Lists each declared method as "returnType name(paramTypes)", e.g. "void foo(int,
			// java.lang.String)", followed by internalCommands.
			Method[] methods = FuseSDK.class.getDeclaredMethods();
					
			for (Method m : methods)
			{
				StringBuilder parameters = new StringBuilder();
				
				for (Class c : m.getParameterTypes()) { parameters.append(c.getName()).append(", "); }
				
				// Drops the trailing ", " after the last parameter type; methods with no
				// parameters leave an empty builder and are skipped.
				if (parameters.length() > 2)
					{ parameters.delete(parameters.length() - 2, parameters.length()); }
				
				methodData.append(m.getReturnType().getName())
					.append(" ")
					.append(m.getName())
					.append("(")
					.append(parameters)
					.append(")")
					.append('\n');
			}
			
			methodData.append(internalCommands);
			
			result = methodData.toString();
		}
		else
		{
			//Return unknown command
			return responseCodes.get(592) + "Internal command not found";
		}

		// Only the known commands reach this point, so every one replies with the 200 prefix.
		return responseCodes.get(200) + result;
	}
	
	/**
	 * Must be called off the main thread: the second lock.acquire waits for a Runnable that only
	 * the main looper can run. The first acquire takes the single permit so that the second one
	 * blocks until the Runnable's finally block releases it.
	 */
	private String execute(final Method method, final Object... args)
	{
		final Semaphore lock = new Semaphore(1);
		// Identifies this call's slot in the shared returnValues table.
		final int key = rand.nextInt();
		
		try 
		{
			lock.acquire();
			// Shovel everything on the UI thread
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable(){
				@Override
				public void run()
				{
					String response = null;
					try{
						Object o = method.invoke(null, args);
						response = responseCodes.get(200) + resultFromObject(o);
					}
					catch (InvocationTargetException e)
					{ e.printStackTrace(); response = responseCodes.get(595) + e.getMessage(); }
					catch (IllegalArgumentException e) 
					{ e.printStackTrace(); response = responseCodes.get(594) + e.getMessage(); } 
					catch (Exception e) 
					{ e.printStackTrace(); response = responseCodes.get(593) + e.getMessage(); }
					finally
					{
						// arrayLock serialises access to returnValues between the main thread and
						// waiting callers; the result is stored before lock.release, so the waiter
						// always finds it.
						arrayLock.acquireUninterruptibly();
						returnValues.put(key, response);
						arrayLock.release(); 
						lock.release();
					}
				}});
			
			// Blocks here until the posted call finishes.
			lock.acquire();
			arrayLock.acquireUninterruptibly();
			String retval = returnValues.get(key);
			// The entry is removed once read, so returnValues holds only calls still in flight.
			returnValues.delete(key);
			arrayLock.release();
			lock.release();
			
			// A missing or empty stored response is reported as 591.
			if (retval == null || retval.length() == 0) 
			{ return responseCodes.get(591) + "No response received from main thread"; } 
			
			return retval;
		} 
		catch (InterruptedException e) 
		{ e.printStackTrace(); return responseCodes.get(504) + e.getMessage(); }
	}
	
	/**
	 * Stands in for a null value or a command with no result, as one JSON object.
	 */
	private static final String NullJSON = "{ \"Null\":\"\" }";
	/**
	 * Produces {"<class name>":<json>}; e.g. Integer 5 has toString "5", which is not a JSON
	 * object, so wrap gives 5 and the result is { "java.lang.Integer":5}, while "hi" becomes {
	 * "java.lang.String":"hi"}.
	 */
	private String stringify(Object o)
	{
		//Check for null
		if (o == null) { return NullJSON; }
		
		//Convert to plain JSON dump
		String toJSON = o.toString();
		// A toString that already parses as a JSON object is embedded as-is.
		try { new JSONObject(toJSON); }
		catch (JSONException e)
		{ 	
			//Not JSON, handle possible Java primitive, String, and int[]
			if (o instanceof String) { toJSON = JSONObject.quote(toJSON); }
			else 
			{ 
				// JSONObject.wrap handles boxed primitives, arrays, collections and maps.
				toJSON = JSONObject.wrap(o).toString();
			} 
		}
		
		//Add class name
		toJSON = String.format("{ \"%s\":%s}", o.getClass().getName(), toJSON);
		
		//Check for JSON corruption
		try { new JSONObject(toJSON); }
		catch (JSONException e)
		{ toJSON = String.format("{ \"%s\":%s}", o.getClass().getName(), JSONObject.quote(o.toString())); }
		
		// If the combined text did not parse, the class name is kept and the value falls back to
		// its quoted toString.
		return toJSON;
	}
	
	private String resultFromJSON(String json)
	{
		// Wraps text that is already JSON under "result" without stringify's class-name layer.
		return String.format("{ \"result\" : %s }", json);
	}
	
	private String resultFromObject(Object o)
	{
		String result = stringify(o);
		// Gives the success body of execute, e.g. "200 OK:{ \"result\" : {
		// \"java.lang.Integer\":5} }".
		return String.format("{ \"result\" : %s }", result);
	}
	
	/**
	 * One listener is created lazily and reused, so repeated ?StealCallbacks calls register the
	 * same instance again.
	 */
	private void overwriteCallbacks()
	{
		//Instantiate, if needed
		if (callbackListener == null) { callbackListener = new FuseBridgeSDKListener(this); }
		
		//Overwrite
		FuseSDK.setListener(callbackListener);
	}
	
	/**
	 * Each log line needs at least two commas and is split into three fields: the first character
	 * of the level picks the styling, the second field is shown in kbd, and the rest, commas
	 * included, is the message.
	 */
	private String htmlLogs(final StringBuilder logBuilder, final String[] logs)
	{
		for (String log : logs)
		{
			logBuilder.append("<p ");
			String[] values = log.split(",", 3); //Level first, message last
			int count = 0; String last = "";
			
			//Preformat by level
			switch(values[0].charAt(0))
			{
				case 'd':
				case 'v':
					//Plain
					logBuilder.append(">");
					break;
				case 'e':
					//Red, bold
					logBuilder.append("style=\"color:red\"><b>");
					break;
				case 'i':
					//Bold
					logBuilder.append("><b>");
					break;
				case 'w':
					//Blue, bold
					logBuilder.append("style=\"color:blue\"><b>");
					break;
				default:
					//Italic
					logBuilder.append("><i>");
					break;
			}
			
			//Append log message
			logBuilder.append("<kbd>").append(values[1]).append(": ").append("</kbd>");
			
			// Decodes HTML entities until the text stops changing, at most four passes; e.g.
			// "&amp;amp;" becomes "&amp;", then "&", and the third pass leaves "&" unchanged and
			// stops.
			while (count < 4 && !values[2].equals(last))
			{
				last = values[2];
				values[2] = Html.fromHtml(values[2]).toString();
				count += 1;
			}
			
			// Encoded once after decoding, so the message shows as literal text instead of being
			// read as markup, e.g. "&" is written as "&amp;".
			logBuilder.append(TextUtils.htmlEncode(values[2]));
						
			//Close the tags opened above
			switch(values[0].charAt(0)) 
			{
				// Mirrors the opening switch: e, w and i opened a <b>, d and v opened nothing
				// extra, and every other level opened an <i>.
				case 'e':
				case 'w':
				case 'i':
					logBuilder.append("</b></p>");
					break;
				case 'd':
				case 'v':
					logBuilder.append("</p>");
					break;
				default:
					logBuilder.append("</i></p>");
					break;
			}
		}
		
		// The builder comes in empty from ?GetLogs and holds one paragraph per log line.
		return logBuilder.toString();
	}
}
