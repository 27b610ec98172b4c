// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

public enum TIMElemType {
    Invalid, Text, Image, Sound, Custom
}
