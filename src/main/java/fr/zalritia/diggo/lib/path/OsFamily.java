/*
 * The three OS families every path choice switches on; OsEnvironment.system maps any unrecognised
 * OS to LINUX.
 */
package fr.zalritia.diggo.lib.path;

public enum OsFamily {
    MAC,
    WINDOWS,
    LINUX
}
