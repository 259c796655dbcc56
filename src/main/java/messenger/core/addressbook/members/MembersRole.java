/*
 * Maps each list to its bit value and its role name, and finds a role from the name the service
 * sends.
 */
package messenger.core.addressbook.members;

/**
 * The lists a member can be in. Each has its own bit (list ids are combined into masks) and its
 * Sharing-service role name.
 */
public enum MembersRole {
	FL(1, "Forward"),
	AL(2, "Allow"),
	BL(4, "Block"),
	RL(8, "Reverse"),
	PL(16, "Pending"),
	/**
	 * No role uses 32, so the bits jump from 16 to 64.
	 */
	HI(64, "Hide");

	private final int listId;
	private final String listName;

	private MembersRole(int listId, String listName) {
		this.listId = listId;
		this.listName = listName;
	}

	public int getListId() {
		return listId;
	}

	public String getListName() {
		return listName;
	}

	/**
	 * @return the role with that MemberRole name, or null when the name is null or unknown
	 */
	public static MembersRole parseStr(String role) {
		for (MembersRole value : values()) {
			// The lookup is by role name, so parseStr("Allow") gives AL and parseStr("AL") gives
			// null.
			if (value.listName.equals(role))
				return value;
		}
		return null;
	}
}
