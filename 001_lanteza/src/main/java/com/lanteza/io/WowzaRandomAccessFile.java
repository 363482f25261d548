package com.lanteza.io;

public class WowzaRandomAccessFile extends java.io.RandomAccessFile
{
}
