/*
 * Holds an array of descriptor class names for Gson mapping, with a plain getter and setter.
 */
package com.garletra.android.uaf.asm.sdk.authenticatordescriptor;

import com.google.gson.annotations.Expose;

public class DescriptorClassList {
    /**
     * Only this field is mapped when Gson is built to exclude fields without Expose.
     */
    @Expose
    public String [] descriptorclass;


    public String [] getDescriptorclass() {
        return descriptorclass;
    }

    public void setDescriptorclass(String [] descriptorclass) {
        this.descriptorclass = descriptorclass;
    }

}
