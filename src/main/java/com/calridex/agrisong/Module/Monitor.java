/*
 * Only sets the inherited serverHost field, here to the monitor API host.
 */
package com.calridex.agrisong.Module;

public class Monitor extends Base{
    public Monitor(){
        serverHost  = "monitor.api.qcloud.com";
    }
}
