// Stand-in for the platform's MessageInfo: a notice to users (title, content, receivers, sender, entity, data id).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * A plain holder: only title, content and receivers can be read back; sender, entity, data id,
 * type and tag are write-only in this stub.
 */
public class MessageInfo {
    public static final String TYPE_MESSAGE = "message";

    private String title;
    private String content;
    private List<Long> userIds;
    private Long senderId;
    private String senderName;
    private String entityNumber;
    private Long bizDataId;
    private String type;
    private String tag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
