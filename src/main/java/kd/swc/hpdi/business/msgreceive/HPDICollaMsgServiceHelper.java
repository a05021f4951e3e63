/*
 * Splits a received business-event message into the single messages that collaboration tasks
 * run with: a JSON array holds one message per element, a JSON object is one message.
 */
package kd.swc.hpdi.business.msgreceive;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

public class HPDICollaMsgServiceHelper {
    private static final HPDICollaMsgServiceHelper INSTANCE = new HPDICollaMsgServiceHelper();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static HPDICollaMsgServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the messages in the order of the content, or null when there is no received message
     * or its content is neither a JSON array nor a JSON object.
     */
    public List<CoreHRMessageContentEntity> splitMsgReceiveLog(DynamicObject orgmsgrecvcenter) {
        if (orgmsgrecvcenter == null) {
            return null;
        }
        JsonNode content;
        try {
            content = MAPPER.readTree(orgmsgrecvcenter.getString("msgcontent"));
        } catch (JsonProcessingException e) {
            return null;
        }
        if (!content.isArray() && !content.isObject()) {
            return null;
        }
        List<CoreHRMessageContentEntity> messages = new ArrayList<>(content.size());
        for (JsonNode message : content.isArray() ? content : List.of(content)) {
            messages.add(new CoreHRMessageContentEntity(orgmsgrecvcenter.getString("msgsubno"),
                    orgmsgrecvcenter.getString("msgaction.actiontype"), message.toString()));
        }
        return messages;
    }
}
