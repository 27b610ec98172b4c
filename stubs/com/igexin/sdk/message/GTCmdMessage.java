// Stand-in for the Getui push SDK (com.igexin), which no registry serves: a plain stand-in; no push arrives by itself.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
