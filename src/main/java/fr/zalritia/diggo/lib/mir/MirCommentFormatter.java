package fr.zalritia.diggo.lib.mir;

import java.util.regex.Pattern;

/// Builds the text used in the audio file comment tag.
///
/// The block uses a tiny BBCode-like markup and is upserted, not appended: the previous
/// `[diggo]...[/]` section is replaced in place so the comment tag does not accumulate stale
/// labels.
public final class MirCommentFormatter {

    /**
     * Reluctant and DOTALL, so a match stops at the first [/] and may span lines.
     */
    private static final Pattern DIGGO_BLOCK = Pattern.compile("\\[diggo].*?\\[/]", Pattern.DOTALL);

    private MirCommentFormatter() {
    }

    /// Upserts the `[diggo]...[/]` section inside an existing comment.
    ///
    /// @param existingComment current audio file comment
    /// @param innerLabels labels without the `[diggo]` and `[/]` markers
    /// @return comment text with one Diggo block
    public static String upsert(final String existingComment, final String innerLabels) {
        final String block = "[diggo]" + innerLabels + "[/]";
        if (existingComment == null || existingComment.isEmpty()) {
            // A null or empty comment yields just the block, with no leading newline.
            return block;
        }
        if (DIGGO_BLOCK.matcher(existingComment).find()) {
            // Only the first Diggo block is replaced; any later ones stay. Dollar signs or
            // backslashes in innerLabels are read as replacement syntax by replaceFirst.
            return DIGGO_BLOCK.matcher(existingComment).replaceFirst(block);
        }
        // Without an existing block, the new one is appended on its own line.
        return existingComment + "\n" + block;
    }
}
