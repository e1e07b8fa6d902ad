/*
 * Only sets the inherited serverHost field, here to the wenzhi API host.
 */
package com.calridex.agrisong.Module;

public class Wenzhi extends Base{
    public Wenzhi(){
        serverHost  = "wenzhi.api.qcloud.com";
    }
}
