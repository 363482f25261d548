package com.lanteza.util;

public class RandomIdGenerator
{
}
