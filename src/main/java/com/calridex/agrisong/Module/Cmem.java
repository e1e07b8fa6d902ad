/*
 * Only sets the inherited serverHost field, here to the cmem API host.
 */
package com.calridex.agrisong.Module;

public class Cmem extends Base{
    public Cmem(){
        serverHost  = "cmem.api.qcloud.com";
    }
}
