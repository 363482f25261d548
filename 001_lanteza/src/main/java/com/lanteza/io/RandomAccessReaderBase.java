package com.lanteza.io;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
}
