package com.jalvetix.jalvetix.util.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Class Metadata.
 */
public class Metadata {
    
    /** The result type. */
    @SerializedName("result_type")
    public String	resultType;
}
