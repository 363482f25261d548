// Replacement for the outside library (backport-util-concurrent read/write lock), written from this project's callers:
// a reentrant read/write lock, handing on to java.util.concurrent.locks.ReentrantReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
