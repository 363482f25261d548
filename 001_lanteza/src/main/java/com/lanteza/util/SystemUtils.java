package com.lanteza.util;

public class SystemUtils
{
}
