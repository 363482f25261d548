package com.lanteza.util;

import java.io.File;

/**
 * Called for each file that FileUtils.traverseDirectory finds
 */
public interface IFileProcess
{
	public void onFile(File file);
}
