/*
 * Represents a circle as an address-book user holding its own list of member users; it reports the
 * circle member type, is not the messenger owner and has no email.
 */
package messenger.core.addressbook.circle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.members.Member;

public class MsnCircle extends MsnUser
{
    /**
     * Copy-on-write list, so iteration sees a snapshot while addContact runs; adding the same user
     * twice stores it twice.
     */
    private final List<MsnUser> contacts = new CopyOnWriteArrayList<MsnUser>();
    
    public MsnCircle(String circleId)
    {
        super(circleId);
    }

    public void addContact(MsnUser contact)
    {
        contacts.add(contact);
    }

    @Override
    public Member.MemberType getMemberType()
    {
        return Member.MemberType.CircleMember;
    }

    @Override
    public boolean isMessengerOwner()
    {
        return false;
    }

    @Override
    public String getEmail()
    {
        return null;
    }
}
