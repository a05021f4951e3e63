/*
 * One business-event message that a collaboration task runs with: the subscription number and
 * action type of the received message and the JSON content of this one message.
 */
package kd.swc.hpdi.common.entity;

public class CoreHRMessageContentEntity {
    private final String msgSubNo;
    private final String actionType;
    private final String content;

    public CoreHRMessageContentEntity(String msgSubNo, String actionType, String content) {
        this.msgSubNo = msgSubNo;
        this.actionType = actionType;
        this.content = content;
    }

    public String getMsgSubNo() {
        return msgSubNo;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "CoreHRMessageContentEntity{msgSubNo=" + msgSubNo + ", actionType=" + actionType
                + ", content=" + content + "}";
    }
}
