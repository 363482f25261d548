package com.lanteza.wms.vhost;

public class ThreadPoolExecutorReinit extends java.util.concurrent.ThreadPoolExecutor
{
}
