/*
 * Only sets the inherited serverHost field, here to the live API host.
 */
package com.calridex.agrisong.Module;

public class Live extends Base{
    public Live(){
        serverHost  = "live.api.qcloud.com";
    }
}
