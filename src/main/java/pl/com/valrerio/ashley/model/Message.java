/*
 * Mutable chat message holding its text, the author's name and a flag marking lines said by the
 * contact. toString prints all three fields in one line.
 */
package pl.com.valrerio.ashley.model;

public class Message {

    private String text;
    private String authorName;
    /**
     * True when the contact is the speaker of this message.
     */
    private boolean contactSaid;

    public Message(String text, String authorName, boolean contactSaid) {
        this.text = text;
        this.authorName = authorName;
        this.contactSaid = contactSaid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public boolean isContactSaid() {
        return contactSaid;
    }

    public void setContactSaid(boolean contactSaid) {
        this.contactSaid = contactSaid;
    }

    @Override
    public String toString() {
        return "Message{" +
                "text='" + text + '\'' +
                ", authorName='" + authorName + '\'' +
                ", contactSaid=" + contactSaid +
                '}';
    }
}
