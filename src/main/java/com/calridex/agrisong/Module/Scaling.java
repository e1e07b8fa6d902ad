/*
 * Only sets the inherited serverHost field, here to the scaling API host.
 */
package com.calridex.agrisong.Module;

public class Scaling extends Base{
    public Scaling(){
        serverHost  = "scaling.api.qcloud.com";
    }
}
