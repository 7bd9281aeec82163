/*
 * Serializable model of a chat contact holding a name, an int photo id and an active flag that can
 * change. It also builds a shared preferences key from the cleaned-up name, computed once on first
 * request and cached.
 */
package pl.com.valrerio.ashley.model;

import java.io.Serializable;

import pl.com.valrerio.ashley.SharedPreferencesConstants;

public class Contact implements Serializable{
    private final String name;
    private final int thumbnailPhotoId;
    private boolean active;
    private String sharedPreferenceKey;

    public Contact(String name, int thumbnailPhotoId, boolean active) {
        this.name = name;
        this.thumbnailPhotoId = thumbnailPhotoId;
        this.active = active;
    }

    /**
     * Contacts built with this constructor start inactive.
     */
    public Contact(String name, int thumbnailPhotoId) {
        this.name = name;
        this.thumbnailPhotoId = thumbnailPhotoId;
        this.active = false;
    }

    public String getContactName() {
        return name;
    }

    /**
     * Strips the "<< " and " >>" markers, then turns spaces into underscores, so "<< Big Bob >>"
     * becomes "Big_Bob"; getContactName returns the raw name.
     */
    public String getName() {

        return name.replace("<< ", "").replace(" >>", "").replace(" ","_");
    }

    public int getThumbnailPhotoId() {
        return thumbnailPhotoId;
    }

    public boolean isActive() {
        return active;
    }

    public String getSharedPreferenceKey() {
        // Computed lazily and cached; name is final, so the cached key cannot go stale, e.g.
        // "Big_Bob" gives "big_bob" followed by the suffix.
        if (sharedPreferenceKey == null) {
            sharedPreferenceKey = getName().toLowerCase() + SharedPreferencesConstants.CONTACT_SHARED_PREFERENCES_SUFFIX;
        }
        return sharedPreferenceKey;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
