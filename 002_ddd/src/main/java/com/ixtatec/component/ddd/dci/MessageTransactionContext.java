/*
 * Holds pending domain messages keyed by message id in a concurrent map. Callers can collect each
 * message's event result once, and role assignment is passed on to an optional RoleAssigner.
 */
package com.ixtatec.component.ddd.dci;

import com.ixtatec.component.ddd.message.DomainMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * 交易事务上下文
 *
 */
public class MessageTransactionContext {

    @Autowired(required = false)
    private RoleAssigner roleAssigner;

    /**
     * 事务池
     */
    private Map<Object, DomainMessage> transactions = new ConcurrentHashMap<Object, DomainMessage>();

    /**
     * Returns null for an unknown id. Otherwise the entry is removed in finally, so a second call
     * for the same id returns null even if getEventResult threw.
     */
    public Object waitForTransaction(Object messageId) {
        DomainMessage domainMessage = transactions.get(messageId);
        if (domainMessage == null) return null;

        try {
            return domainMessage.getEventResult();
        }
        finally {
            transactions.remove(messageId);
        }
    }

    public void addTransaction(Object messageId, DomainMessage domainMessage) {
        transactions.put(messageId, domainMessage);
    }

    public Object assign(Object dataModel, Object role) {
        // The assigner is injected only if present, so without one this fails with
        // IllegalArgumentException.
        Assert.notNull(roleAssigner, "roleAssigner has not been initialized");
        return roleAssigner.assign(dataModel, role);
    }
}
