/*
 * The two backend kinds a descriptor or IInstance.launch selects.
 */
package com.calralia.documentconverter;

public enum BackendType
{
    APOO, LIBO
}
