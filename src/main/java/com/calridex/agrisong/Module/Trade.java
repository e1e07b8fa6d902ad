/*
 * Only sets the inherited serverHost field, here to the trade API host.
 */
package com.calridex.agrisong.Module;

public class Trade extends Base{
    public Trade(){
        serverHost  = "trade.api.qcloud.com";
    }
}
