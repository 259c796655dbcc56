package messenger.core.addressbook.contacts;

import java.util.LinkedHashSet;
import java.util.Set;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;

/**
 * Base contact keyed by its lowercased id. Equality uses only the id, so the same address in
 * different case counts as one contact.
 */
public abstract class MsnContact extends MsnUser implements Comparable<MsnContact>
{

    /**
     * Role flags packed into one int and read or changed only through the Member helpers.
     */
    private int memberRoles;
    private String friendlyName;
	private final Set<MsnGroup> belongGroups = new LinkedHashSet<MsnGroup>();
    private final String addressBookId;
	
	public MsnContact(final String addressBookId, final String userId)
	{
		// Lowercasing makes ids case-insensitive. A null userId throws NullPointerException here.
		super(userId.toLowerCase());
        this.addressBookId = addressBookId;
	}

    public String getAddressBookId()
    {
        return addressBookId;
    }

    @Override
    public String getDisplayName()
    {
        // The friendly name wins when set, while getName() always returns the underlying display
        // name.
        return (friendlyName != null) ? friendlyName : super.getDisplayName();
    }

    public String getName()
    {
        return super.getDisplayName();
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public boolean isInList(final MembersRole role)
    {
        return Member.isInList(role, memberRoles);
    }

    /**
     * Replaces every role flag at once, whereas setInList changes a single role.
     */
    public void setListNumber(final int lists)
    {
        memberRoles = lists;
    }    

    public int getListNumber()
    {
        return memberRoles;
    }

    public void setInList(final MembersRole role, final boolean inList)
    {
        memberRoles = Member.setInList(role, memberRoles, inList);
    }
	
	 /**
     * Called to return the groups in which the user is categorized
     * 
     * @return Group collects of the user belong
     */
    public MsnGroup[] getBelongGroups()
    {
        synchronized (belongGroups)
        {
            // Copies into an array so callers can iterate without holding the lock.
            final MsnGroup[] array = new MsnGroup[belongGroups.size()];
            belongGroups.toArray(array);

            return array;
        }
    }

    /**
     * Called to judge whether the user belongs to the group
     * 
     * @param group
     *            The retrieved group
     * @return If the user belongs to the group, return true, else, return false
     */
    public boolean belongGroup(final MsnGroup group)
    {
        synchronized (belongGroups)
        {
            return belongGroups.contains(group);
        }
    }

    /**
     * Called when a user is becoming a member of a group. This method should not be called directly, instead MsnGroup.addContact() should be called
     * 
     * @param group
     *            The group to add
     */
    public void addBelongGroup(final MsnGroup group)
    {
        // Adding here first matters: group.addContact then sees belongGroup true and does not call
        // back, which ends the mutual call. The set ignores a repeated group.
        synchronized (belongGroups)
        {
            belongGroups.add(group);
        }

        // handle the group object. (be sure to add to both side for internal consistency)
        if (!group.containContact(this))
        {
            group.addContact(this);
        }
    }

    /**
     * Called when a user is no longer a member of a group. This method should not be called directly, instead MsnGroup.removeContact() should be called
     * 
     * @param group
     *            the group to remove
     */
    public void removeBelongGroup(final MsnGroup group)
    {
        // Removing first makes group.removeContact see belongGroup false and stop. Nothing happens
        // if the group was not held.
        final boolean removed;
        synchronized (belongGroups)
        {
            removed = belongGroups.remove(group);
        }
        if (removed)
        {
            // handle the group object. (be sure to remove from both side for internal consistency)
            if (group.containContact(this))
            {
                group.removeContact(this);
            }
        }
    }

    public int getGroupsCount()
    {
        return belongGroups.size();
    }
	
    @Override
    public boolean equals(final Object object)
    {
        boolean result = false;
        if (object != null)
        {
            if (this == object)
            {
                result = true;
            }
            else
            {
                if (object instanceof MsnContact)
                {
                    final MsnContact user = (MsnContact) object;
                    // Only the id decides equality, so an EmailContact and a PhoneContact with the
                    // same id are equal.
                    if (id == null ? user.id == null : id.equals(user.id))
                    {
                        // Both of the users have the same userId, so it's
                        // thinkable to consider them identical
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "MsnContact: [ID]" + getId() + " [DisplayName] " + getDisplayName() + 
				" [FriendlyName] " + friendlyName + " [Status] " + getStatus();
    }

    /**
     * This method compares two users and returns an int less than, equal to, or greater than zero corresponding to whether User object is less than, equal to, or greater than the specified object.
     * Online contacts come before offline ones; within the same state they are ordered by display name, ignoring case.
     * 
     * @param contact
     *            The contact to compare with
     * @return int less than, equal to, or greater than zero corresponding to whether User object is less than, equal to, or greater than the
     *         specified object
     */
    @Override
    public int compareTo(final MsnContact contact)
    {
        int result = 0;
        // Any status other than OFFLINE counts as online. For example, online "bob" sorts before
        // offline "Alice", and two online contacts "alice" and "Bob" compare by name ignoring
        // case.
        if (this != contact)
        {
            final boolean thisOnline;
            if (getStatus().equals(MsnUserStatus.OFFLINE))
            {
                thisOnline = false;
            }
            else
            {
                thisOnline = true;
            }
            final boolean anotherOnline;
            if (contact.getStatus().equals(MsnUserStatus.OFFLINE))
            {
                anotherOnline = false;
            }
            else
            {
                anotherOnline = true;
            }

            if (thisOnline)
            {
                if (anotherOnline)
                {
                    result = getDisplayName().compareToIgnoreCase(contact.getDisplayName());
                }
                else
                {
                    result = -1;
                }
            }
            else
            {
                if (anotherOnline)
                {
                    result = 1;
                }
                else
                {
					result = getDisplayName().compareToIgnoreCase(contact.getDisplayName());
                }
            }
        }
        return result;
    }

    @Override
    public boolean isMessengerOwner()
    {
        return false;
    }

    public static MsnContact createContact(String addBookId, String contactId, Member.MemberType type)
    {
        MsnContact contact = null;
        
        // Types without a contact class here, such as circle or multiparty members, yield null.
        switch (type)
        {
            case PassportMember:
                contact = new WindowsLiveContact(addBookId, contactId);
                break;
            case EmailMember:
                contact = new EmailContact(addBookId, contactId);
                break;
            case PhoneMember:
                contact = new PhoneContact(addBookId, contactId);
                break;
            case FaceBookMember:
                contact = new FacebookContact(addBookId, contactId);
                break;
            default:
                break;
        }
        
        return contact;
    }
    
    public boolean isMultiParty()
    {
        return false;
    }
    
    public abstract String getPhoneNumber();
}
