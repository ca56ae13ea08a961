/*
 * Wraps a queue message in a JSON envelope that adds an operation and a topic, with the inner
 * Message stored under the property "contents". The inherited Message accessors for version, type,
 * recipient, timestamp and key are hidden from JSON and throw, so callers must read those values
 * through getContents(). parseTCP turns text into an envelope. It uses the caller's ObjectMapper
 * when one is given, or else borrows one from the thread's environment pool and hands it back
 * afterwards.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.MessageOperation;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TCPRequest<T extends Message> extends Message {

    private MessageOperation operation;

    private String topic;

    private T wrappedMessage;

    /**
     * The wire name "contents" differs from the field name wrappedMessage; getContents is the
     * matching getter.
     */
    public TCPRequest(  @JsonProperty("operation") MessageOperation op,
                        @JsonProperty("topic")     String topic,
                        @JsonProperty("contents")  T t) {
        this.operation = op;
        this.topic = topic;
        this.wrappedMessage = t;
    }

    public MessageOperation getOperation() {
        return operation;
    }

    public String getTopic() {
        return topic;
    }

    public T getContents() {
        return wrappedMessage;
    }

    @Override
    @JsonIgnore
    public int getVersion() {
        throw new UnsupportedOperationException("Use getContents().getVersion()");
    }

    @Override
    @JsonIgnore
    public MessageType getType() {
        throw new UnsupportedOperationException("Use getContents().getType()");
    }

    @JsonIgnore
    public String getRecipient() {
        throw new UnsupportedOperationException("Use getContents().getRecipient()");
    }

    @Override
    @JsonIgnore
    public String getTimestamp() {
        throw new UnsupportedOperationException("Use getContents().getTimestamp()");
    }

    @Override
    @JsonIgnore
    public String getKey() {
        throw new UnsupportedOperationException("Use getContents().getSubject()");
    }

    public static TCPRequest<? extends Message> parseTCP(String text) throws JsonProcessingException, IOException, ServiceException {
        // Passing null makes the two-argument form borrow a mapper from the pool.
        return parseTCP(text, null);
    }

    public static TCPRequest<? extends Message> parseTCP(String text, ObjectMapper reader) throws JsonProcessingException, IOException, ServiceException {
        final ThreadLocalContext threadLocalContext = Environment.getThreadLocalContext();
        // om stays null when the caller supplies the mapper, so only a mapper taken from the pool
        // is ever released back to it.
        ObjectMapper om = null;
        try {
            if (reader == null) {
                // borrow a pooled mapper; it is handed back in the finally block
                reader = threadLocalContext.environment.mapperPool.acquire(threadLocalContext.runtime);
                om = reader;
            }
            // The anonymous TypeReference subclass keeps the full generic type at runtime, so
            // Jackson reads the text as a TCPRequest rather than as a raw type.
            return reader.readValue(text, new TypeReference<TCPRequest<? extends Message>>() {});
        } finally {
            if( om != null ) {
                threadLocalContext.environment.mapperPool.release(om, threadLocalContext.runtime);
            }
        }
    }
}
