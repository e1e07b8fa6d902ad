/*
 * Only sets the inherited serverHost field, here to the account API host.
 */
package com.calridex.agrisong.Module;

/**
 * module 帐户信息
 */
public class Account extends Base{
    public Account() {
        serverHost = "account.api.qcloud.com";
    }
}
