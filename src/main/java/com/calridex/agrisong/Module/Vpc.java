/*
 * Only sets the inherited serverHost field, here to the vpc API host.
 */
package com.calridex.agrisong.Module;

public class Vpc extends Base{
    public Vpc(){
        serverHost  = "vpc.api.qcloud.com";
    }
}
