/*
 * Holds one vault entry as received from the server: identity, category, kind, title, favourite
 * flag, last sync time, image name and URL, plus a list of named attribute values, each tagged
 * with an order number. ServerVaultItemResponseConverter builds it through the constructor, then
 * appends one Attribute per server value with addAttribute. LoginResponse carries a list of these
 * items. Every field is mutable and boxed, so any of them may be null.
 */
package uk.co.calreno.passwordpig.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServerVaultItem {

    private Long mID;
    private Long mCategoryID;
    private Type mType;
    private String mTitle;
    private Boolean mIsFavorited;
    private Date mLastSyncDate;
    private String mImageName;
    private String mImageUrl;

    /**
     * Starts as an empty ArrayList, so addAttribute works straight after construction even though
     * the constructor takes no attributes.
     */
    private List<Attribute> mAttributes = new ArrayList<>();

    public ServerVaultItem(Long ID, Long categoryID, Type type, String title, Boolean isFavorited, Date lastSyncDate, String imageName, String imageUrl) {
        mID = ID;
        mCategoryID = categoryID;
        mType = type;
        mTitle = title;
        mIsFavorited = isFavorited;
        mLastSyncDate = lastSyncDate;
        mImageName = imageName;
        mImageUrl = imageUrl;
    }

    public Long getID() {
        return mID;
    }

    public void setID(Long item_id) {
        this.mID = item_id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Boolean isFavorited() {
        return mIsFavorited;
    }

    public void setIsFavorited(Boolean is_favourite) {
        this.mIsFavorited = is_favourite;
    }

    public Date getLastSyncDate() {
        return mLastSyncDate;
    }

    public void setLastSyncDate(Date last_updated) {
        this.mLastSyncDate = last_updated;
    }

    public Long getCategoryID() {
        return mCategoryID;
    }

    public void setCategoryID(Long category_id) {
        this.mCategoryID = category_id;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String imageName) {
        this.mImageName = imageName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    /**
     * Returns the live list, so changes the caller makes to it show up in this item.
     */
    public List<Attribute> getAttributes() {
        return mAttributes;
    }

    /**
     * Replaces the list outright, and later addAttribute calls append to the list passed here.
     * Passing null makes those calls throw NullPointerException.
     */
    public void setAttributes(List<Attribute> attributes) {
        this.mAttributes = attributes;
    }

    public void addAttribute(Attribute attribute) {
        mAttributes.add(attribute);
    }

    /**
     * One name/value pair of an item. mOrder is the position number as given by the server; it is
     * stored but the list is not sorted by it.
     */
    public static class Attribute {
        private String mName;
        private String mValue;
        private int mOrder;

        public Attribute(String name, String value, int order) {
            mName = name;
            mValue = value;
            mOrder = order;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        public int getOrder() {
            return mOrder;
        }

        public void setOrder(int order) {
            this.mOrder = order;
        }
    }

    /**
     * ServerVaultItemResponseConverter maps the server strings "standard", "credit" and "custom"
     * onto these constants, and uses STANDARD for any other string.
     */
    public enum Type {STANDARD, CREDIT_CARD, CUSTOM}
}
