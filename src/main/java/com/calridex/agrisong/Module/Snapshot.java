/*
 * Only sets the inherited serverHost field, here to the snapshot API host.
 */
package com.calridex.agrisong.Module;

public class Snapshot extends Base{
    public Snapshot(){
        serverHost  = "snapshot.api.qcloud.com";
    }
}
