/*
 * Only sets the inherited serverHost field, here to the cbs API host.
 */
package com.calridex.agrisong.Module;

/**
 * module 块存储服务
 */
public class Cbs extends Base{
    public Cbs(){
        serverHost  = "cbs.api.qcloud.com";
    }
}
