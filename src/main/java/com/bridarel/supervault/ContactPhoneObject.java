/*
 * Immutable pair of a phone type and a phone number, fixed at construction; ContactInformation
 * stores these keyed by number.
 */
package com.bridarel.supervault;

public class ContactPhoneObject {

    private String phoneType;
    private String phoneNumber;
    
    public ContactPhoneObject(String phoneType, String phoneNumber) {
        this.phoneType = phoneType;
        this.phoneNumber = phoneNumber;
    }
    
    public String getPhoneType() {
        return phoneType;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
}
