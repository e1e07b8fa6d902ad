/*
 * Only sets the inherited serverHost field, here to the lb API host.
 */
package com.calridex.agrisong.Module;

public class Lb extends Base{
    public Lb(){
        serverHost  = "lb.api.qcloud.com";
    }
}
