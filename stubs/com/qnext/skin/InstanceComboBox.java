// Stand-in for the host client's skin toolkit: a combo box of value / label items.
package com.qnext.skin;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class InstanceComboBox extends JComboBox implements InstanceQuery {

	/** One entry: the value the code works with and the text shown. */
	static class Item {
		int value;
		String text;

		Item(int value, String text) {
			this.value = value;
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}

	void addFrameItem(int value, String text) {
		addItem(new Item(value, text));
	}

	private int indexOfValue(int value) {
		for (int i = 0; i < getItemCount(); i++)
			if (((Item) getItemAt(i)).value == value)
				return i;
		return -1;
	}

	/** Selects the item with that value (nothing happens when there is none). */
	public void setFrameItemSelected(int value) {
		int index = indexOfValue(value);
		if (index >= 0)
			setSelectedIndex(index);
	}

	/** The selected item's value, or def when nothing is selected. */
	public int getFrameItemSelected(int def) {
		Item item = (Item) getSelectedItem();
		return item == null ? def : item.value;
	}

	/** Removes the item with that value. */
	public void removeFrameItem(int value) {
		int index = indexOfValue(value);
		if (index >= 0)
			removeItemAt(index);
	}

	public JComponent getBaseComponent() {
		return this;
	}
}
