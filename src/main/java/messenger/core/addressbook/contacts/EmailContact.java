/*
 * Contact of the email member type whose id, lower-cased by the MsnContact constructor, is
 * returned as its email address; it has no phone number.
 */
package messenger.core.addressbook.contacts;

import messenger.core.addressbook.members.Member;

public class EmailContact extends MsnContact
{

    public EmailContact(String addBookId, String contactId)
    {
        super(addBookId, contactId);
    }

    @Override
    public Member.MemberType getMemberType()
    {
        return Member.MemberType.EmailMember;
    }

    @Override
    public String getEmail()
    {
        return id;
    }

    @Override
    public String getPhoneNumber()
    {
        return null;
    }

}
