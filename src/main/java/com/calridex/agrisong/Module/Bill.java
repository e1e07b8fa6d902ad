/*
 * Only sets the inherited serverHost field, here to the bill API host.
 */
package com.calridex.agrisong.Module;

public class  Bill extends Base{
    public  Bill(){
        serverHost  = "bill.api.qcloud.com";
    }
}
