/*
 * How confidently a row was matched; RESOLVED requires a source item.
 */
package fr.zalritia.diggo.lib.download;

public enum SourceResolution {
    RESOLVED,
    NEEDS_CONFIRMATION,
    UNRESOLVED,
    PROBABLE
}
