package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.proposal.ProposalSource;

/**
 * View wrapper for a proposal's source: name and display icon, link target, plus the source's
 * stable id.
 *
 * @param externalId the source's id on its platform (e.g. Spotify track id)
 * @param id         stable source id ({@link ProposalSource#deriveId}), derived from the name
 *                   when not given
 */
public record ProposalSourceView(String name, String iconClass, String pageUrl, String externalId, String id) {

  /** Derives the id from the name. */
  public ProposalSourceView(String name, String iconClass, String pageUrl, String externalId) {
    // The stable id comes from the name, so the same name always gives the same id.
    this(name, iconClass, pageUrl, externalId, ProposalSource.deriveId(name));
  }

  /** URI of the source track for Spotify ({@code spotify:track:<id>}), or null when the source is
   *  not a Spotify track page or has no external id. */
  public String spotifyUri() {
    if (pageUrl == null) {
      return null;
    }
    // Only Spotify track pages yield a URI. Album or artist pages return null even when an
    // external id is present.
    if (!pageUrl.startsWith("https://open.spotify.com/track/")) {
      return null;
    }
    if (externalId == null || externalId.isBlank()) {
      return null;
    }
    return "spotify:track:" + externalId;
  }
}
