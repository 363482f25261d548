// Replacement for the outside library (backport-util-concurrent read/write lock), written from this project's callers:
// the read/write lock type the project names, handing on to java.util.concurrent.locks.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
