/*
 * Tag record with a parentId link; attribute 1 marks a folder.
 */
package fr.zalritia.diggo.lib.model;

public record MyTag(String id, String name, int attribute, String parentId, int seq) {
  public boolean isFolder() {
    return attribute == 1;
  }
}
