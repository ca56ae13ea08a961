/*
 * A TENANT_DELETED message carrying the removed tenant's id, which is set through setTenantId
 * after the constructor fixes the type.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class TenantDeletedMessage extends Message {

    private long tenantId;

    public TenantDeletedMessage() {
      super(MessageType.TENANT_DELETED);
    }

    public long getTenantId() {
      return tenantId;
    }

    public void setTenantId(long tenantId) {
      this.tenantId = tenantId;
    }
}
