/*
 * Holds one contact row as a title, a description and a drawable resource id for its icon. The
 * fields are set only by the constructor and have no setters, so a row does not change after it is
 * created.
 */
package application.privacy.trackoff.browser.helpAndFeedback;

public class ContactSupportModel {
    private String contactSupportTitle;

    private String contactSupportDesc;

    private int contactSupportImage;

    public ContactSupportModel(String contactSupportTitle, String contactSupportDesc, int contactSupportImage) {
        this.contactSupportTitle = contactSupportTitle;
        this.contactSupportDesc = contactSupportDesc;
        this.contactSupportImage = contactSupportImage;
    }

    public String getContactSupportTitle() {
        return contactSupportTitle;
    }

    public String getContactSupportDesc() {
        return contactSupportDesc;
    }

    public int getContactSupportImage() {
        return contactSupportImage;
    }
}
