package com.lanteza.util;

public class FastIntBuffer implements IFastIntBuffer
{
}
