/*
 * Contact of the passport member type whose lower-cased id serves as its email address; it has no
 * phone number, and MsnContact.createContact builds it for PassportMember.
 */
package messenger.core.addressbook.contacts;

import messenger.core.addressbook.members.Member;

public class WindowsLiveContact extends MsnContact
{
    public WindowsLiveContact(String addressBookId, String userId)
    {
        super(addressBookId, userId);
    }

    @Override
    public Member.MemberType getMemberType()
    {
        return Member.MemberType.PassportMember;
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
