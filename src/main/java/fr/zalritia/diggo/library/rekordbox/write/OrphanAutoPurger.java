package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.EntityKind;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.metadata.ReleasedRefs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Auto-purge of released Rekordbox referential rows once they have become orphans.
 *
 * <p>For each released id the caller passes in, the {@link ReleasedEntityPurger}
 * deletes the row if it is no longer referenced.
 *
 * <p>Strictly bounded: it only ever touches the ids the caller passes in
 * {@code refs} (the released set), never a full orphan scan.
 *
 * <p>Runs on the caller's connection: it never commits or rolls back itself.
 */
public final class OrphanAutoPurger {

  private final ReleasedEntityPurger entityPurger;

  public OrphanAutoPurger() {
    this(new ReleasedEntityPurger());
  }

  OrphanAutoPurger(ReleasedEntityPurger entityPurger) {
    this.entityPurger = entityPurger;
  }

  /**
   * For every entity kind allowed by {@code policy} (all kinds when it is
   * {@code null}) and every released id of that kind, delete the row if it is an
   * orphan. Ids are processed in the order given. Returns the rows actually
   * purged; a {@code null} connection or empty refs yield an empty report.
   */
  public AutoPurgeReport purge(Connection conn,
                               ReleasedRefs refs,
                               OrphanPurgePolicy policy) throws SQLException {
    // A null connection, null refs or an empty released set means there is nothing to do, so no
    // SQL is issued.
    if (conn == null || refs == null || refs.isEmpty()) {
      return AutoPurgeReport.empty();
    }
    // A null policy means every kind may be purged.
    OrphanPurgePolicy effective = policy != null ? policy : OrphanPurgePolicy.ALL;
    List<AutoPurgeReport.Purged> purged = new ArrayList<>();
    // Kinds are visited in EntityKind declaration order, so purge order across kinds is fixed,
    // while ids within a kind keep the caller's order.
    for (EntityKind kind : EntityKind.values()) {
      if (!effective.allow(kind)) {
        continue; // policy gate: only allowed kinds can be auto-removed this run
      }
      for (String id : refs.ids(kind)) {
        // Only rows that were really deleted produce an entry, so ids still referenced or already
        // gone never appear in the report.
        Optional<AutoPurgeReport.Purged> one = entityPurger.purgeIfOrphan(conn, kind, id);
        one.ifPresent(purged::add);
      }
    }
    return new AutoPurgeReport(purged);
  }
}
