package com.lanteza.util;

public class Base64
{
}
