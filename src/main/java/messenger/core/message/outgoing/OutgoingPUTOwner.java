/*
 * Builds a PUT that publishes the owner's presence document to "/user". The body is a <user>
 * element holding <s> service blocks first, then <sep> endpoint blocks. ChangeInfo picks which
 * parts are written: PE gives the profile block (picture, friendly name, personal message) and the
 * PE endpoint. IM gives status, current media, the IM endpoint and the PD endpoint. ALL gives
 * both. Within each loop, blocks appear in the declaration order of ServiceShortNames.
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.owner.MsnOwner;
import messenger.core.session.MsnSession;
import messenger.core.util.CoreEnumerations;
import messenger.core.util.StringUtils;

/** 
 * This PUT notifies the server about current user status and screen name. 
 */
public class OutgoingPUTOwner extends OutgoingMultiMime {

    /**
     * IM and PE limit the body to one group of blocks; ALL writes every block that the two
     * switches handle.
     */
    public static enum ChangeInfo {
        IM, PE, ALL
    }

    @Override
    public boolean isSupportTransactionId() {
        return true;
    }

    public OutgoingPUTOwner(MsnSession session, ChangeInfo changeInfo) {
        super(session.getMessenger(), session.getMessenger().getOwner());
        setCommand("PUT");

        reliabilityHeader.setProperty("Stream", "1");
        reliabilityHeader.setProperty("Flags", "ACK");

        contentHeader.setProperty("Publication", "1.0");
        contentHeader.setProperty("Uri", "/user");
        contentHeader.setProperty("Content-Type", "application/user+xml");

        MsnOwner owner = session.getMessenger().getOwner();

        contentData.append("<user>");
        // <s>
        for(CoreEnumerations.ServiceShortNames sn : CoreEnumerations.ServiceShortNames.values()) {
            switch(sn) {
            case PE:
                if(changeInfo != ChangeInfo.ALL && changeInfo != ChangeInfo.PE)
                    continue;
                contentData.append("<s n=\"" + sn.name() + "\">");
                // The picture is optional. Its MsnObject text is HTML-encoded because it is placed
                // inside XML element content.
                if(owner.getDisplayPicture() != null)
                    contentData.append("<UserTileLocation>" + StringUtils
                            .htmlEncode(owner.getDisplayPicture().getMsnObject().toString()) 
                            + "</UserTileLocation>");
                contentData.append("<FriendlyName>" + StringUtils
                        .htmlEncode(owner.getDisplayName()) + "</FriendlyName>");

                // PSM and RUM both carry the same personal message, and both are left out when it
                // is null.
                if(owner.getPersonalMessage() != null) {
                    contentData.append("<PSM>" + StringUtils
                            .htmlEncode(owner.getPersonalMessage()) + "</PSM>");
                    contentData.append("<RUM>" + StringUtils
                            .htmlEncode(owner.getPersonalMessage()) + "</RUM>");
                }

                contentData.append("</s>");
                break;
            case IM:
                if(changeInfo != ChangeInfo.ALL && changeInfo != ChangeInfo.IM)
                    continue;
                contentData.append("<s n=\"" + sn.name() + "\">");
                // Status text comes from the status object's getStatus() value. The PD block below
                // writes the status object itself.
                contentData.append("<Status>" + owner.getStatus().getStatus() + 
                        "</Status>");

                // CurrentMedia is written only when the owner has media set; it is encoded like
                // the other free-text fields.
                if(owner.getCurrentMedia() != null)
                    contentData.append("<CurrentMedia>" + StringUtils
                            .htmlEncode(owner.getCurrentMedia()) + "</CurrentMedia>");

                contentData.append("</s>");
                break;
            default:
                break;
            }
        }

        // <sep> list
        for(CoreEnumerations.ServiceShortNames sn : CoreEnumerations.ServiceShortNames.values()) {
            switch(sn) {
            case PE:
                if(changeInfo != ChangeInfo.ALL && changeInfo != ChangeInfo.PE)
                    continue;
                contentData.append("<sep n=\"" + sn.name() + "\">");
                contentData.append("<VER>15.4.3502.0922</VER>");
                contentData.append("<TYP>1</TYP>");
                contentData.append("<Capabilities>" + owner.getPrivateEndpointData()
                        .getPECapabilities().getString() + "</Capabilities>");
                contentData.append("</sep>");
                break;
            case IM:
                if(changeInfo != ChangeInfo.ALL && changeInfo != ChangeInfo.IM)
                    continue;
                contentData.append("<sep n=\"" + sn.name() + "\">");
                contentData.append("<Capabilities>" + owner.getPrivateEndpointData()
                        .getIMCapabilities().getString() + "</Capabilities>");
                contentData.append("</sep>");
                break;
            // The PD endpoint is gated on IM, not on its own value. So changeInfo=PE yields only
            // the PE <s> and PE <sep> blocks, while IM yields the IM blocks plus PD.
            case PD:
                if(changeInfo != ChangeInfo.ALL && changeInfo != ChangeInfo.IM)
                    continue;
                contentData.append("<sep n=\"" + sn.name() + "\">");
                contentData.append("<ClientType>" + owner.getPrivateEndpointData()
                        .getClientType() + "</ClientType>");
                // The machine name is HTML-encoded for XML content. Idle is always reported as
                // false.
                contentData.append("<EpName>" + StringUtils
                        .htmlEncode(session.getMessenger().getMachineName()) + "</EpName>");
                contentData.append("<Idle>false</Idle>");
                contentData.append("<State>" + owner.getStatus() + "</State>");
                contentData.append("</sep>");
                break;
            default:
                break;
            }
        }
        // </user>
        contentData.append("</user>");
    }
}
