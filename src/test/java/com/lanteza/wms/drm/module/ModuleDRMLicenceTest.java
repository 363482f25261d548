package com.lanteza.wms.drm.module;

import static org.junit.Assert.fail;

import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ModuleDRMLicenceTest
{
	private static void assertRefused(Callable<Object> module)
	{
		try
		{
			module.call();
		}
		catch (Exception e)
		{
			// the licence information is empty: refused (a LicensingException, whose message is itself hidden, so
			// building it fails as well)
			return;
		}
		fail("DRM module created without a licence");
	}

	@Test
	public void drmModulesRefuseToStartWithoutLicence()
	{
		assertRefused(() -> new ModuleDRMBuyDRM());
		assertRefused(() -> new ModuleDRMEZDRM());
		assertRefused(() -> new ModuleDRMVerimatrix());
	}
}
