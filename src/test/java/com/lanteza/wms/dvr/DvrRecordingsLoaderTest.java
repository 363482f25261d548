package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DvrRecordingsLoaderTest
{
	@Test
	public void unavailableFileSystemClassLoadsNothing()
	{
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class},
				(proxy, method, args) -> (method.getName().equals("getContextStr") ? "dvr/_definst_" : null));
		IDvrStreamManager dvrMgr = (IDvrStreamManager)Proxy.newProxyInstance(IDvrStreamManager.class.getClassLoader(), new Class<?>[] {IDvrStreamManager.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getApplicationInstance":
						return appInstance;
					case "getStreamBaseName":
						return "myStream";
					case "getDvrStorageDir":
						return "/tmp/dvr";
					case "getDvrFileSystemClass":
						// a class that is no DVR file system
						return "java.lang.Object";
					default:
						return null;
					}
				});
		DvrRecordingsLoader loader = new DvrRecordingsLoader();
		loader.init(dvrMgr);

		loader.loadArchivedRecordings();
	}
}
