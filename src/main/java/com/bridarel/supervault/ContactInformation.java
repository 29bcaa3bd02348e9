/*
 * Holds one contact's details as a mutable bean. Single-valued fields are set through setters,
 * while groups, phones, emails, events and postal addresses are accumulated through add methods.
 * Keyed collections overwrite on a duplicate key, and the list-based ones keep duplicates in
 * insertion order. Getters hand back the live collections, so a caller that edits a returned map
 * or list is editing this contact.
 */
package com.bridarel.supervault;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactInformation {
    
    private String contactName;
    private String contactId;
    private String contactNote;
    private String contactPhoto;
    private String contactIMProtocol;
    private String contactIMName;
    private String contactOrganizationCompany;
    private String contactOrganizationJobTitle;
    /**
     * Group labels in the order added; adding the same label twice stores it twice.
     */
    private ArrayList<String> contactGroup = new ArrayList<String>();
    /**
     * Keyed by phone number, so a second phone with the same number replaces the first.
     */
    private HashMap<String, ContactPhoneObject> contactPhone = new HashMap<String, ContactPhoneObject>();
    /**
     * Maps email address to its label; a repeated address keeps only the latest label.
     */
    private HashMap<String, String> contactEmail = new HashMap<String, String>();
    /**
     * Maps event type to its date string, so only one date per type is kept.
     */
    private HashMap<String, String> contactEvents = new HashMap<String, String>();
    private ArrayList<PostalAddress> contactPostalAddress = new ArrayList<PostalAddress>();

    public ContactInformation() {
    }

    /**
     * Copies the given entries into this object's own map instead of keeping the caller's map, so
     * later changes to that map are not seen here. Passing null makes putAll throw a
     * NullPointerException.
     */
    public ContactInformation(String conatactID, String contactName,
            HashMap<String, ContactPhoneObject> contactPhone, String contactPhoto) {
        this.contactId = conatactID;
        this.contactName = contactName;
        this.contactPhone.putAll(contactPhone);
        this.contactPhoto = contactPhoto;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactNote() {
        return contactNote;
    }

    public void setContactNote(String contactNote) {
        this.contactNote = contactNote;
    }

    public String getContactPhoto() {
        return contactPhoto;
    }

    public void setContactPhoto(String contactPhoto) {
        this.contactPhoto = contactPhoto;
    }

    public String getContactIMProtocol() {
        return contactIMProtocol;
    }

    public String getContactIMName() {
        return contactIMName;
    }

    /**
     * Protocol and name are replaced as a pair; to change one, pass the current value of the
     * other.
     */
    public void setContactIM(String protocol, String contactedIMName) {
        this.contactIMProtocol = protocol;
        this.contactIMName = contactedIMName;
    }

    public String getContactOrganizationCompany() {
        return contactOrganizationCompany;
    }

    public String getContactOrganizationJobTitle() {
        return contactOrganizationJobTitle;
    }

    /**
     * Company and job title are likewise replaced together.
     */
    public void setContactOrganization(String company, String jobTitle) {
        this.contactOrganizationCompany = company;
        this.contactOrganizationJobTitle = jobTitle;
    }

    public ArrayList<String> getContactGroup() {
        return contactGroup;
    }

    public void addContactGroup(String groupLabel) {
        this.contactGroup.add(groupLabel);
    }

    public HashMap<String, ContactPhoneObject> getContactPhone() {
        return contactPhone;
    }

    public void addContactPhone(String phoneNumber, ContactPhoneObject contactPhone) {
        this.contactPhone.put(phoneNumber, contactPhone);
    }

    /**
     * Merges into the existing phones; where both have the same number, the incoming entry wins.
     */
    public void addContactPhoneList(HashMap<String, ContactPhoneObject> contactPhoneList) {
        this.contactPhone.putAll(contactPhoneList);
    }

    public HashMap<String, String> getContactEmail() {
        return contactEmail;
    }

    public void addContactEmail(String email, String label) {
        this.contactEmail.put(email, label);
    }

    public void addContactEmailList(HashMap<String, String> contactEmailList) {
        this.contactEmail.putAll(contactEmailList);
    }

    public HashMap<String, String> getContactEvents() {
        return contactEvents;
    }

    public void addContactEvents(String eventType, String date) {
        this.contactEvents.put(eventType, date);
    }

    public void addContactsEventsList(HashMap<String, String> contactEventList) {
        this.contactEvents.putAll(contactEventList);
    }

    public ArrayList<PostalAddress> getContactPostalAddress() {
        return contactPostalAddress;
    }

    /**
     * The PostalAddress is built here from the five parts, and duplicates are kept as separate
     * list entries.
     */
    public void addContactPostalAddress(String address, String city, String state,
            String postalCode, String label) {
        this.contactPostalAddress.add(new PostalAddress(address, city, state, postalCode, label));
    }

}
