package com.lanteza.io;

public interface IIOTarget
{
}
