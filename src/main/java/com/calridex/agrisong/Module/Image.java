/*
 * Only sets the inherited serverHost field, here to the image API host.
 */
package com.calridex.agrisong.Module;

public class Image extends Base{
    public Image(){
        serverHost  = "image.api.qcloud.com";
    }
}
