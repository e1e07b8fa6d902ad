// Stand-in for the Tencent IM SDK's message type.
package com.tencent;

public class TIMMessage {
}
