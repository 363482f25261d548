package com.lanteza.util;

public interface IFasterByteArrayOutputStream
{
}
