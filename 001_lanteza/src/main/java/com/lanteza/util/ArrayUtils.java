package com.lanteza.util;

public class ArrayUtils
{
}
