package messenger.core.addressbook.members;

import java.util.HashMap;

/**
 * Constants for members.
 */
public class Member
{
	/** Member type */
	public enum MemberType
	{
		/** Member: None */
		None(0),
		/** Member: Windows Live */
		PassportMember(1),
		/** MEMBER: Lightweight Contacts */
		LCS(2),
		/** Member: Phone */
		PhoneMember(4),
		/** Member: Social Connect Circle */
		CircleMember(9),
		/** Member: Email */
		EmailMember(32),
		/** Member: Domain */
		DomainMember(0),
		/** Member: Role */
		RoleMember(0),
		/** Member: FaceBook */
		FaceBookMember(13),
		/** Member: Multi Party (group chat) */
		MultiPartyMember(10),
		/** Member: External ID */
		ExternalIDMember(100);
		
		/**
		 * Several constants share code 0 (None, DomainMember, RoleMember), so a code does not
		 * identify one type. Reverse lookups go through getMemberTypeFromInt.
		 */
		private int code;
		
		private MemberType(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}
	
	/** Member: None */
	public static final int NONE = 0;
	/** Member: Windows Live */
	public static final int WINDOWS_LIVE = 1;
	/** MEMBER: Lightweight Contacts */
	public static final int TYPE_LCS = 2;
	/** Member: Phone */
	public static final int TYPE_PHONE_MEMBER = 4;
	/** Member: Social Connect Circle */
	public static final int TYPE_CIRCLE_MEMBER = 9;
	/** Member: Email */
	public static final int TYPE_EMAIL_MEMBER = 32;
	/** Member: Domain */
	public static final int TYPE_DOMAIN_MEMBER = 0;
	/** Member: Role */
	public static final int TYPE_ROLE_MEMBER = 0;
	/** Member: FaceBook */
	public static final int TYPE_FACEBOOK_MEMBER = 13;
	/** Member: Multi Party (group chat) */
	public static final int TYPE_MULTIPARTY = 10;
	/** Member: External ID */
	public static final int EXTERNAL_ID_MEMBER = 100;
	
	/**
	 * Maps each type to the XML child that holds its member ID. Types absent here return null, and
	 * processMember then stores nothing for them.
	 */
	private static HashMap<MemberType, String> membersIds = new HashMap<MemberType, String>();
	
	static
	{
		membersIds.put(MemberType.EmailMember, "Email");
		membersIds.put(MemberType.PassportMember, "PassportName");
		membersIds.put(MemberType.PhoneMember, "PhoneNumber");
		membersIds.put(MemberType.ExternalIDMember, "SourceID");
		membersIds.put(MemberType.CircleMember, "CircleId");
	}
	
	public static String getMembershipIDField(MemberType type)
	{
		return membersIds.get(type);
	}
	
	private static HashMap<Integer, MemberType> membersTypes = new HashMap<Integer, MemberType>();
	
	static
	{
		// NONE, TYPE_DOMAIN_MEMBER and TYPE_ROLE_MEMBER are all 0, so key 0 is written several
		// times. HashMap keeps the last put, so 0 resolves to RoleMember.
		membersTypes.put(NONE, MemberType.None);
		membersTypes.put(TYPE_EMAIL_MEMBER, MemberType.EmailMember);
		membersTypes.put(TYPE_PHONE_MEMBER, MemberType.PhoneMember);
		membersTypes.put(WINDOWS_LIVE, MemberType.PassportMember);
		
		// WARNING: dunno about ID's...
		membersTypes.put(TYPE_ROLE_MEMBER, MemberType.RoleMember);
		membersTypes.put(TYPE_CIRCLE_MEMBER, MemberType.CircleMember);
		membersTypes.put(TYPE_MULTIPARTY, MemberType.MultiPartyMember);
		membersTypes.put(TYPE_FACEBOOK_MEMBER, MemberType.FaceBookMember);
		membersTypes.put(TYPE_DOMAIN_MEMBER, MemberType.DomainMember);
		membersTypes.put(TYPE_ROLE_MEMBER, MemberType.RoleMember);
		
		membersTypes.put(TYPE_LCS, MemberType.LCS);
		membersTypes.put(EXTERNAL_ID_MEMBER, MemberType.ExternalIDMember);
	}
	
	/**
	 * Converts integers (defiened types) to Member types.
	 * @param memberType The defined constant.
	 * @return Member type.
	 */
	public static MemberType getMemberTypeFromInt(int memberType)
	{
		// Returns null for any int not put in the map, e.g. 3 or 5.
		return membersTypes.get(memberType);
	}
	
	/**
	 * Check if the integer contains the member role.
	 * @param role Member role.
	 * @param listNumber Container(integer).
	 * @return True or false depending if the role is in the integer.
	 */
	public static boolean isInList(MembersRole role, int listNumber)
	{
		// A null role is never in a list. Example: listNumber 5 with listId 4 gives 5 & 4 = 4, so
		// true. With listId 2 it gives 0, so false.
		return role != null && ((listNumber & role.getListId()) == role.getListId());
	}
	
	/**
	 * Adds or remove a membership role in a integer.
	 * @param list Membership role.
	 * @param listNumber Container(integer).
	 * @param inList Add or removed.
	 * @return New integer.
	 */
	public static int setInList(MembersRole list, int listNumber, boolean inList)
	{
		// Example: listNumber 5 with listId 2 becomes 7 when added, and 5 with listId 4 becomes 1
		// when removed. A null list throws NullPointerException.
		return inList ? listNumber | list.getListId() : listNumber & (~list.getListId());
	}
}
