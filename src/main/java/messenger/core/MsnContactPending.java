/*
 * Adds no fields or behaviour of its own; its one constructor passes the member id, CID, type,
 * name and message straight to MembershipRequest.
 */
package messenger.core;

import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembershipRequest;

/**
 * A contact who added the owner and waits for an answer: the same thing as a
 * {@link MembershipRequest}, under the name the contact-list events use.
 */
public class MsnContactPending extends MembershipRequest {

	public MsnContactPending(String memberId, String memberCID, Member.MemberType memberType, String name, String message) {
		super(memberId, memberCID, memberType, name, message);
	}
}
