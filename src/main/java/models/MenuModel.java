/*
 * Holds one menu entry as a plain mutable bean: its id, parent id, type, display name, icon (as a
 * string and optionally an Android Drawable), icon type, URL and category. Instances are built
 * through one of the constructors, or through the no-argument constructor followed by setters. No
 * method checks the values or relates them to each other.
 */
package models;

import android.graphics.drawable.Drawable;

public class MenuModel {

    /**
     * These ints default to 0 when a constructor leaves them unset.
     */
    private int menuID, menuType, menuParentID;
    private String menuName, menuIcon, menuCategory;
    /**
     * Kept apart from menuIcon, and no constructor sets it, so it stays null until
     * setMenuIconDrawable is called.
     */
    private Drawable menuIconDrawable;
    private String menuURL;
    private int iconType;

    public int getMenuParentID() {
        return menuParentID;
    }

    public void setMenuParentID(int menuParentID) {
        this.menuParentID = menuParentID;

    }

    public int getMenuType() {
        return menuType;
    }

    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuIcon() {
        return menuIcon;
    }

    public void setMenuIcon(String menuIcon) {
        this.menuIcon = menuIcon;
    }

    public Drawable getMenuIconDrawable() {
        return menuIconDrawable;
    }

    public void setMenuIconDrawable(Drawable menuIconDrawable) {
        this.menuIconDrawable = menuIconDrawable;
    }

    public String getMenuURL() {
        return menuURL;
    }

    public void setMenuURL(String menuURL) {
        this.menuURL = menuURL;
    }

    public String getMenuCategory() {
        return menuCategory;
    }

    public void setMenuCategory(String menuCategory) {
        this.menuCategory = menuCategory;
    }

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public MenuModel() {

    }

    /**
     * Sets every field except menuIconDrawable.
     */
    public MenuModel(int menuID, String menuName, String menuIcon, int iconType, int menuType, String menuURL, String menuCategory, int menuParentID) {
        this.menuName = menuName;
        this.menuIcon = menuIcon;
        this.menuID = menuID;
        this.iconType = iconType;
        this.menuType = menuType;
        this.menuURL = menuURL;
        this.menuCategory = menuCategory;
        this.menuParentID = menuParentID;
    }

    /**
     * Leaves menuID, menuType, menuParentID and iconType at 0, and menuCategory and
     * menuIconDrawable at null.
     */
    public MenuModel(String menuName, String menuIcon, String menuURL) {
        this.menuName = menuName;
        this.menuIcon = menuIcon;
        this.menuURL = menuURL;
    }

    /**
     * Leaves out menuIcon, menuCategory and menuParentID, and prints null strings as "null".
     */
    @Override
    public String toString() {
        return "MenuModel{" +
                "menuName='" + menuName + '\'' +
                ", iconType=" + iconType +
                ", menuURL='" + menuURL + '\'' +
                ", menuID=" + menuID +
                ", menuType=" + menuType +
                ", menuIconDrawable=" + menuIconDrawable +
                '}';
    }
}
