/*
 * Bridges Swing text edits to the resource settings tab: any insert, removal or attribute change
 * in a watched document makes the tab re-apply its fields.
 */
package com.ellefen.ddcloud.opconfig;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentChangeListener implements DocumentListener {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    /**
     * Tab that receives every change; it is fixed at construction, so one listener serves one tab.
     */
    final com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab tab;

    public DocumentChangeListener(final com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab tab) {
        this.tab = tab;
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        // All three callbacks do the same work, so each keystroke or paste re-runs applyFields,
        // whatever the event holds.
        tab.applyFields();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        tab.applyFields();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        tab.applyFields();
    }

}
