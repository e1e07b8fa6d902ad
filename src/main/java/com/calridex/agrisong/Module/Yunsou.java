/*
 * Only sets the inherited serverHost field, here to the yunsou API host.
 */
package com.calridex.agrisong.Module;

public class Yunsou extends Base{
    public Yunsou(){
        serverHost  = "yunsou.api.qcloud.com";
    }
}
