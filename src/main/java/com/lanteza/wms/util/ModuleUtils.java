package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class ModuleUtils
{
	private static final Class[] CALLABLE_PARAMETERS = new Class[]{IClient.class, RequestFunction.class, AMFDataList.class};

	private static final boolean isCallable(Method method)
	{
		return Modifier.isPublic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), CALLABLE_PARAMETERS);
	}

	// creates the module and registers its event handlers and the methods that clients can call
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object module = null;
		try
		{
			Class moduleClass = Class.forName(moduleClassName);
			module = moduleClass.newInstance();
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			for (Method method : moduleClass.getMethods())
			{
				String functionName = method.getName();
				if (modFunctions.isSpecial(functionName))
					modFunctions.addSpecial(functionName, new ModuleFunction(moduleClass, method, functionName, module));
				else if (isCallable(method))
					modFunctions.add(functionName, new ModuleFunction(moduleClass, method, functionName, module));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addModuleToApp: " + moduleName + " (" + moduleClassName + "): " + e.toString());
		}
		return module;
	}

	// registers the methods of a component class: clients call them as component/instance/method, on an instance made per name
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		try
		{
			Class moduleClass = Class.forName(moduleClassName);
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			modFunctions.addComponentClass(componentName, moduleClassName);
			for (Method method : moduleClass.getMethods())
			{
				if (isCallable(method))
					modFunctions.addComponentFunction(componentName, method.getName(), new ModuleFunction(moduleClass, method, method.getName(), null));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addComponentModuleToApp: " + componentName + " " + moduleName + " (" + moduleClassName + "): " + e.toString());
		}
	}

	/**
	 * Splits a stream name into its name and media type: "mp4:sample.mp4" gives {"sample.mp4", "mp4"},
	 * "sample.flv" gives {"sample", "flv"} and a name with neither gives the default type.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExtension)
	{
		String name = streamName;
		String extension = defaultExtension;

		int colon = name.indexOf(':');
		int slash = name.indexOf('/');
		int dot = name.lastIndexOf('.');
		if (colon > 0 && (slash < 0 || colon < slash) && !name.startsWith("//", colon + 1))
		{
			extension = name.substring(0, colon);
			name = name.substring(colon + 1);
		}
		else if (dot > 0 && dot > name.lastIndexOf('/') && dot < name.length() - 1)
		{
			extension = name.substring(dot + 1);
			name = name.substring(0, dot);
		}

		return new String[]{name, extension == null ? null : extension.toLowerCase()};
	}
}
