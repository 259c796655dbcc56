/*
 * A contact whose member type is always FaceBookMember, with an email supplied from outside and no
 * phone number.
 */
package messenger.core.addressbook.contacts;

import messenger.core.addressbook.members.Member;

public class FacebookContact extends MsnContact
{
    private String email;

    public FacebookContact(String addBookId, String contactId)
    {
        super(addBookId, contactId);
    }

    @Override
    public Member.MemberType getMemberType()
    {
        return Member.MemberType.FaceBookMember;
    }

    /**
     * The contact id is a Facebook id, so the email is known only once setEmail gave it; null
     * until then.
     */
    @Override
    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    @Override
    public String getPhoneNumber()
    {
        // Always null, because no phone number is kept for this kind of contact.
        return null;
    }

}
