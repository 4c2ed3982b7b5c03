package com.galvibex.ui.uberbar;

/**
 * Item used for holding user-defined lists in Uberbar
 */
public class ListMenuItem extends FragmentMenuItem {

    private String uri = "";

    public ListMenuItem() {
        super("no_app_tag_assigned_to_item");

        // list fragment item type
        this.type = 2;

    }

    @Override
    public String getAppTag() {

        if (uri != null && !uri.isEmpty()) {
            return uri;
        }

        return super.getAppTag();

    }

    public ListMenuItem(String appTagID) {
        super(appTagID);

        // list fragment item type
        this.type = 2;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
