package com.lanteza.wms.client;

public class ClientWorker implements Runnable
{
}
