package com.lanteza.util;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out random positive ids that are unique while in use
 */
public class RandomIdGenerator
{
	private Random random = new SecureRandom();
	private Set<Integer> idsInUse = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		int id = 0;
		do
		{
			id = random.nextInt(Integer.MAX_VALUE);
		}
		while (id <= 0 || idsInUse.contains(new Integer(id)));
		idsInUse.add(new Integer(id));
		return id;
	}

	/**
	 * Takes the given id if it is free; returns it, or -1 if it is in use
	 */
	public synchronized int tryToGetId(int id)
	{
		if (id <= 0 || !idsInUse.add(new Integer(id)))
			return -1;
		return id;
	}

	public synchronized void releaseId(int id)
	{
		idsInUse.remove(new Integer(id));
	}
}
