/*
 * A TEST message carrying a datasource id, a session id and an execution id, all fixed at
 * construction. The @JsonCreator constructor binds each argument to the JSON property of the same
 * name.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TestMessage extends Message {

    private long datasourceId;
    private String sessionId;
    private long executionId;

    @JsonCreator
    public TestMessage(@JsonProperty("datasourceId") long datasourceId,
                       @JsonProperty("sessionId") String sessionId,
                       @JsonProperty("executionId") int executionId) {
        super(MessageType.TEST);
        this.datasourceId = datasourceId;
        this.sessionId = sessionId;
        this.executionId = executionId;
    }

    public long getDatasourceId() {
        return datasourceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getExecutionId() {
        return executionId;
    }
}
