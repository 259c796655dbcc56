/*
 * Models a multi-party conversation as a contact with no email or phone number, flagged as
 * multi-party, whose address-book id is derived from its own id rather than stored.
 */
package messenger.core.addressbook.circle;

import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;

public class MsnMultiParty extends MsnContact
{
    public static MsnMultiParty getEmptyMultyParty()
    {
        return new MsnMultiParty("00000000-0000-0000-0000-000000000000@live.com");
    }
    
    public MsnMultiParty(String mpopId)
    {
        super(null, mpopId);
    }

    @Override
    public boolean isMessengerOwner()
    {
        return false;
    }

    @Override
    public String getAddressBookId()
    {
        String mpop = getId();
        return "multiparty-" + mpop.substring(0, mpop.indexOf('@'));
    }

    @Override
    public Member.MemberType getMemberType()
    {
        return Member.MemberType.MultiPartyMember;
    }

    @Override
    public String getEmail()
    {
        return null;
    }

    @Override
    public String getPhoneNumber()
    {
        return null;
    }

    @Override
    public boolean isMultiParty()
    {
        return true;
    }

}
