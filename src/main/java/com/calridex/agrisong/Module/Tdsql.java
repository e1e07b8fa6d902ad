/*
 * Only sets the inherited serverHost field, here to the tdsql API host.
 */
package com.calridex.agrisong.Module;

public class Tdsql extends Base{
    public Tdsql(){
        serverHost  = "tdsql.api.qcloud.com";
    }
}
