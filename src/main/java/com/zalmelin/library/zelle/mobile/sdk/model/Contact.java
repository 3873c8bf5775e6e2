/*
 * A mutable bean for one picked contact, with two names and lists of phone numbers and emails. Its
 * field names become the keys of the JSON object the page receives, as the contacts test's
 * expected answers show.
 */
package com.zalmelin.library.zelle.mobile.sdk.model;

import java.util.List;

/**
 * The contact picked in the device's contacts picker, as the bridge answers it to the page.
 */
public class Contact {
    private String firstName;
    private String lastName;
    private List<String> phoneNumbers;
    private List<String> emailAddresses;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show through the
     * getter.
     */
    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(List<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }
}
