/*
 * Only sets the inherited serverHost field, here to the cvm API host.
 */
package com.calridex.agrisong.Module;

public class Cvm extends Base{
    public Cvm(){
        serverHost  = "cvm.api.qcloud.com";
    }
}
