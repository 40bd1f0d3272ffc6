package fr.zalritia.diggo.lib.web;

/**
 * One action row of a Tool card: a label plus an HTMX endpoint, its hx-target,
 * and an optional hx-select.
 *
 * <p>A row with no endpoint is treated by {@link #isActive()} as a coming-soon
 * (disabled) row.
 *
 * <p>{@code navigate} is a full-page navigation row: when {@code navigateUrl}
 * is non-null the row is rendered as a link. Navigate rows are active but carry
 * no HTMX metadata.
 *
 * <p>{@code delete} is a destructive row: when {@code hxDeleteUrl} is non-null
 * the row fires an HTMX delete, with an optional confirm prompt.
 */
public record ToolAction(
    String label,
    String hxGetUrl,
    String hxTarget,
    String hxSelect,
    String navigateUrl,
    String hxDeleteUrl,
    boolean licenseLocked,
    String postUrl,
    String iconClass,
    String hxPostUrl,
    String disabledTitle,
    String hxConfirm,
    String confirmPath
) {

    /**
     * All shorter constructors fill the remaining fields with null and licenseLocked with false.
     */
    public ToolAction(String label, String hxGetUrl, String hxTarget) {
        this(label, hxGetUrl, hxTarget, null, null, null, false, null, null, null, null, null, null);
    }

    public ToolAction(String label, String hxGetUrl, String hxTarget, String hxSelect) {
        this(label, hxGetUrl, hxTarget, hxSelect, null, null, false, null, null, null, null, null, null);
    }

    public ToolAction(String label, String hxGetUrl, String hxTarget,
                      String hxSelect, String navigateUrl, String hxDeleteUrl) {
        this(label, hxGetUrl, hxTarget, hxSelect, navigateUrl, hxDeleteUrl, false, null, null, null, null, null, null);
    }

    public ToolAction(String label, String hxGetUrl, String hxTarget,
                      String hxSelect, String navigateUrl, String hxDeleteUrl,
                      boolean licenseLocked) {
        this(label, hxGetUrl, hxTarget, hxSelect, navigateUrl, hxDeleteUrl, licenseLocked, null, null, null, null, null, null);
    }

    /** A full-page navigation row. */
    public static ToolAction navigate(String label, String url) {
        return new ToolAction(label, null, null, null, url, null, false, null, null, null, null, null, null);
    }

    /** A POST-form row. */
    public static ToolAction post(String label, String url, String iconClass) {
        return new ToolAction(label, null, null, null, null, null, false, url, iconClass, null, null, null, null);
    }

    /** The HTMX-post sibling of {@link #post}: HTMX swaps the response in place. */
    public static ToolAction hxPost(String label, String url, String iconClass) {
        return new ToolAction(label, null, null, null, null, null, false, null, iconClass, url, null, null, null);
    }

    /** A disabled row with an explanatory tooltip; it never fires anything. */
    public static ToolAction disabled(String label, String title, String iconClass) {
        return new ToolAction(label, null, null, null, null, null, false, null, iconClass, null, title, null, null);
    }

    public static ToolAction deleteAction(String label, String url) {
        return deleteAction(label, url, null, null);
    }

    public static ToolAction deleteAction(String label, String url, String hxConfirm) {
        return deleteAction(label, url, hxConfirm, null);
    }

    /**
     * @param confirmPath optional {@code data-confirm-path} value for a path-aware
     *                    confirm; {@code null} for plain destructive actions
     */
    public static ToolAction deleteAction(String label, String url, String hxConfirm,
                                          String confirmPath) {
        // Delete rows set only hxDeleteUrl among the endpoints, so isDelete is true and
        // isNavigation, isPost and isHxPost are false.
        return new ToolAction(label, null, null, null, null, url, false, null, null, null, null, hxConfirm, confirmPath);
    }

    public static ToolAction licenseLocked(String label) {
        return new ToolAction(label, null, null, null, null, null, true, null, null, null, null, null, null);
    }

    /**
     * Coming-soon row: no {@code hx-get}, no {@code hx-post}, no {@code navigateUrl},
     * no {@code hx-delete}, no {@code licenseLocked}.
     */
    public static ToolAction comingSoon(String label) {
        // Same fields as a bare label; isActive returns false for it.
        return new ToolAction(label, null, null, null, null, null, false, null, null, null, null, null, null);
    }

    public boolean isActive() {
        // A disabled or license-locked row counts as active even though it fires no request; only
        // a row with none of these fields is coming-soon.
        return hxGetUrl != null || navigateUrl != null || hxDeleteUrl != null
                || postUrl != null || hxPostUrl != null || disabledTitle != null || licenseLocked;
    }

    public boolean isNavigation() {
        return navigateUrl != null;
    }

    /** Destructive action carrying its endpoint. */
    public boolean isDelete() {
        return hxDeleteUrl != null;
    }

    /** POST-form row. */
    public boolean isPost() {
        return postUrl != null;
    }

    /** HTMX-post row. */
    public boolean isHxPost() {
        return hxPostUrl != null;
    }

    /** Disabled row with an explanatory tooltip. */
    public boolean isDisabled() {
        return disabledTitle != null;
    }
}
