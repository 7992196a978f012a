/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: the empty base of the version chain.
 */
package com.fs.dev.version;

public class VersionAdapter {

    public String fetchDefinition() {
        return "";
    }

    public String fetchVersion() {
        return "";
    }
}
