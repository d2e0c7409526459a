// Stand-in for the zaaach TopRightMenu library (not served by any registry): MenuItem, one text
// row of a TopRightMenu.
package com.zaaach.toprightmenu;

public class MenuItem {
    private final String text;

    public MenuItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
