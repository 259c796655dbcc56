package messenger.core.message.outgoing;

import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.util.StringUtils;

/** 
 * Removes members from the Online List or from the Allow, Reverse or Blocked Lists.
 */
public class OutgoingRML extends MsnOutgoingMessage {
    /**
     * The target of the last setRemoveFromList that built a body.
     */
    private MembersRole list;
    private MsnContact  contact;

    /**
     * Starts empty, so an RML sent before either setter has an empty body.
     */
    private String      data = "";

    public OutgoingRML() {
        setCommand("RML");
    }

    @Override
    protected boolean isSupportChunkData() {
        return true;
    }

    @Override
    protected byte[] generateChunkData() throws Exception {
        return StringUtils.getBytes(data);
    }

    /**
     * Sets user`s the Facebook contact block
     */
    public void setFacebook() {
        // Fixed body for the fb network with list 1 on the IM and PE services.
        StringBuilder mess = new StringBuilder();

        mess.append("<ml>");
        mess.append("<n><c n=\"fb\"><s l=\"1\" n=\"IM\" /><s l=\"1\" n=\"PE\" /></c></n>");        
        mess.append("</ml>");

        data = mess.toString();
    }

    /**
     * Builds string ready to sent to the NS 
     * 
     * @param role list from which contact should be removed
     * @param contact contact which should be removed
     */
    public void setRemoveFromList(MembersRole role, MsnContact contact) {
        // A null role or contact leaves the previous body unchanged.
        if(contact == null || role == null) 
            return;
        this.list = role;
        this.contact = contact;

        StringBuilder mess = new StringBuilder();

        mess.append("<ml>");

        Member.MemberType type = contact.getMemberType();      
        if(Member.MemberType.PassportMember == type || Member.MemberType.EmailMember == type) {
            mess.append("<d n=\"" + getDomain(contact.getId()) + "\">");
            mess.append("<c n=\"" + getName(contact.getId()) + "\" t=\"" +
                    contact.getMemberType().getCode() + "\">");

        } else if(Member.MemberType.PhoneMember == type) {
            // Phone contacts go under a t element with a "tel:" name.
            mess.append("<t>");
            mess.append("<c n=\"tel:" + contact.getId() + "\">");
        }
        // remove 
        mess.append("<s l=\"" + role.getListId() + "\" n=\"IM\" />");
        mess.append("</c>");

        if(Member.MemberType.PassportMember == type || Member.MemberType.EmailMember == type)
            mess.append("</d>");

        else if(Member.MemberType.PhoneMember == type) 
            mess.append("</t>");

        mess.append("</ml>");

        data = mess.toString();
    }

    public MsnContact getContact() {
        return contact;
    }

    public MembersRole getList() {
        return list;
    }

    /**
     * Without an "@" this returns the whole address.
     */
    private static String getDomain(String address) {
        return address.substring(address.indexOf("@") + 1);
    }

    /**
     * The address must contain "@"; if not, indexOf gives -1 and substring throws.
     */
    private static String getName(String address) {
        return address.substring(0, address.indexOf("@"));
    }
}
