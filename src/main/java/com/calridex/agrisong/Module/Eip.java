/*
 * Only sets the inherited serverHost field, here to the eip API host.
 */
package com.calridex.agrisong.Module;

public class Eip extends Base{
    public Eip(){
        serverHost  = "eip.api.qcloud.com";
    }
}
