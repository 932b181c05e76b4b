/*
 * Holds the script type names, resolved from string resources through the app context, and the
 * resource id of an edit layout.
 */
package com.js.jscom.model;

import com.js.jscom.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptInfos {
	private  int editLayoutResId;
	private List<String> scriptTypes;
	public String getScriptType() {
		// Throws for an empty resource array, since the list then has no first element.
		return scriptTypes.get(0);
	}
	/** Every type name, the primary one first, then old aliases. */
	public List<String> getScriptTypes() {
		return scriptTypes;
	}
	public ScriptInfos(int scriptTypeResId) {
		super();
		// This constructor leaves the edit layout id at 0, and Arrays.asList gives a fixed-size
		// list.
		this.scriptTypes = Arrays.asList(App.getContext().getString(scriptTypeResId));
	}
	public ScriptInfos(int scriptTypeResId , int editLayoutResId) {
		super();
		this.scriptTypes = Arrays.asList(App.getContext().getString(
				scriptTypeResId));
		this.editLayoutResId = editLayoutResId;
	}
	public ScriptInfos(int[] scriptTypeResId , int editLayoutResId) {
		super();
		this.scriptTypes = new ArrayList<String>();
		for (int i :scriptTypeResId ) {
			this.scriptTypes.add(App.getContext().getString(i));
		}
		this.editLayoutResId= editLayoutResId;
	}
	public  int getEditLayoutResId() {
		return editLayoutResId;
	}
	public  void setEditLayoutResId(int editLayoutResId) {
		this.editLayoutResId = editLayoutResId;
	}
}
