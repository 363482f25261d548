package com.lanteza.util;

public class MD5DigestUtils
{
}
