/*
 * Only sets the inherited serverHost field, here to the cns API host.
 */
package com.calridex.agrisong.Module;

public class Cns extends Base{
    public Cns(){
        serverHost  = "cns.api.qcloud.com";
    }
}
