/*
 * Plain mutable settings for one backend, matching the arguments of IInstance.launch.
 */
package com.calralia.documentconverter;

public class BackendDescriptor
{
    public BackendType type = BackendType.LIBO;
    public String      installPath = null;
    public String      userPath = null;
    public long        maxVMemMB = -1;
    public int         restartCount = 1;
}
