/*
 * Only sets the inherited serverHost field, here to the market API host.
 */
package com.calridex.agrisong.Module;

public class Market extends Base{
    public Market(){
        serverHost  = "market.api.qcloud.com";
    }
}
