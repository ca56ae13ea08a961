/*
 * Holds a name and a version string, both set only in the constructor and read through two
 * getters.
 */
package com.ellefen.opaccessor;

/**
 * Holds a name and a version.
 *
 */
public class NamedVersion {

    private String name; 
    private String version;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public NamedVersion(String name, String version){
        this.name = name;
        this.version = version;
    }
}
