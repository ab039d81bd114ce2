package io.companionapp.companion.Contacts;

/**
 * A phone contact that can be picked as a companion. Contacts are ordered by name without regard
 * to case, the order ContactAdapter's sections, sort and binary search rely on.
 */
public class Contact implements Comparable<Contact> {
    private String name;
    private String number;
    private int photoId;
    private boolean checked;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The section this contact is listed under: the first letter of its name in upper case.
     */
    public String getSection() {
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    @Override
    public int compareTo(Contact other) {
        return name.compareToIgnoreCase(other.name);
    }
}
