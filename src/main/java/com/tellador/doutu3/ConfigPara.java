/*
 * Static settings shared app-wide: the server base URL and the page size.
 */
package com.tellador.doutu3;

public class ConfigPara {
    public static String serverDomain = "http://server.example/";
    public static int pagesize = 10;
}
