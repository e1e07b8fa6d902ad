/*
 * Only sets the inherited serverHost field, here to the cdb API host.
 */
package com.calridex.agrisong.Module;

/**
 * module 数据库服务
 */
public class Cdb extends Base{
    public Cdb(){
        serverHost  = "cdb.api.qcloud.com";
    }
}
