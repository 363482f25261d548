package com.lanteza.util;

public class StringUtils
{
}
