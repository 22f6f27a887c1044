/*
 * Stores one message's text, its ids, a user name and an isToMe flag. The fields are private and
 * the class has no accessors, so only the constructor sets them.
 */
package prirato.zdarma.matcher.models;

public class Message {
    private String message;
    private String id;
    private String userid;
    private String recipientid;
    private String username;
    private boolean isToMe;

    public Message(String message, String id, String userid, String recipientid, String username, boolean isToMe) {
        this.message = message;
        this.id = id;
        this.userid = userid;
        this.recipientid = recipientid;
        this.username = username;
        this.isToMe = isToMe;

    }
}
