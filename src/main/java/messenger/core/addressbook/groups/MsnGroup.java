/*
 * Holds a named, typed group of contacts and keeps membership in step with each contact's own set
 * of groups: addContact, removeContact and clear update both sides, and the matching MsnContact
 * methods call back only while the other side is out of step. Contacts come out as a sorted copy.
 */
package messenger.core.addressbook.groups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;

public class MsnGroup implements Comparable<MsnGroup>
{

    /**
     * Each constant carries the code that the int constructor maps back to it, so getType() and
     * that constructor round-trip for 1 to 6.
     */
    public static enum GroupType
    {
        DEFAULT(1),
        STANDARD(2),
        FAVOURITE(3),
        FACEBOOK(4),
        LINKEDIN(5),
        MYSPACE(6);
        
        private int type;
        
        private GroupType(int type)
        {
            this.type = type;
        }
        
        public int getType()
        {
            return type;
        }
    }
    
    /**
     * Copy-on-write, so loops here and in subclasses walk a snapshot even while removeContact
     * runs; add appends without checking for an existing entry.
     */
    final protected List<MsnContact> contacts = new CopyOnWriteArrayList<MsnContact>();
    
    private String groupName;
    private final String groupId;
    private boolean expanded;
    private final GroupType groupType;
    
    /**
     * Any code outside 1 to 6, such as 0 or 7, falls back to DEFAULT instead of failing.
     */
    public MsnGroup(String id, int type)
    {
        this.groupId = id;
        this.expanded = false;
        
        switch (type)
        {
            case 1:
                groupType = GroupType.DEFAULT;
                break;
            case 2:
                groupType = GroupType.STANDARD;
                break;
            case 3:
                groupType = GroupType.FAVOURITE;
                break;
            case 4:
                groupType = GroupType.FACEBOOK;
                break;
            case 5:
                groupType = GroupType.LINKEDIN;
                break;
            case 6:
                groupType = GroupType.MYSPACE;
                break;
            default:
                groupType = GroupType.DEFAULT;
        }
    }
    
    public MsnGroup(String id, GroupType type)
    {
        this.groupId = id;
        this.groupType = type;
        this.expanded = false;
    }
    
    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expand)
    {
        this.expanded = expand;
    }
    
    public GroupType getGroupType()
    {
        return groupType;
    }
    
    public boolean isDefaultGroup()
    {
        return groupType == GroupType.DEFAULT;
    }
    
    public boolean isFavorite()
    {
        return groupType == GroupType.FAVOURITE;
    }
    
    public String getGroupId()
    {
        return groupId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    /**
     * Returns a new list that callers may change freely; MsnContact.compareTo puts online contacts
     * before offline ones and orders each part by display name, ignoring case.
     */
    public List<MsnContact> getContacts()
    {
        final List<MsnContact> ret = new ArrayList<MsnContact>(contacts.size());
        ret.addAll(contacts);
        
        Collections.sort(ret);
        
        return ret;
    }

    public int getContactsSize()
    {
        return contacts.size();
    }

    public int getConnectedContacts()
    {
        int count = 0;
        for (final MsnContact contact : contacts)
        {
            if (!MsnUserStatus.OFFLINE.equals(contact.getStatus()))
            {
                count++;
            }
        }

        return count;
    }

    public boolean containContact(final MsnContact contact)
    {
        return contacts.contains(contact);
    }
    

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
    
    /**
     * For each linked contact, removeBelongGroup drops this group and then calls removeContact
     * here, so the contact leaves this list too; the loop still reaches every contact because it
     * walks a snapshot.
     */
    public void clear()
    {
        for (final MsnContact contact : contacts)
        {
            if (contact.belongGroup(this))
            {
                contact.removeBelongGroup(this);
            }
        }
    }

    /**
     * Appends first so that addBelongGroup's containContact check succeeds and does not call back
     * here; each call appends again, even for a contact already present.
     */
    public void addContact(MsnContact contact)
    {
        contacts.add(contact);
        
        if (!contact.belongGroup(this))
        {
            contact.addBelongGroup(this);
        }
    }

    /**
     * Removes one equal entry; the back-link is cleared only after a removal, and
     * removeBelongGroup then finds the contact gone, ending the mutual calls.
     */
    public void removeContact(MsnContact contact)
    {
        if (contacts.remove(contact))
        {
            if (contact.belongGroup(this))
            {
                contact.removeBelongGroup(this);
            }
        }
    }
    
    /**
     * Groups match on id and on whether both are default, so a STANDARD and a FAVOURITE group both
     * with id "5" are equal.
     */
    @Override
    public boolean equals(final Object object)
    {
        boolean result;
        if (this == object)
        {
            result = true;
        }
        else if (!(object instanceof MsnGroup))
        {
            result = false;
        }
        else
        {
            final MsnGroup group = (MsnGroup) object;
            if (isDefaultGroup() != group.isDefaultGroup())
            {
                result = false;
            }
            else
            {
                if (groupId == null ? group.groupId != null : !groupId.equals(group.groupId))
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Equal groups share their id, so the id alone gives the hash.
        return groupId == null ? 0 : groupId.hashCode();
    }
        
    
    
    @Override
    public String toString()
    {
        return "MsnGroup: [GroupId] " + groupId + " [GroupName] " + groupName;
    }

    @Override
    public int compareTo(MsnGroup another)
    {
        // Starting at 1 places a default group after any non-default one. Resulting order:
        // favourites, other types, then default groups, each by name ignoring case; a null name on
        // either side throws NullPointerException when names are compared.
        int result = 1;
        if (this == another)
        {
            result = 0;
        }
        else
        {
            if (isDefaultGroup())
            {
                if (another.isDefaultGroup())
                {
                    result = groupName.compareToIgnoreCase(another.groupName);
                }
            }
            else if (isFavorite())
            {
                if (another.isFavorite())
                {
                    result = groupName.compareToIgnoreCase(another.groupName);
                }
                else
                {
                    result = -1;
                }
            }
            else
            {
                if (another.isDefaultGroup())
                {
                    result = -1;
                }
                else if (another.isFavorite())
                {
                    result = 1;
                }
                else
                {
                    result = groupName.compareToIgnoreCase(another.groupName);
                }
            }
        }
        return result;
    }

}
