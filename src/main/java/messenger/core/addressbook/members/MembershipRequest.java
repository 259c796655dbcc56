package messenger.core.addressbook.members;

/**
 * Contains the information about a person that has membership request.
 * The information contained is the necessary to know who sent the membership 
 * request.
 */
public class MembershipRequest
{
	/**
	 * All fields are set once in the constructor and only read afterwards. The CID is kept as
	 * text, unlike the long that processMember parses.
	 */
	private final String memberId;
	private final String memberCID;
	private final Member.MemberType memberType;
	private final String name;
	private final String message;
	
	/**
	 * Constructor.
	 * @param memberId The user identification account.
	 * @param memberCID The CID associated with the contact.
	 * @param memberType The user type.
	 * @param name The user display name.
	 * @param message The message of the membership.
	 */
	public MembershipRequest(String memberId, String memberCID, Member.MemberType memberType, String name, String message)
	{
		this.memberId = memberId;
		this.memberCID = memberCID;
		this.memberType = memberType;
		this.name = name;
		this.message = message;
	}
	
	/**
	 * Gets the member identification.
	 * @return The displayable string containing the Id.
	 */
	public String getMemberId()
	{
		return memberId;
	}
	
	/**
	 * Gets the member type.
	 * @return The distinct member type.
	 */
	public Member.MemberType getMemberType()
	{
		return memberType;
	}
	
	/**
	 * Gets the name associated with the request.
	 * @return The member display name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the message associated with the request. 
	 * @return Message.
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * Gets the CID associated with the contact 
	 * @return The contact CID.
	 */
	public String getMemberCID()
	{
		return memberCID;
	}
}
