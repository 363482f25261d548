package com.lanteza.io;

public interface ITextWriter
{
}
