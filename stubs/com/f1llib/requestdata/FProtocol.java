// Stands in for the f1llib library (com.f1llib), which can't be had: the request protocol names.
package com.f1llib.requestdata;

public class FProtocol {

    public enum HttpMethod {
        GET, POST
    }

    public static class NetDataProtocol {

        /** Why a request failed: no answer from the network, or an answer that is not a success. */
        public enum ResponseStatus {
            LOAD_NET_DISCONNENT, LOAD_ERROR
        }
    }
}
