/*
 * A TENANT_CHANGED message carrying the affected tenant's id, which is set through setTenantId
 * after the constructor fixes the type.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class TenantChangedMessage extends Message {

    private long tenantId;

    public TenantChangedMessage() {
      super(MessageType.TENANT_CHANGED);
    }

    public long getTenantId() {
      return tenantId;
    }

    public void setTenantId(long tenantId) {
      this.tenantId = tenantId;
    }
}
