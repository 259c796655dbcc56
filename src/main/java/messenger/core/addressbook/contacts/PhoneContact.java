/*
 * Contact of the phone member type whose id, lower-cased by the MsnContact constructor, is
 * returned as its phone number; it has no email.
 */
package messenger.core.addressbook.contacts;

import messenger.core.addressbook.members.Member;

public class PhoneContact extends MsnContact
{

    public PhoneContact(String addBookId, String contactId)
    {
        super(addBookId, contactId);
    }

    @Override
    public Member.MemberType getMemberType()
    {
        return Member.MemberType.PhoneMember;
    }

    @Override
    public String getEmail()
    {
        return null;
    }

    @Override
    public String getPhoneNumber()
    {
        return id;
    }

}
