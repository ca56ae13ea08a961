/*
 * Reacts to property changes on a preset combo box by syncing the resource settings tab's memory
 * and concurrency fields. "Custom" unlocks the three fields for manual entry. Any other choice
 * locks them and fills them from the matching FieldSpec.
 */
package com.ellefen.ddcloud.opconfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;

public class PresetComboListener implements PropertyChangeListener
{
	final com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab connectionTab;
	final FieldSpec [] presets;
	
	public PresetComboListener(com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab tab, FieldSpec[] p)
	{
		connectionTab = tab;
		presets = p;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		JComboBox source = (JComboBox) e.getSource();
		
		String selectValue = (String) source.getSelectedItem();
		// Custom returns before any text is written, so values already in the fields stay in place
		// for editing.
		if(selectValue.equals("Custom")){ //$NON-NLS-1$
			connectionTab.minMemoryField.setEditable(true);
			connectionTab.maxMemoryField.setEditable(true);
			connectionTab.concurrentRequestsField.setEditable(true);
			return; //custom values can be maintained in fields.
		}

		//disable other fields
		connectionTab.minMemoryField.setEditable(false);
		connectionTab.maxMemoryField.setEditable(false);
		connectionTab.concurrentRequestsField.setEditable(false);
		
		//set values
		for(int i = 0; i < presets.length; i++){
			if(presets[i].name.equals(selectValue)){
				connectionTab.minMemoryField.setText(Integer.toString(presets[i].minimum));
				connectionTab.maxMemoryField.setText(Integer.toString(presets[i].maximum));
				connectionTab.concurrentRequestsField.setText(Integer.toString(presets[i].defaultValue));
				break;
			}
		}
	}
}
