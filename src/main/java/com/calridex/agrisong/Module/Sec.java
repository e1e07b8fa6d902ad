/*
 * Only sets the inherited serverHost field, here to the csec API host.
 */
package com.calridex.agrisong.Module;

public class Sec extends Base{
    public Sec(){
        serverHost  = "csec.api.qcloud.com";
    }
}
