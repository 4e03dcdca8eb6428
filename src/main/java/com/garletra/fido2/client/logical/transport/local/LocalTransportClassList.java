/*
 * Gson holder for the fully qualified transport class names that LocalTransportLoader reads from
 * the raw asmdescriptors resource.
 */
package com.garletra.fido2.client.logical.transport.local;

import com.google.gson.annotations.Expose;

/**
 * POJO includes the Descriptor class names
 */

public class LocalTransportClassList {
    @Expose
    public String[] fido2localclass;

    public String[] getFido2localclass() {
        return fido2localclass;
    }

    public void setFido2localclass(String[] idxclass) {
        this.fido2localclass = idxclass;
    }
}
