package androidx.appcompat;

/**
 * Each constant is a string resource ID, not text; resolve it with Context.getString or
 * Resources.getString. These are compile-time constants, so callers inline the values and must be
 * recompiled if an ID changes. All IDs share the upper bits 0x7F0F; the low 16 bits pick the
 * entry, e.g. 2131689473 is 0x7F0F0001.
 */
public final class R$string {

    /**
     * Content description for the action bar "home" affordance.
     */
    public static final int abc_action_bar_home_description = 2131689473;

    /**
     * Content description for the action bar "navigate up" affordance.
     */
    public static final int abc_action_bar_up_description = 2131689474;

    /**
     * Content description for the action menu overflow button.
     */
    public static final int abc_action_menu_overflow_description = 2131689475;

    /**
     * Label for the "Done" button of action mode toolbars.
     */
    public static final int abc_action_mode_done = 2131689476;

    /**
     * Entries without a description are still plain string IDs and resolve the same way.
     */
    public static final int abc_activity_chooser_view_see_all = 2131689477;

    /**
     * Title for the popup window showing a list of activities for the user to choose between.
     */
    public static final int abc_activitychooserview_choose_application = 2131689478;

    public static final int abc_capital_off = 2131689479;

    public static final int abc_capital_on = 2131689480;

    /**
     * Briefly describes the Alt key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_alt_shortcut_label = 2131689481;

    /**
     * Briefly describes the Ctrl key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_ctrl_shortcut_label = 2131689482;

    /**
     * Briefly describes the Delete key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_delete_shortcut_label = 2131689483;

    /**
     * Briefly describes the Enter key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_enter_shortcut_label = 2131689484;

    /**
     * Briefly describes the Function key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_function_shortcut_label = 2131689485;

    /**
     * Briefly describes the Meta key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_meta_shortcut_label = 2131689486;

    /**
     * Briefly describes the Shift key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_shift_shortcut_label = 2131689487;

    /**
     * Briefly describes the Space key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_space_shortcut_label = 2131689488;

    /**
     * Briefly describes the Sym key on the keyboard for onscreen shortcuts.
     */
    public static final int abc_menu_sym_shortcut_label = 2131689489;

    /**
     * Prefix of a menu item's shortcut label.
     */
    public static final int abc_prepend_shortcut_label = 2131689490;

    public static final int abc_search_hint = 2131689491;

    /**
     * Content description for the search query clear button.
     */
    public static final int abc_searchview_description_clear = 2131689492;

    /**
     * Content description for the search query edit field.
     */
    public static final int abc_searchview_description_query = 2131689493;

    /**
     * Content description for the search button.
     */
    public static final int abc_searchview_description_search = 2131689494;

    /**
     * Content description for the submit button.
     */
    public static final int abc_searchview_description_submit = 2131689495;

    /**
     * Content description for the voice button icon.
     */
    public static final int abc_searchview_description_voice = 2131689496;

    public static final int abc_shareactionprovider_share_with = 2131689497;

    /**
     * IDs run consecutively up to abc_toolbar_collapse_description, but search_menu_title jumps to
     * 2131689756, so never derive one ID from another by offset.
     */
    public static final int abc_shareactionprovider_share_with_application = 2131689498;

    /**
     * Content description for the action bar "collapse" affordance.
     */
    public static final int abc_toolbar_collapse_description = 2131689499;

    /**
     * Menu item title for a search menu item.
     */
    public static final int search_menu_title = 2131689756;

    /**
     * The private constructor blocks instantiation; the class only holds constants.
     */
    private R$string() {
    }
}
